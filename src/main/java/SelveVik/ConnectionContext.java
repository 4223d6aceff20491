package SelveVik;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Contains connection configuration and the services bound to it
 *
 * 
 */
public interface ConnectionContext extends ConnectionView, QuerySettings {
    /**
     * Returns the user name of this connection.
     */
    String getUserName();
    
    /**
     * Returns current {@link DateFormatSpec} toolkit for a bind from non string types to string
     * and back representations for date fields
     *
     * @return {@link DateFormatSpec DateFormats} object
     */
    DateFormatSpec getDateFormats();

    /**
     * Returns {@link DatabaseValueConverter} object that responsible for transforming values of various types to string
     *
     * @return {@link DatabaseValueConverter} object that responsible for transforming values of various types to string
     */
    DatabaseValueConverter getStringConverter();

    /**
     * Returns {@link DatabaseValueConverter} object that responsible for transforming values of various types to
     * <code>java.util.Date</code>
     *
     * @return {@link DatabaseValueConverter} object that responsible for transforming values of various types to
     *         <code>java.util.Date</code>
     */
    DatabaseValueConverter getDateConverter();

    /**
     * Returns {@link DatabaseValueConverter} object that responsible for transforming values of various types to {@link Number} in
     * respect of number locale settings
     *
     * @return {@link DatabaseValueConverter} object that responsible for transforming values of various types to {@link Number}
     */
    DatabaseValueConverter getNumberConverter();

    /**
     * Method for building an {@link ResultReader} object with the source {@link ResultNode} input parameter
     *
     * @param  source the {@link ResultNode}  object
     * @return {@link ResultReader} build on the given {@link ResultNode}
     */
    ResultReader buildPlan(ResultNode source);

    /**
     * Returns the connection settings; callers read them through getConnectionSettings().
     */
    CachedConnectionSettings getSocketFactory();

    /**
     * Returns the state of query execution process
     *
     * @return {@link Result} object detailing the query execution process
     */
    Result getQueryState();

    /**
     * Returns the setting as an int, or defaultValue when it is not set.
     */
    int getIntSetting(String key, int defaultValue);

    /**
     * Returns the setting as a boolean, or defaultValue when it is not set.
     */
    boolean getBooleanSetting(String key, boolean defaultValue);

    /**
     * Returns the evaluation context that hosts this session.
     */
    EvalContext getHost();

    /**
     * Redeclared here without a body, so implementations still have to supply it.
     */
    @Override
    String resolveName(String name);

    /**
     * Returns the value of a property
     *
     * @param prop           the prop object
     * @return the prop value
     * @see DriverProperty
     */
    Object getPropertyValue(DriverProperty prop);

    /**
     * Returns the value of a property
     *
     * @param prop           the prop object
     * @param defaultValue the default value
     * @return the prop value
     * @see DriverProperty
     */
    String getStringProperty(DriverProperty prop, String defaultValue);

    /**
     * Returns the value of a property
     *
     * @param prop           the prop object
     * @param defaultValue the default value
     * @return the prop value
     * @see DriverProperty
     */
    String[] getStringArrayProperty(DriverProperty prop, String[] defaultValue);

    /**
     * Returns the value of a property
     *
     * @param prop           the prop object
     * @param defaultValue the default value
     * @return the prop value
     * @see DriverProperty
     */
    boolean getBooleanProperty(DriverProperty prop, boolean defaultValue);

    /**
     * Returns the value of a property
     *
     * @param prop           the prop object
     * @param defaultValue the default value
     * @return the prop value
     * @see DriverProperty
     */
    int getIntProperty(DriverProperty prop, int defaultValue);

    /**
     * Returns current Message cache.
     *
     * @return current Message cache.
     */
    CacheManager getMessageCache();

    /**
     * Returns the metadata connection of this session.
     */
    ProviderConnection getMetadataConnection();

    /**
     * Returns the port of this connection.
     */
    int getPort();

    /**
     * Read through getNormalizeOptions.
     */
    NormalizeOptions getTransport();

    /**
     * asConnection forwards here.
     */
    DatabaseMetaDataImpl getProxy();

