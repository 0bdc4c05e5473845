package nl.ixvodex.archive.client;

import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.archive.util.metadata.attribute.NestedAttributeRecord;
import nl.ixvodex.archive.util.metadata.timeseries.TimeSeriesRecord;

final class ElasticSearchUtil {

    /** Key of the nested attribute that holds a source id in NetCDF-storage records. */
    static final String SOURCE_ID_ATTRIBUTE = "sourceId";

    private ElasticSearchUtil() {}

    /**
     * Term filters on the identity of the series; null parts (e.g. no module instance) are not filtered on.
     */
    static void addFilterForTimeSeries(TimeSeriesRecord timeSeriesRecord, CatalogueQuery catalogueQuery) {
        catalogueQuery.addTermFilter("locationId", timeSeriesRecord.getLocationId());
        catalogueQuery.addTermFilter("parameterId", timeSeriesRecord.getParameterId());
        catalogueQuery.addTermFilter("timeStepId", timeSeriesRecord.getTimeStepId());
        catalogueQuery.addTermFilter("qualifierIds", timeSeriesRecord.getQualifierIds());
        catalogueQuery.addTermFilter("ensembleId", timeSeriesRecord.getEnsembleId());
        catalogueQuery.addTermFilter("moduleInstanceId", timeSeriesRecord.getModuleInstanceId());
    }

    /**
     * One attribute (key sourceId) per source id; empty for no source ids, which then matches every record.
     */
    static SearchAttributes createSearchAttributes(Set<String> sourceIds) {
        Set<NestedAttributeRecord> attributes = new HashSet<>();
        if (sourceIds != null) {
            for (String sourceId : sourceIds) attributes.add(new NestedAttributeRecord(SOURCE_ID_ATTRIBUTE, sourceId));
        }
        return new SearchAttributes(attributes);
    }
}
