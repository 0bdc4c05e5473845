/*
 * Collects the field names and value-type strings shared by code that writes and queries metadata
 * records, so both sides spell each field the same way.
 */
package nl.ixvodex.archive.util.metadata;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import nl.ixvodex.util.TimeZoneUtils;

public final class KeyWords {

  /**
   * NETCDF_STORAGE_FORECAST_TIME, SEAMLESS_FORECAST_TIME and FORECAST_TIME all hold the same
   * string, so they address one field whichever constant a caller picks.
   */
  public static final String NETCDF_STORAGE_FORECAST_TIME = "forecastTime";
  public static final String SEAMLESS_FORECAST_TIME = "forecastTime";

  public static final String TASKRUN_ID = "taskRunId";
  public static final String AREA = "areaId";
  public static final String TYPE = "type";
  public static final String CREATIONTIME = "creationTime";
  public static final String DATASET_CREATION_TIME = "dataSetCreationTime";
  public static final String SOURCE = "sourceId";

  public static final String METADATAXML = "metaData.xml";
  public static final String KEYWORD = "keyword";

  /**
   * These strings name value types, not record fields, like KEYWORD above.
   */
  public static final String LONG = "long";
  public static final String BOOLEAN = "boolean";
  public static final String FLOAT = "float";
  public static final String INTEGER = "integer";

  public static final String RELATIVEPATHMETADATAFILE = "relativePathMetaDataFile";
  public static final String TIMEZERO = "timeZero";
  public static final String EXTERNALFORECASTTIME = "externalForecastTime";
  public static final String FORECAST_TIME = "forecastTime";

  public static final String STARTTIME = "startTime";
  /**
   * OPENSEARCH_CREATIONTIME and ELASTIC_SEARCH_CREATION_TIME are equal and match the property name
   * of ElasticSearchRecord.getElasticSearchRecordCreationTime.
   */
  public static final String OPENSEARCH_CREATIONTIME = "elasticSearchRecordCreationTime";
  public static final String ENDTIME = "endTime";

  public static final String PARAMETER_ID = "parameterId";
  public static final String TIMESTEP_ID = "timeStepId";
  public static final String QUALIFIER_IDS = "qualifierIds";
  public static final String LOCATION_ID = "locationId";
  public static final String LOCATION_IDS = "locationIds";
  public static final String MODULE_INSTANCE_ID = "moduleInstanceId";
  public static final String ENSEMBLE_ID = "ensembleId";
  public static final String EXTERNAL_STORAGE_ID = "externalStorageId";
  public static final String ELASTIC_SEARCH_CREATION_TIME = "elasticSearchRecordCreationTime";
  public static final String ARCHIVE_PARAMETER_ID = "archiveParameterId";
  public static final String THRESHOLD_CROSSING = "thresholdCrossings";

  /**
   * RELATIVEPATHNETCDFFILE, FILESIZEWEIGHT and RELATIVEPATHMETADATAFILE match getter property
   * names on the record types, so renaming one side must be matched on the other.
   */
  public static final String RELATIVEPATHNETCDFFILE = "relativePathNetcdfFile";
  public static final String FILESIZE = "fileSize";
  public static final String FILESIZEWEIGHT = "fileSizeWeight";
  public static final String ATTRIBUTES = "attributes";

  /**
   * Catalogue keywords have the form name=value (e.g. areaId=A, header=PARAM;LOC); times in them
   * (forecastTime=, creationTime=) are written with this pattern in GMT.
   */
  public static final String KEYWORD_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm";

  /**
   * @return the text after "name=", null when the keyword is not of that name
   */
  public static String getValueFromKeyWord(String keyWord, String name) {
    if (keyWord == null || !keyWord.startsWith(name + '=')) return null;
    return keyWord.substring(name.length() + 1);
  }

  /**
   * @return the time of a "name=yyyy-MM-dd HH:mm" keyword (GMT), Long.MIN_VALUE when absent or unparsable
   */
  public static long getDateTimeFromKeyWord(String keyWord, String name) {
    String value = getValueFromKeyWord(keyWord, name);
    if (value == null) return Long.MIN_VALUE;
    SimpleDateFormat format = new SimpleDateFormat(KEYWORD_DATE_TIME_PATTERN);
    format.setTimeZone(TimeZoneUtils.GMT);
    try {
      return format.parse(value.trim()).getTime();
    } catch (ParseException e) {
      return Long.MIN_VALUE;
    }
  }
}
