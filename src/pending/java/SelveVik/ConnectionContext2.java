package SelveVik;

import java.util.Hashtable;

/**
 * Contains connection configuration and the services bound to it
 *
 * 
 */
public interface ConnectionContext2 extends MetadataSource3 {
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
     * Returns {@link ValueConverter3} object that responsible for transforming values of various types to string
     *
     * @return {@link ValueConverter3} object that responsible for transforming values of various types to string
     */
    ValueConverter3 getStringConverter();

    /**
     * Returns {@link ValueConverter3} object that responsible for transforming values of various types to
     * <code>java.util.Date</code>
     *
     * @return {@link ValueConverter3} object that responsible for transforming values of various types to
     *         <code>java.util.Date</code>
     */
    ValueConverter3 getDateConverter();

    /**
     * Returns {@link ValueConverter3} object that responsible for transforming values of various types to {@link Number} in
     * respect of number locale settings
     *
     * @return {@link ValueConverter3} object that responsible for transforming values of various types to {@link Number}
     */
    ValueConverter3 getNumberConverter();

    /**
     * Method for building an {@link ResultReader} object with the source {@link ResultNode} input parameter
     *
     * @param  source the {@link ResultNode}  object
     * @return {@link ResultReader} build on the given {@link ResultNode}
     */
    @Override
    ResultReader buildPlan(ResultNode source);

    /**
     * Returns the connection settings used to open sockets.
     */
    ConnectionSettings2 getSocketFactory();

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
    MetadataConnection2 getMetadataConnection();

    /**
     * Returns the port of this connection.
     */
    int getPort();

    NormalizeOptions getTransport();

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
    MetadataConnection2 getConnection();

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
}
