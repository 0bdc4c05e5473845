/*
 * Reads simulated forecast metadata from search hits, field by field from each hit's source map,
 * into SimulatedMetaDataRecord objects collected in one list. getRequiredFields names the source
 * fields the query should return. parse converts each hit, building nested attribute records, an
 * optional what-if scenario and NetCDF storage file entries. getResult sorts the accumulated list
 * before returning it. The list lives across calls, so parsing several batches appends to the same
 * result.
 */
package nl.ixvodex.archive.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import nl.ixvodex.archive.util.metadata.NetcdfStorageFile;
import nl.ixvodex.archive.util.metadata.attribute.NestedAttributeRecord;
import nl.ixvodex.archive.util.metadata.simulation.SimulatedMetaDataRecord;
import nl.ixvodex.archive.util.metadata.simulation.WhatIfMetaDataRecord;

import org.elasticsearch.search.SearchHit;

public class SimulatedMetaDataParser implements ElasticSearchResponseParser<ArrayList<SimulatedMetaDataRecord>> {

	/**
	 * Source field holding the per-file key/value mappings; it is also listed first among the
	 * required fields.
	 */
	private final static String NETCDF_MAPPINGS = "netdfStorageFiles";
	private final ArrayList<SimulatedMetaDataRecord> list = new ArrayList<>();

	@Override
	public void parse(final SearchHit[] searchHits) {
		parseSimulatedForecastDataSet(searchHits);
	}

	@Override
	public String[] getRequiredFields() {
		// Names the source keys that parseSimulatedForecastDataSet reads from each hit.
		return new String[] { NETCDF_MAPPINGS, "userId", "taskRunId", "areaId", "sourceId", "workflowId", "relativePathMetaDataFile", "timeZero",
				"dispatchTime", "netcdfFiles", "reports", "states", "modifiers", "startTime", "endTime", "creationTime", "fileSize", "archiveTime",
				"elasticSearchRecordCreationTime", "dataSetCreationTime", "ensembleMembers", "whatIfScenario", "attributes" };
	}

