/*
 * Maps each hit's JSON source onto an observed storage metadata record with Jackson and collects
 * the records in one list across parse calls. A hit that fails to map is logged and skipped rather
 * than aborting the batch. getRequiredFields lists relativePathNetcdfFile.
 */
package nl.ixvodex.archive.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;

import nl.ixvodex.archive.util.metadata.externalstorage.NetcdfStorageObservedMetaDataRecord;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.search.SearchHit;

public class NetcdfStorageObservedMetaDataParser implements ElasticSearchResponseParser<ArrayList<NetcdfStorageObservedMetaDataRecord>> {
    /**
     * Returned directly by getResult, so callers see the live list.
     */
    private final ArrayList<NetcdfStorageObservedMetaDataRecord> netcdfStorageObservedMetaDataRecords = new ArrayList<>();
    private final ObjectMapper mapper = new ObjectMapper();
    private static final Logger log = LogManager.getLogger();


    @Override
    public void parse(final SearchHit[] hits) {
        for (SearchHit hit : hits) {

            try {
                final NetcdfStorageObservedMetaDataRecord object = mapper.readValue(hit.getSourceAsString(), NetcdfStorageObservedMetaDataRecord.class);
                netcdfStorageObservedMetaDataRecords.add(object);
            } catch (IOException e) {
                // Only the failing hit is dropped; hits before and after it are still added.
                log.error("Is was not possible to parse an external storage metadata record");
                log.error(e);
            }
        }
    }

    @Override
    public String[] getRequiredFields() {
        return new String[]{"relativePathNetcdfFile"};
    }

    @Override
    public ArrayList<NetcdfStorageObservedMetaDataRecord> getResult() {
        return netcdfStorageObservedMetaDataRecords;
    }
}
