/*
 * Builds external forecast metadata records field by field from each hit's source map instead of
 * through Jackson. Records build up in one list across parse calls. getResult sorts that list in
 * place into reverse natural order before returning it, which needs the record type to be
 * Comparable. getRequiredFields names the source fields this parser reads.
 */
package nl.ixvodex.archive.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import nl.ixvodex.archive.util.metadata.externalforecast.ExternalForecastMetaDataRecord;

import org.elasticsearch.search.SearchHit;

public class ExternalForecastParser implements ElasticSearchResponseParser<ArrayList<ExternalForecastMetaDataRecord>> {
    private final ArrayList<ExternalForecastMetaDataRecord> list = new ArrayList<>();


    @Override
    public ArrayList<ExternalForecastMetaDataRecord> getResult() {
        // return the list sorted in reverse natural order
        Collections.sort(list, Collections.reverseOrder());
        return list;
    }

    @Override
    public void parse(SearchHit[] hits) {
        parseExternalForecastDataSet(hits);
    }

    @Override
    public String[] getRequiredFields() {
        return new String[]{"areaId", "sourceId", "relativePathMetaDataFile", "netcdfFiles", "startTime", "endTime",
                "archiveTime", "fileSize", "creationTime", "externalForecastTime", "elasticSearchRecordCreationTime", "dataSetCreationTime", "ensembleMembers"};
    }

    /**
     * Reads each field straight from the map; absent fields fall back through
     * ElasticSearchResponseParserUtil where it is used.
     */
    private void parseExternalForecastDataSet(final SearchHit[] hits) {

        for (SearchHit hit : hits) {

            final Map<String, Object> sourceAsMap = hit.getSourceAsMap();
            final String areaId = (String) sourceAsMap.get("areaId");

            final String relativePathMetaDataFile = (String) sourceAsMap.get("relativePathMetaDataFile");
            // fileSize must be present as an Integer; an absent value fails when it is unboxed.
            int fileSize = (int) sourceAsMap.get("fileSize");
            ArrayList<String> netcdfFiles = ElasticSearchResponseParserUtil.getArrayList(sourceAsMap, "netcdfFiles");
            ArrayList<String> ensembleMembers = ElasticSearchResponseParserUtil.getArrayList(sourceAsMap, "ensembleMembers");


            // sourceId is read as a list and then put into a HashSet, so a source listed twice
            // appears once in the record.
            final ArrayList<String> sourceIds = ElasticSearchResponseParserUtil.getArrayList(sourceAsMap, "sourceId");
            // startTime, endTime and externalForecastTime must be present and stored as Long,
            // since they are cast directly rather than going through parseToLong.
            long startTime = (long) sourceAsMap.get("startTime");
            long endTime = (long) sourceAsMap.get("endTime");
            // These two fall back to Long.MAX_VALUE when neither of their source keys is present.
            long dataSetCreationTime = ElasticSearchResponseParserUtil.getDataSetCreationTime(sourceAsMap);
            long elasticSearchRecordCreationTime = ElasticSearchResponseParserUtil.getElasticSearchRecordCreationTime(sourceAsMap);
            long externalForecastTime = (long) sourceAsMap.get("externalForecastTime");

            final ExternalForecastMetaDataRecord element = new ExternalForecastMetaDataRecord(areaId, new HashSet<>(sourceIds), relativePathMetaDataFile, netcdfFiles, startTime, endTime, elasticSearchRecordCreationTime, fileSize, null, externalForecastTime, dataSetCreationTime);
            list.add(element);
        }
    }
}
