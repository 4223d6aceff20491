package SelveVik;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Connection context built over a property table; only property lookups, the converter getters and
 * getTableInfo read state.
 */
public class ResultSetContext implements ConnectionContext2 {

    private Hashtable properties = new Hashtable();
    private MetadataSource3 fallbackProperties;

    private ValueConverter dateTimeSettings;
    private ValueConverter defaultSettings;
    private ValueConverter sourceDateSettings;
    private String queryIdHeader = "Q-Id";

    public ResultSetContext(Hashtable source, MetadataSource3 fallback) {
        // The table is kept as given, not copied. Its keys must be lower case because getProperty
        // lowercases every name, and a null table fails on first lookup.
        properties = source;
        fallbackProperties = fallback;
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public SessionOptions openSession(boolean zip) throws Exception {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public Object getRawProperty(DriverProperty property) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public String getProperty(String name) {
        // Lowercases with the default locale, so "UseGMTForDates" finds the key "usegmtfordates".
        // A null name throws NullPointerException.
        return (String) properties.get(name.toLowerCase());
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
        // Always returns the default; the table is not consulted for this overload.
        return defaultValue;
    }

    @Override
    public int getIntProperty(DriverProperty property, int defaultValue) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public String getDatabase() {
        return null;
    }

    @Override
    public ConnectionService getConnectionService() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public ColumnInfo2[] findTables(String catalog, String schemaPattern, String tableNamePattern) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public ColumnInfo2[] getTables(String catalog, String schemaPattern, String columnNamePattern) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public ColumnInfo2[] getColumns(String catalog, String schemaPattern, String columnNamePattern) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public List<String> getPropertyNames() {
        // Order follows Hashtable enumeration and is unspecified.
        List propsNames = new ArrayList();

        Enumeration enu = properties.keys();
        while (enu.hasMoreElements()) {
            propsNames.add((String) enu.nextElement());

        }
        return propsNames;
    }

    @Override
    public Object getObjectProperty(DriverProperty property) {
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
    public QueryEvaluator createQueryEvaluator() throws Exception {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public Result getResult() {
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
    public Object getService(Class serviceClass) {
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
    public ConnectionSettings2 getSocketFactory() {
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
    public Context getConfig() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public Context getRuntime() {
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
    public TableInfo getTableInfo() {
        // With no fallback, the shared NullLogger instance is returned.
        if (fallbackProperties == null) {
            return NullLogger.getInstance();
        } else {
            return fallbackProperties.getOptions();
        }
    }

    @Override
    public CacheManager getMessageCache() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public ValueConverter getDateTimeSettings() {

        // Built once on first call; later edits to the property table do not reach the cached
        // converter.
        if (dateTimeSettings == null) {
            // Configured on a copy so the shared ValueConverter.instance stays unchanged.
            dateTimeSettings = ValueConverter.instance.copy();

            dateTimeSettings.setUseGmtForDates(getBooleanProperty("UseGMTForDates", false));
            dateTimeSettings.setReportsGmtTime(getBooleanProperty("convertdatetimetogmt", false));
            dateTimeSettings.setPreferNetFormat(getBooleanProperty("convertdatetimetogmt", false));
            // A failing locale parse is ignored and the copied locale is kept.
            try {
                dateTimeSettings.setLocale(ValueConverter.parseLocale("Current"));
            } catch (Exception e) {
            }

            String format = this.getProperty("DateTimeStringFormat");

            // Missing or empty property falls back to the default pattern.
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
            // The client converter gets no preferred formats.
            dateTimeSettings.setPreferredDateFormats(new String[0]);

            dateTimeSettings.setSide(ValueConverter.Side.Client);
            dateTimeSettings.setBooleanAsBit(getBooleanProperty("BooleanAsBit", false));
        }

        return dateTimeSettings;
    }

    @Override
    public ValueConverter getSourceDateSettings() {

        if (sourceDateSettings == null) {
            // Source-side converter, marked Server below. Its settings are independent of the
            // client one from getDateTimeSettings.
            sourceDateSettings = ValueConverter.instance.copy();

            sourceDateSettings.setUseGmtForDates(getBooleanProperty("UseGMTForDates", false));
            sourceDateSettings.setPreferNetFormat(getBooleanProperty("convertdatetimetogmt", false));
            // Defaults to true when absent.
            sourceDateSettings.setReportsGmtTime(getBooleanProperty("ReportsGMTTime", true));
            // A missing property yields a one-element array holding null, not an empty array.
            sourceDateSettings.setPreferredDateFormats(new String[]{this.getProperty("PreferredDateFormats")});

            if (!StringUtil.isEmpty(this.getProperty("SourceDatetimeStringFormat"))) {
                sourceDateSettings.setDateTimeFormat(this.getProperty("SourceDatetimeStringFormat"));
            } else {
                sourceDateSettings.setDateTimeFormat("yyyy-MM-dd'T'HH:mm:ss.fffzzz");
            }
            // The date pattern is fixed here; DateStringFormat does not apply to source values.
            sourceDateSettings.setDateFormat("yyyy-MM-dd");

            sourceDateSettings.setReplaceInvalidDates(getBooleanProperty("replaceinvaliddateswithnull", false));
            // Either property enables replacing invalid values.
            sourceDateSettings.setReplaceInvalidValues(getBooleanProperty("ReplaceInvalidValuesWithNull", false) || getBooleanProperty("ReplaceInvalidTypesWithNull", false));

            sourceDateSettings.setSide(ValueConverter.Side.Server);
            // Uses the String overload, so an absent or unparsable value gives 3.
            sourceDateSettings.setDefaultTimestampScale(getIntProperty("defaulttimestampscale", 3));

            String forceNullDate = this.getProperty("EmptyDateValue");
            sourceDateSettings.setEmptyDateValue(StringUtil.orDefault(forceNullDate, null));

        }

        return sourceDateSettings;
    }

    @Override
    public ValueConverter getDefaultSettings() {
        if (defaultSettings == null) {
            defaultSettings = ValueConverter.instance.copy();
        }
        return defaultSettings;
    }

    @Override
    public boolean getBooleanProperty(String propertyName, boolean defaultValue) {
        try {
            // A parse failure or any exception yields the default.
            return StringUtil.parseBoolean2(getProperty(propertyName), defaultValue);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    @Override
    public int getIntProperty(String key, int defaultValue) {
        try {
            return StringUtil.parseInt(getProperty(key), defaultValue);
        } catch (Exception e) {
        }

        return defaultValue;
    }
}
