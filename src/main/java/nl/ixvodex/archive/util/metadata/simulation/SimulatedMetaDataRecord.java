/*
 * Value record describing one archived simulation run: its identifiers, times, file-size figures
 * and the relative paths of the files that belong to the run. The full constructor fills every
 * field except the NetCDF storage files and derives the run-info path from the metadata path.
 * Equality uses the metadata path plus the NetCDF paths, hashing uses the metadata and run-info
 * paths, and ordering uses time zero only. getRelativeUrls gathers every file path the record
 * refers to into one list.
 */
package nl.ixvodex.archive.util.metadata.simulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.ixvodex.archive.util.metadata.FileSizeProvider;
import nl.ixvodex.archive.util.metadata.MetaDataRecord;
import nl.ixvodex.archive.util.metadata.NetcdfStorageFile;
import nl.ixvodex.archive.util.metadata.attribute.NestedAttributeRecord;

 /**
 * Structure of information from meta data file for a simulation run
 *
 */
public class SimulatedMetaDataRecord implements MetaDataRecord, FileSizeProvider {
     /**
      * LITERAL makes the dot match only a dot, not any character.
      */
     private static final Pattern METADATA_FILE_PATTERN = Pattern.compile("metaData.xml", Pattern.LITERAL);

     /**
      * These defaults hold only after the no-argument constructor; the full constructor overwrites
      * every field except netdfStorageFiles.
      */
     private String areaId = null;
     private List<String> sourceId = new ArrayList<>();
     private String taskRunId = null;
     private String workflowId = null;
     private String relativePathMetaDataFile = null;
     private String relativePathRunInfoFile = null;
     private String userId = null;
     private long timeZero = Long.MAX_VALUE;
     private long dispatchTime = Long.MAX_VALUE;
     private ArrayList<NetcdfStorageFile> netdfStorageFiles = new ArrayList<>();
     private ArrayList<String> netcdfFiles = new ArrayList<>();
     private ArrayList<String> reports = new ArrayList<>();
     private List<String> states = new ArrayList<>();
     private List<StateRecord> stateRecords = new ArrayList<>();
     private ArrayList<String> modifiers = new ArrayList<>();
     private long startTime = Long.MIN_VALUE;
     private long endTime = Long.MAX_VALUE;
     private long elasticSearchRecordCreationTime = Long.MAX_VALUE;
     private long fileSize = Long.MIN_VALUE;
     private ArrayList<Long> fileSizePerDataType = new ArrayList<>();
     private long dataSetCreationTime = Long.MIN_VALUE;
     private WhatIfMetaDataRecord whatIfScenario = null;

     /**
      * Stays null unless the full constructor sets it; getAttributes turns null into an empty
      * list.
      */
     private List<NestedAttributeRecord> attributes = null;

     @Override
     public boolean equals(Object o) {
         if (this == o) return true;
         if (!(o instanceof SimulatedMetaDataRecord)) return false;

         SimulatedMetaDataRecord that = (SimulatedMetaDataRecord) o;

         // NetCDF lists count as equal when they have the same size and every entry of this list
         // occurs in the other, with order ignored. Duplicates can therefore make [a, a] equal [a,
         // b].
         if(!Objects.equals(relativePathMetaDataFile, that.relativePathMetaDataFile)) return false;

         if(netcdfFiles.size()!=that.netcdfFiles.size()) return false;
         for(int i=0;i<netcdfFiles.size();i++) {
             if(!that.netcdfFiles.contains(netcdfFiles.get(i))) return false;
         }

         return true;
     }

     @Override
     public int hashCode() {
         // Depends only on the two paths; the run-info path is derived from the metadata path, so
         // records that are equal by metadata path also get the same hash.
         int result = relativePathMetaDataFile != null ? relativePathMetaDataFile.hashCode() : 0;
         result = 31 * result + (relativePathRunInfoFile != null ? relativePathRunInfoFile.hashCode() : 0);
         return result;
     }

     public List<NestedAttributeRecord> getAttributes() {
         // Gives a read-only view, never null.
         return this.attributes == null ? Collections.emptyList() : Collections.unmodifiableList(this.attributes);
     }

     public SimulatedMetaDataRecord() {
     }


