/*
 * Builds observed metadata records field by field from each hit's source map, with defaults for
 * optional fields. Records build up in one list across parse calls. getResult sorts that list in
 * place into reverse natural order before returning it. getRequiredFields names the source fields
 * this parser reads.
 */
package nl.ixvodex.archive.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nl.ixvodex.archive.util.metadata.observed.ObservedMetaDataRecord;

import org.elasticsearch.search.SearchHit;

public class ObservedMetaDataParser implements ElasticSearchResponseParser<List<ObservedMetaDataRecord>> {

    private final ArrayList<ObservedMetaDataRecord> records = new ArrayList<>();

    @Override
    public void parse(final SearchHit[] hits) {
        parseObservedDataSet(hits);
    }

    @Override
    public String[] getRequiredFields() {
        return new String[]{"areaId", "sourceId", "thresholdCrossings", "relativePathMetaDataFile", "relativePathNetcdfFile", "startTime", "endTime",
                "archiveTime", "fileSize", "creationTime", "elasticSearchRecordCreationTime", "dataSetCreationTime", "timeSeriesValueType"};
    }


    private void parseObservedDataSet(final SearchHit[] hits) {
        for (SearchHit hit : hits) {
            final Map<String, Object> sourceAsMap = hit.getSourceAsMap();
            final String areaId = (String) sourceAsMap.get("areaId");
            // An absent sourceId stays null rather than failing the cast.
            final String sourceId = sourceAsMap.get("sourceId") != null ? (String) sourceAsMap.get("sourceId") : null;
            final String relativePathMetaDataFile = (String) sourceAsMap.get("relativePathMetaDataFile");
            // An absent fileSize becomes 0 instead of throwing on unboxing.
            final int fileSize = sourceAsMap.get("fileSize") != null ? (int) sourceAsMap.get("fileSize") : 0;
            final String relativePathNetcdfFile = (String) sourceAsMap.get("relativePathNetcdfFile");

            // parseToLong accepts Integer or Long values, and throws a RuntimeException when
            // startTime or endTime is missing.
            long startTime = ElasticSearchResponseParserUtil.parseToLong(sourceAsMap, "startTime");
            long endTime = ElasticSearchResponseParserUtil.parseToLong(sourceAsMap, "endTime");
            // Both creation times fall back to Long.MAX_VALUE when neither of their keys is
            // present.
            long dataSetCreationTime = ElasticSearchResponseParserUtil.getDataSetCreationTime(sourceAsMap);
            long elasticSearchRecordCreationTime = ElasticSearchResponseParserUtil.getElasticSearchRecordCreationTime(sourceAsMap);


            // Absent threshold crossings give an empty list, never null.
            final ArrayList<String> thresholdCrossings = ElasticSearchResponseParserUtil.getArrayList(sourceAsMap, "thresholdCrossings");

            // Defaults to 0 when the field is absent.
            int timeSeriesValueType = sourceAsMap.get("timeSeriesValueType") != null ? (int) sourceAsMap.get("timeSeriesValueType") : 0;

            final ObservedMetaDataRecord element = new ObservedMetaDataRecord(timeSeriesValueType, areaId, thresholdCrossings, sourceId, relativePathMetaDataFile, relativePathNetcdfFile, startTime, endTime, elasticSearchRecordCreationTime, fileSize, dataSetCreationTime);
            records.add(element);
        }
    }

    @Override
    public List<ObservedMetaDataRecord> getResult() {
        // Sorting here needs ObservedMetaDataRecord to be Comparable, and each call sorts the
        // shared list again.
        Collections.sort(records, Collections.reverseOrder());
        return records;
    }
}