    /**
     * Returns the session options; copyData is passed on to the implementation.
     */
    SessionOptions getSessionOptions(boolean copyData)
            throws Exception;

    /**
     * Returns the data provider.
     *
     * @return the data provider.
     */
    BulkRowsManager getDataProvider();

    /**
     * Loads a value corresponding to a particular class
     *
     * @param ctype The class to find handler for
     * @return Object that corresponds to a given id
     */
    Object getHandler(Class ctype);

    /**
     * Returns the underlying connection.
     */
    ProviderConnection getConnection();

    /**
     * Logs message at the given level; results are extra values for the message, and qbuf is
     * passed with it.
     */
    void log(int level, TextAppender qbuf,  String message, Object... results);

    /**
     * Returns the column indexes known for node, keyed by name.
     */
    Hashtable<String, ColumnList> getColumnIndexes(ResultNode node)
            throws Exception;

    /**
     * The connection string for logs, keys sorted, values that are not text left out.
     */
    String getRedactedConnectionString();

    /**
     * Builds the visitor that evaluates queries against this connection.
     */
    QueryVisitor2 createQueryEvaluator() throws Exception;

    // The connection class (CacheConnectionBase) implements the members above under these names;
    // each one forwards to the member it stands for.
    default Table[] getTables(String catalog, String schema, String table) throws Exception { return findTables(catalog, schema, table); }
    /**
     * Forwards to findViews, not findTables.
     */
    default Table[] getTableAliases(String catalog, String schema, String table) throws Exception { return findViews(catalog, schema, table); }
    default ColumnDescriptor[] getColumns(String catalog, String schema, String table) throws Exception { return findColumns(catalog, schema, table); }
    default BulkRowsManager getRowsManager() { return getDataProvider(); }
    /**
     * createNew is passed through as copyData.
     */
    default SessionOptions openSession(boolean createNew) throws Exception { return getSessionOptions(createNew); }
    default Hashtable<String, ColumnList> describeTable(ResultNode node) throws Exception { return getColumnIndexes(node); }
    default Result getResult() { return getQueryState(); }
    /**
     * Arrays.asList gives a fixed-size view, so add or remove on the result throws
     * UnsupportedOperationException.
     */
    default List<String> listPropertyNames() { return Arrays.asList(listSettingNames()); }
    /**
     * This overloads getIntProperty(DriverProperty, int), so a bare null key will not compile
     * without a cast.
     */
    default int getIntProperty(String key, int defaultValue) { return getIntSetting(key, defaultValue); }
    default ProviderConnection getContext() { return getConnection(); }
    default ProviderConnection getMetadataContext() { return getMetadataConnection(); }
    default ResultReader getResultReader(ResultNode source) { return buildPlan(source); }
    /**
     * getLogSink and getLogger both forward to getConnectionLogger.
     */
    default ConnectionLogger getLogSink() { return getConnectionLogger(); }
    /**
     * Despite the name, this gives the string converter.
     */
    default DatabaseValueConverter getMetadataConverter() { return getStringConverter(); }
    /**
     * Despite the name, this gives the date converter, as getValueConverter does.
     */
    default DatabaseValueConverter getLocalConverter() { return getDateConverter(); }
    /**
     * Despite the name, this gives the number converter.
     */
    default DatabaseValueConverter getDefaultConverter() { return getNumberConverter(); }
    /**
     * Forwards to register, inherited from a superinterface.
     */
    default void registerRoutine(Routine routine) { register(routine); }
    default DateFormatSpec getDateFormatSpec() { return getDateFormats(); }
    default EvalContext getEvalContext() { return getHost(); }
    default NormalizeOptions getNormalizeOptions() { return getTransport(); }
    default CacheManager getCacheManager() { return getMessageCache(); }
    /**
     * getSocketFactory returns the settings; this is the name callers use.
     */
    default CachedConnectionSettings getConnectionSettings() { return getSocketFactory(); }
    default Object getExtension(Class type) { return getHandler(type); }
    default Object getSettingValue(DriverProperty prop) { return getPropertyValue(prop); }
    default String getStringSetting(DriverProperty prop, String defaultValue) { return getStringProperty(prop, defaultValue); }
    default String[] getStringArraySetting(DriverProperty prop, String[] defaultValue) { return getStringArrayProperty(prop, defaultValue); }
    /**
     * Overloads getBooleanSetting(String, boolean); the key's type picks the path.
     */
    default boolean getBooleanSetting(DriverProperty prop, boolean defaultValue) { return getBooleanProperty(prop, defaultValue); }
    default DatabaseMetaDataImpl asConnection() { return getProxy(); }

