/*
 * Names the subfolders used inside an archive main directory as constants, so code that builds or
 * reads archive paths spells them the same way.
 */
package nl.ixvodex.archive.util;

/**
 * Directory structure in an archive main directory.
 */
public final class ArchiveDirectory {
	private ArchiveDirectory() {}

	/* @formatter:off */
	public static final String REPORTS_FOLDER 			= "reports";
	/**
	 * WHAT_IFS_FOLDER and WHATIF_FOLDER share the value "whatIf", so both resolve to the same
	 * folder.
	 */
	public static final String WHAT_IFS_FOLDER 			= "whatIf";
	public static final String TIME_SERIES_FOLDER 		= "timeseries";
	public static final String MODIFIERS_FOLDER 		= "modifiers";
	public static final String WHATIF_FOLDER 			= "whatIf";
	public static final String MESSAGES_FOLDER 			= "messages";
	public static final String LOGS_FOLDER 				= "logs";
	public static final String MODULE_STATES_FOLDER 	= "modulestates";
	public static final String CONFIG_FOLDER 			= "config";

	public static final String EXTERNAL_FORECASTS_FOLDER        = "external_forecasts";
	public static final String SIMULATED_FOLDER                 = "simulated";
	public static final String OBSERVED_FOLDER                  = "observed";
    public static final String SIMULATED_HISTORICAL_FOLDER      = "simulated_historical";
    public static final String PRODUCT_FOLDER                   = "product";

	public static final String DATA_EDIT_FOLDER             = "edited_data";
	public static final String SNAPSHOT_FOLDER 			    = "snapshot";
	public static final String RATING_CURVES_FOLDER 	    = "ratingcurves";
	/* @formatter:on */
}
