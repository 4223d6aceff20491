package SelveVik;

/**
 * Database adapter for CSV data sources.
 */
public class CsvDialect extends StandardDriver
{

    /**
     * Initialize a new instance of the CsvDialect class.
     * @param valueTransformer The context passed to the base class.
     */
	public CsvDialect(ConnectionView valueTransformer)
    {
        super(valueTransformer);
    }

	/**
     * Checks to see if the specified text names the CSV driver.
     * @param list The text to check.
     * @return True if the text is for the CSV driver.
     */
    public static boolean parseList(String list)
    {
        // Any text containing "csv", ignoring case, matches; null or empty text never does.
        if (StringUtil.isNullOrEmpty(list) || 
            (!StringUtil.containsIgnoreCase(list, "csv") && 
            !StringUtil.containsIgnoreCase(list, "cdata.jdbc.csv.CSVDriver")))
        {
            return false;
        }
        return true;
    }

    // CONFIGURATION
    @Override
    public DataAccessCapabilities getSettings()
    {
        DataAccessCapabilities settings = super.getSettings();
        settings.useDefaults = true;
        // The operations this source supports (as CsvDataSource lists them).
        settings.supportedOperations = new String[] { 
            "CREATE", 
            "DROP",
            "ALTER",
            "INSERT",
            "BULKINSERT" };
        return settings;
    }

    @Override
    public String getDbName()
    {
        return "CDataCSV";
    }
    
}
