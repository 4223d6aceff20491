/*
 * Serves connection-context lookups from a caller-supplied Hashtable of string properties keyed by
 * lowercase name, and builds three DatabaseValueConverter settings objects on demand. getProperty
 * is the single path into the table: resolveName, the string and date converter builders and the
 * two Setting parsers all go through it. The converters are created lazily and cached in fields,
 * so the first getter call fixes their configuration. Logging goes to the fallback view when one
 * was given, otherwise to a NullLogger instance.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ResultSetContext implements ConnectionContext {

    /**
     * The constructor replaces this with the caller's table itself, not a copy, so later changes
     * by the caller are visible; entries are found only under lowercase keys because getProperty
     * lowercases every name.
     */
    private Hashtable properties = new Hashtable();
    /**
     * Read only by getConnectionLogger; null there selects NullLogger.getInstance().
     */
    private ConnectionView fallbackProperties;

    /**
     * Cache for getStringConverter, built on its first call; getDateConverter and
     * getNumberConverter use sourceDateSettings and defaultSettings the same way, and none of them
     * is rebuilt when properties change.
     */
    private DatabaseValueConverter dateTimeSettings;
    private DatabaseValueConverter defaultSettings;
    private DatabaseValueConverter sourceDateSettings;
    private String queryIdHeader = "Q-Id";

    public ResultSetContext(Hashtable source, ConnectionView fallback) {
        properties = source;
        fallbackProperties = fallback;
    }

    @Override
    public String getRedactedConnectionString() {
        return null;
    }

    @Override
    public SessionOptions getSessionOptions(boolean zip) throws Exception {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public Object getConnectionProperty(DriverProperty property) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public String getProperty(String name) {
        // Lowercases with the default locale before lookup, so "DateTimeStringFormat" finds the
        // key "datetimestringformat"; an absent key gives null, a null name throws
        // NullPointerException, and a non-String value throws ClassCastException.
        return (String) properties.get(name.toLowerCase());
    }

    @Override
    public String resolveName(String name) {
        return getProperty(name);
    }

    @Override
    public Object getProperty(DriverProperty property) {
        // Both this method and resolve hand off to getPropertyValue, which returns null here.
        return getPropertyValue(property);
    }

    @Override
    public Object resolve(DriverProperty property) {
        return getPropertyValue(property);
    }

    @Override
    public String getStringProperty(DriverProperty property, String defaultValue) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public String[] getStringArrayProperty(DriverProperty property, String[] defaultValue) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public boolean getBooleanProperty(DriverProperty property, boolean defaultValue) {
        return defaultValue;
    }

    @Override
    public int getIntProperty(DriverProperty property, int defaultValue) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public String getCatalog() {
        return null;
    }

    @Override
    public String getSchema() {
        return null;
    }

    @Override
    public DateFormatSpec getDateFormats() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public Table[] findTables(String catalog, String schemaPattern, String tableNamePattern) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public Table[] findViews(String catalog, String schemaPattern, String columnNamePattern) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public ColumnDescriptor[] findColumns(String catalog, String schemaPattern, String columnNamePattern) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public List<String> listPropertyNames() {
        List propsNames = new ArrayList();

        // Fills a fresh list in Hashtable enumeration order, which is unspecified; each key is
        // cast to String, so any other key type throws ClassCastException.
        Enumeration enu = properties.keys();
        while (enu.hasMoreElements()) {
            propsNames.add((String) enu.nextElement());

        }
        return propsNames;
    }

    @Override
    public String[] listSettingNames() {
        // Returns a new array on each call, so callers may modify it.
        return listPropertyNames().toArray(new String[0]);
    }

    @Override
    public Object getPropertyValue(DriverProperty property) {
        return null;
    }

    @Override
    public void register(Routine result) {

    }

    @Override
    public ResultReader buildPlan(ResultNode script) {
        return null;
    }

    @Override
    public QueryVisitor2 createQueryEvaluator() throws Exception {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public Result getQueryState() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public EvalContext getHost() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public NormalizeOptions getTransport() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public Object getHandler(Class serviceClass) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void log(int severity, TextAppender logger, String messageFormat, Object... formatArgs) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public Hashtable<String, ColumnList> getColumnIndexes(ResultNode script) throws Exception {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public CachedConnectionSettings getSocketFactory() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public int getPort() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public CacheConnectionBase getProxy() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public ProviderConnection getConnection() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public ProviderConnection getMetadataConnection() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public String getUserName() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public BulkRowsManager getDataProvider() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public ConnectionLogger getConnectionLogger() {
        if (fallbackProperties == null) {
            return NullLogger.getInstance();
        } else {
            return fallbackProperties.getConnectionLogger();
        }
    }

    @Override
    public CacheManager getMessageCache() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public DatabaseValueConverter getStringConverter() {

        // Built once: the first call takes copy() of DatabaseValueConverter.instance and
        // configures it from properties, and every later call returns that same object.
        if (dateTimeSettings == null) {
            dateTimeSettings = DatabaseValueConverter.instance.copy();

            dateTimeSettings.setUseGmtForDates(getBooleanProperty("UseGMTForDates", false));
            // The same flags that DatabaseValueConverter.fromClientSettings/fromServerSettings set from these properties.
            dateTimeSettings.setAllowNulls(getBooleanProperty("convertdatetimetogmt", false));
            dateTimeSettings.setUseRawDates(getBooleanProperty("convertdatetimetogmt", false));
            // A failure in parseLocale is swallowed, leaving the locale the object already had and
            // letting the remaining setup run.
            try {
                dateTimeSettings.setLocale(DatabaseValueConverter.parseLocale("Current"));
            } catch (Exception e) {
            }

            String format = this.getProperty("DateTimeStringFormat");

            // Falls back to the built-in pattern when StringUtil.isEmpty accepts the looked-up
            // value; a missing key reaches this check as null.
            if (StringUtil.isEmpty(format)) {
                format = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
            }

            dateTimeSettings.setDateTimeFormat(format);

            String dateStringFormat = this.getProperty("DateStringFormat");
            if (StringUtil.isEmpty(dateStringFormat)) {
                dateStringFormat = "yyyy-MM-dd";
            }
            dateTimeSettings.setDateFormat(dateStringFormat);

            String timeStringFormat = this.getProperty("TimeStringFormat");
            if (StringUtil.isEmpty(timeStringFormat)) {
                timeStringFormat = "HH:mm:ss.fff";
            }
            dateTimeSettings.setTimeFormat(timeStringFormat);
            // Sets an empty date-format list, unlike getDateConverter, which passes one entry.
            dateTimeSettings.setDateFormats(new String[0]);

            // Client side here; getDateConverter marks its converter as the Server side.
            dateTimeSettings.setSide(DatabaseValueConverter.Side.Client);
            dateTimeSettings.setBooleanAsBit(getBooleanProperty("BooleanAsBit", false));
        }

        return dateTimeSettings;
    }

    @Override
    public DatabaseValueConverter getDateConverter() {

        if (sourceDateSettings == null) {
            sourceDateSettings = DatabaseValueConverter.instance.copy();

            sourceDateSettings.setUseGmtForDates(getBooleanProperty("UseGMTForDates", false));
            sourceDateSettings.setUseRawDates(getBooleanProperty("convertdatetimetogmt", false));
            sourceDateSettings.setAllowNulls(getBooleanProperty("ReportsGMTTime", true));
            // Always one element: the PreferredDateFormats value, which is null when that key is
            // absent from the table.
            sourceDateSettings.setDateFormats(new String[]{this.getProperty("PreferredDateFormats")});

            // Same fallback rule as the string converter but read from SourceDatetimeStringFormat;
            // the date format below is fixed and not read from properties.
            if (!StringUtil.isEmpty(this.getProperty("SourceDatetimeStringFormat"))) {
                sourceDateSettings.setDateTimeFormat(this.getProperty("SourceDatetimeStringFormat"));
            } else {
                sourceDateSettings.setDateTimeFormat("yyyy-MM-dd'T'HH:mm:ss.fffzzz");
            }
            sourceDateSettings.setDateFormat("yyyy-MM-dd");

            sourceDateSettings.setReplaceInvalidDates(getBooleanProperty("replaceinvaliddateswithnull", false));
            // Either of the two flags is enough to turn this on.
            sourceDateSettings.setReplaceInvalidValues(getBooleanProperty("ReplaceInvalidValuesWithNull", false) || getBooleanProperty("ReplaceInvalidTypesWithNull", false));

            sourceDateSettings.setSide(DatabaseValueConverter.Side.Server);
            sourceDateSettings.setFractionScale(getIntProperty("defaulttimestampscale", 3));

            String forceNullDate = this.getProperty("EmptyDateValue");
            sourceDateSettings.setBaseTime(StringUtil.orDefault(forceNullDate, null));

        }

        return sourceDateSettings;
    }

    @Override
    public DatabaseValueConverter getNumberConverter() {
        if (defaultSettings == null) {
            // Only copy() is applied here; no properties configure this converter.
            defaultSettings = DatabaseValueConverter.instance.copy();
        }
        return defaultSettings;
    }

    @Override
    public boolean getBooleanSetting(String propertyName, boolean defaultValue) {
        try {
            // If lookup or parsing throws, the default is returned instead, so a value that fails
            // to parse acts like a missing one; getIntSetting does the same for integers.
            return StringUtil.parseBooleanStrict(getProperty(propertyName), defaultValue);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    @Override
    public int getIntSetting(String key, int defaultValue) {
        try {
            return StringUtil.parseInt(getProperty(key), defaultValue);
        } catch (Exception e) {
        }

        return defaultValue;
    }
}