    // Other names the callers use.
    default boolean getBoolean(DriverProperty prop, boolean defaultValue) { return getBooleanProperty(prop, defaultValue); }
    default boolean getBoolean(String key, boolean defaultValue) { return getBooleanSetting(key, defaultValue); }
    default boolean getBooleanProperty(String key, boolean defaultValue) { return getBooleanSetting(key, defaultValue); }
    default boolean getBooleanOption(DriverProperty prop, boolean defaultValue) { return getBooleanProperty(prop, defaultValue); }
    default boolean getBooleanOption(String key, boolean defaultValue) { return getBooleanSetting(key, defaultValue); }
    default boolean getOption(DriverProperty prop, boolean defaultValue) { return getBooleanProperty(prop, defaultValue); }
    default boolean getFlag(DriverProperty prop, boolean defaultValue) { return getBooleanProperty(prop, defaultValue); }
    default boolean isPropertyEnabled(DriverProperty prop, boolean defaultValue) { return getBooleanProperty(prop, defaultValue); }
    /**
     * An unset property reads as false.
     */
    default boolean isEnabled(DriverProperty prop) { return getBooleanProperty(prop, false); }
    default boolean isEnabled(DriverProperty prop, boolean defaultValue) { return getBooleanProperty(prop, defaultValue); }
    /** Range literals compare as the DateTime's own text form. */
    default String formatDate(DateTime value) { return value.toString(); }
    default boolean isOptionEnabled(String key, boolean defaultValue) { return getBooleanSetting(key, defaultValue); }
    default int getIntOption(String key, int defaultValue) { return getIntSetting(key, defaultValue); }
    default String getString(DriverProperty prop, String defaultValue) { return getStringProperty(prop, defaultValue); }
    default String[] getStringArray(DriverProperty prop, String[] defaultValue) { return getStringArrayProperty(prop, defaultValue); }
    default String[] getStringArrayOption(DriverProperty prop, String[] defaultValue) { return getStringArrayProperty(prop, defaultValue); }
    // A list setting with no value is the empty list (CatalogReader, SysScriptConnection iterate it).
    default String[] getListProperty(DriverProperty prop) { return getStringArrayProperty(prop, new String[0]); }
    default String[] getStringList(DriverProperty prop) { return getStringArrayProperty(prop, new String[0]); }
    /**
     * getColumnMap, indexColumns and describeTable all forward to getColumnIndexes.
     */
    default Hashtable<String, ColumnList> getColumnMap(ResultNode node) throws Exception { return getColumnIndexes(node); }
    /**
     * getProperty comes from a superinterface.
     */
    default String getSetting(String name) { return getProperty(name); }
    default Object getService(Class type) { return getHandler(type); }
    /**
     * getDefaultCatalog and getDefaultSchema return getCatalog and getSchema unchanged.
     */
    default String getDefaultCatalog() { return getCatalog(); }
    default String getDefaultSchema() { return getSchema(); }
    default ConnectionLogger getLogger() { return getConnectionLogger(); }
    // Text values go through the client-settings converter, source values through the server one.
    default DatabaseValueConverter getTextConverter() { return getStringConverter(); }
    default DatabaseValueConverter getValueConverter() { return getDateConverter(); }
    default DateFormatSpec getDateFormat() { return getDateFormats(); }
    default BulkRowsManager getBulkRowsManager() { return getDataProvider(); }
    default Hashtable<String, ColumnList> indexColumns(ResultNode node) throws Exception { return getColumnIndexes(node); }
}