    /**
     * Orders by timeZero alone, so records with equal time zero compare as 0 even when equals is
     * false. A null argument gives -1, so this record sorts before null, and a non-record argument
     * throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        if (this == o) return 0;
        if (o == null) return -1;
        final SimulatedMetaDataRecord that = (SimulatedMetaDataRecord) o;
        if (this.timeZero == that.timeZero) return 0;
        // Compares the values instead of subtracting them, which keeps the result correct even
        // with the Long.MAX_VALUE default.
        return (this.timeZero>that.timeZero ? 1 : -1);
    }

    public String getUserId() {
        return userId;
    }

    public String getTaskRunId() {
        return taskRunId;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public List<Long> getFileSizePerDataType() {
        // Read-only view over the stored list; changes the caller makes to the list passed in
        // still show through.
        return Collections.unmodifiableList(fileSizePerDataType);
    }

    public SimulatedMetaDataRecord(String userId, long fileSize, ArrayList<Long> fileSizePerDataType, String areaId, Set<String> sourceId, String workflowId, String relativePathMetaDataFile, long timeZero, long dispatchTime, ArrayList<String> netcdfFiles, ArrayList<String> reports, ArrayList<String> states, ArrayList<StateRecord> stateRecords, ArrayList<String> modifiers, long startTime, long endTime, long elasticSearchRecordCreationTime, long dataSetCreationTime, String taskRunId, List<NestedAttributeRecord> attributes, WhatIfMetaDataRecord whatIfScenario) {
        // Ids are interned so that repeated values across many records share one String. userId
        // may be null, but areaId and workflowId must not be, because intern would throw.
        this.userId = userId == null?null:userId.intern();
        this.areaId = areaId.intern();
        this.attributes = attributes;
        // The set is copied into a list whose order follows the set's iteration order.
        this.sourceId = new ArrayList<>(sourceId);
        this.workflowId = workflowId.intern();
        this.relativePathMetaDataFile = relativePathMetaDataFile;
        // Each literal "metaData.xml" in the path becomes "runInfo.xml", so "run1/metaData.xml"
        // gives "run1/runInfo.xml". quoteReplacement keeps characters such as $ literal, and a
        // null metadata path throws here.
        this.relativePathRunInfoFile = METADATA_FILE_PATTERN.matcher(relativePathMetaDataFile).replaceAll(Matcher.quoteReplacement("runInfo.xml"));
        this.timeZero = timeZero;
        this.dispatchTime = dispatchTime;
        // The lists are stored as given and the getters return them directly, so later changes by
        // either side are visible to both.
        this.netcdfFiles = netcdfFiles;
        this.reports = reports;
        this.states = states;
        this.stateRecords = stateRecords;
        this.modifiers = modifiers;
        this.startTime = startTime;
        this.endTime = endTime;
        this.elasticSearchRecordCreationTime = elasticSearchRecordCreationTime;
        this.dataSetCreationTime = dataSetCreationTime;
        this.fileSize = fileSize;
        this.fileSizePerDataType = fileSizePerDataType;
        this.taskRunId = taskRunId;
        this.whatIfScenario = whatIfScenario;
    }

    /**
     * Returns the live list; only the setter assigns it after construction.
     */
    public ArrayList<NetcdfStorageFile> getNetdfStorageFiles() {
        return netdfStorageFiles;
    }

    public void setNetdfStorageFiles(ArrayList<NetcdfStorageFile> netdfStorageFiles) {
        this.netdfStorageFiles = netdfStorageFiles;
    }

    public long getDataSetCreationTime() {
        return dataSetCreationTime;
    }

    public long getDispatchTime() {
        return dispatchTime;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public long getTimeZero() {
        return timeZero;
    }

    public String getAreaId() {
        return areaId;
    }

    public List<String> getSourceId() {
        return Collections.unmodifiableList(sourceId);
    }

    public String getRelativePathMetaDataFile() {
        return relativePathMetaDataFile;
    }

    public ArrayList<String> getNetcdfFiles() {
        return netcdfFiles;
    }

    /**
     * False only for an empty list; a null list would throw.
     */
    public boolean hasNetcdfFiles(){
        return !netcdfFiles.isEmpty();
    }

    public ArrayList<String> getReports() {
        return reports;
    }

    public List<String> getStates() {
        return states;
    }

    public List<StateRecord> getStateRecords() {
        return stateRecords;
    }

    public ArrayList<String> getModifiers() {
        return modifiers;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public long getElasticSearchRecordCreationTime() {
        return elasticSearchRecordCreationTime;
    }

    public String getRelativePathRunInfoFile() {
        return relativePathRunInfoFile;
    }

    @Override
    public ArrayList<String> getRelativeUrls() {
        // Builds a new list on each call, ordered as modifiers, reports, states, NetCDF files,
        // metadata file, run-info file, then the what-if file when present. For example, one
        // report, two NetCDF files and no what-if scenario give 1 + 2 + 2 = 5 entries.
        ArrayList<String> urls = new ArrayList<>();
        urls.addAll(modifiers);
        urls.addAll(reports);
        urls.addAll(states);
        urls.addAll(netcdfFiles);
        urls.add(relativePathMetaDataFile);
        urls.add(relativePathRunInfoFile);
        if(whatIfScenario != null)
        {
            urls.add(whatIfScenario.getRelativeFilePath());
        }
        return urls;
    }

     public WhatIfMetaDataRecord getWhatIfScenario() {
         return whatIfScenario;
     }
 }
