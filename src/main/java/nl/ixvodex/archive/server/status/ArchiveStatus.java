/*
 * Immutable snapshot of the archive server's status: catalog record count, disk usage, data-server
 * availability, reported errors and one ArchiveTaskStatus per task. NONE is a sentinel built by
 * the private constructor and recognised by identity in isNone. equals and hashCode look only at
 * the fields that signal a status change, so two snapshots can be equal while their version,
 * errors or task times differ.
 */
package nl.ixvodex.archive.server.status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import nl.ixvodex.util.None;
import nl.ixvodex.util.NoneConstructor;
import nl.ixvodex.util.ReferencesOtherNones;

public class ArchiveStatus implements None{
    /**
     * Sentinel for no status; its numeric fields hold Long.MIN_VALUE, its version is null and its
     * lists are empty.
     */
    public static final ArchiveStatus NONE = new ArchiveStatus();

    @NoneConstructor(ReferencesOtherNones.NO)
    private ArchiveStatus(){
        this.version = null;
        this.recordsInCatalog = Long.MIN_VALUE;
        this.sizeOnDiskInBytes = Long.MIN_VALUE;
        this.freeSpaceOnDiskInBytes = Long.MIN_VALUE;
        this.dataServerAvailable = false;
        reportedErrors = new ArrayList<String>();
        list = new ArrayList<ArchiveTaskStatus>(0);
    }

    private final String version;
    private final List<String> reportedErrors;
    private final long recordsInCatalog;
    private final long sizeOnDiskInBytes;
    private final long freeSpaceOnDiskInBytes;
    private final boolean dataServerAvailable;
    private final List<ArchiveTaskStatus> list;

    private String none;

    public ArchiveStatus(List<String> reportedErrors, String version, long recordsInCatalog, long sizeOnDiskInBytes, long freeSpaceOnDiskInBytes, boolean dataServerAvailable, List<ArchiveTaskStatus> list) {
        this.version = version;
        this.recordsInCatalog = recordsInCatalog;
        this.sizeOnDiskInBytes = sizeOnDiskInBytes;
        this.freeSpaceOnDiskInBytes = freeSpaceOnDiskInBytes;
        this.dataServerAvailable = dataServerAvailable;
        // Unmodifiable views over the caller's lists, not copies, so the lists passed in must not
        // be changed afterwards.
        this.list = Collections.unmodifiableList(list);
        this.reportedErrors = Collections.unmodifiableList(reportedErrors);
    }

    public List<String> getReportedErrors() {
        return Collections.unmodifiableList(reportedErrors);
    }

    public boolean isDataServerAvailable() {
        return dataServerAvailable;
    }

    public String getVersion() {
        return version;
    }

    public long getRecordsInCatalog() {
        return recordsInCatalog;
    }

    public long getSizeOnDiskInBytes() {
        return sizeOnDiskInBytes;
    }

    public long getFreeSpaceOnDiskInBytes() {
        return freeSpaceOnDiskInBytes;
    }

    public List<ArchiveTaskStatus> getList() {
        return Collections.unmodifiableList(list);
    }

    /**
     * Integer division truncates, e.g. 5,368,709,120 bytes gives 5 and 5,368,709,119 gives 4, so
     * changes within one gigabyte do not affect equality.
     */
    private long getFreeSpaceOnDiskInGigaBytes() {
        return freeSpaceOnDiskInBytes / 1024 / 1024 / 1024;
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields compared in fastEquals, with free space in whole gigabytes and
        // tasks by count only, so equal objects get equal hashes.
        return Objects.hash(recordsInCatalog, sizeOnDiskInBytes, getFreeSpaceOnDiskInGigaBytes(), dataServerAvailable, list.size());
    }

    /**
     * Fast equals based only on pieces of the data: as little as possible, but just enough to reflect
     * changes in the service status. Free disk space is compared in whole gigabytes.
     *
     * @param obj Another status
     * @return Are they equal
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class check, so no subclass instance is ever equal.
        if (ArchiveStatus.class != obj.getClass()) return false;
        return fastEquals((ArchiveStatus) obj);
    }

    private boolean fastEquals(ArchiveStatus other) {
        if (recordsInCatalog != other.recordsInCatalog) return false;
        if (sizeOnDiskInBytes != other.sizeOnDiskInBytes) return false;
        if (getFreeSpaceOnDiskInGigaBytes() != other.getFreeSpaceOnDiskInGigaBytes())
            return false;
        if (dataServerAvailable != other.dataServerAvailable) return false;
        if (list.size() != other.list.size()) return false;
        // Tasks are compared pairwise in list order, so the same tasks in another order are
        // unequal.
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).getStatus().equals(other.list.get(i).getStatus())) return false;
            if (!list.get(i).getName().equals(other.list.get(i).getName())) return false;
            // lastRunTime, startTime and endTime are not compared
        }
        return true;
    }

    @Override
    public boolean isNone() {
        // Identity check: a separately built status with the same values is not NONE.
        return this == NONE;
    }
}