	private void parseSimulatedForecastDataSet(final SearchHit[] searchHits) {
		for (final SearchHit searchHit : searchHits) {
			final Map<String, Object> source = searchHit.getSourceAsMap();
			final String areaId = (String) source.get("areaId");
			final String workflowId = (String) source.get("workflowId");

			final ArrayList<String> sourceIds = ElasticSearchResponseParserUtil.getArrayList(source, "sourceId");

			final String relativePathMetaDataFile = (String) source.get("relativePathMetaDataFile");

			// Unboxed from Integer, so a hit without fileSize throws a NullPointerException.
			final int fileSize = (Integer) source.get("fileSize");

			final ArrayList<String> netcdfFiles = ElasticSearchResponseParserUtil.getArrayList(source, "netcdfFiles");
			final ArrayList<String> ensembleMembers = ElasticSearchResponseParserUtil.getArrayList(source, "ensembleMembers");
			final ArrayList<String> reports = ElasticSearchResponseParserUtil.getArrayList(source, "reports");
			final ArrayList<String> states = ElasticSearchResponseParserUtil.getArrayList(source, "states");
			final ArrayList<String> modifiers = ElasticSearchResponseParserUtil.getArrayList(source, "modifiers");

			// Each attribute entry is a map with key and value strings, and every entry becomes
			// one NestedAttributeRecord in source order; a hit without attributes fails here.
			final ArrayList<Map<String, String>> attributeMaps = (ArrayList<Map<String, String>>) source.get("attributes");
			final ArrayList<NestedAttributeRecord> attributes = new ArrayList<>();
			attributeMaps.stream().forEach(attributeMap -> {
				final String key = attributeMap.get("key");
				final String value = attributeMap.get("value");
				attributes.add(new NestedAttributeRecord(key, value));
			});

			final long startTime = (long) source.get("startTime");
			final long endTime = (long) source.get("endTime");

			final long dataSetCreationTime = ElasticSearchResponseParserUtil.getDataSetCreationTime(source);
			final long elasticSearchRecordCreationTime = ElasticSearchResponseParserUtil.getElasticSearchRecordCreationTime(source);

			final long timeZero = (long) source.get("timeZero");
			final long dispatchTime = (long) source.get("dispatchTime");

			// userId and taskRunId are optional: a missing or null field leaves them null.
			final String userId;
			final String taskRunId;
			if (source.get("userId") != null) {
				userId = (String) source.get("userId");
			} else {
				userId = null;
			}

			if (source.get("taskRunId") != null) {
				taskRunId = (String) source.get("taskRunId");
			} else {
				taskRunId = null;
			}

			final WhatIfMetaDataRecord whatIf = createWhatIf(source);

			// Source ids are copied into a HashSet, which drops duplicates; the null argument
			// stands for a field this parser does not fill.
			final SimulatedMetaDataRecord record = new SimulatedMetaDataRecord(userId, fileSize, areaId, new HashSet<>(sourceIds), workflowId,
					relativePathMetaDataFile, timeZero, dispatchTime, netcdfFiles, reports, states, modifiers, null, startTime, endTime,
					elasticSearchRecordCreationTime, dataSetCreationTime, taskRunId, ensembleMembers, attributes, whatIf);

			final ArrayList<NetcdfStorageFile> netdfStorageFiles = new ArrayList<>();
			// Without the storage files field the record still gets an empty list rather than
			// null; each entry yields a NetcdfStorageFile from its netcdfFile name and its
			// parallel keys and values lists.
			if (source.containsKey(NETCDF_MAPPINGS)) {
				final ArrayList<Map<String, Object>> netcdfStorageFileMaps = (ArrayList<Map<String, Object>>) source.get(NETCDF_MAPPINGS);
				for (final Map<String, Object> netcdfStorageFileMap : netcdfStorageFileMaps) {
					final ArrayList<String> keys = ElasticSearchResponseParserUtil.getArrayList(netcdfStorageFileMap, "keys");
					final ArrayList<String> values = ElasticSearchResponseParserUtil.getArrayList(netcdfStorageFileMap, "values");
					final String netcdfFile = (String) netcdfStorageFileMap.get("netcdfFile");
					netdfStorageFiles.add(new NetcdfStorageFile(netcdfFile, keys, values));
				}
			}
			record.setNetdfStorageFiles(netdfStorageFiles);
			list.add(record);
		}
	}

	private static WhatIfMetaDataRecord createWhatIf(final Map<String, Object> source) {
		// Returns null when the scenario field is absent or explicitly null, so callers must
		// expect records without a what-if.
		if (!source.containsKey("whatIfScenario")) {
			return null;
		}

		final Map<String, Object> whatIfScenario = (Map<String, Object>) source.get("whatIfScenario");

		if (whatIfScenario == null) {
			return null;
		}

		final String id = (String) whatIfScenario.get("id");
		final String name = (String) whatIfScenario.get("name");

		final WhatIfMetaDataRecord.WhatIfMetaDataRecordBuilder builder = new WhatIfMetaDataRecord.WhatIfMetaDataRecordBuilder(id, name);
		final String relativeFilePath = (String) whatIfScenario.get("relativeFilePath");
		final String templateId = (String) whatIfScenario.get("templateId");
		final String userId = (String) whatIfScenario.get("userId");

		builder.setRelativeFilePath(relativeFilePath);
		builder.setTemplateId(templateId);
		builder.setUserId(userId);

		// The id list is optional; when present it is copied into a set, so repeated ids collapse.
		if (whatIfScenario.containsKey("whaIfIds")) {
			final List<String> whatIfIds = (List<String>) whatIfScenario.get("whaIfIds");
			builder.setWhatIfIds(new HashSet<>(whatIfIds));
		}

		return builder.build();
	}

	@Override
	public ArrayList<SimulatedMetaDataRecord> getResult() {
		// Sorts in place in the reverse of the records' natural ordering, so every call reorders
		// the shared list and returns that same list, not a copy.
		list.sort(Collections.reverseOrder());

		return list;
	}

}
