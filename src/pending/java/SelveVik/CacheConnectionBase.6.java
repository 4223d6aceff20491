package SelveVik;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class CacheConnectionBase implements
    DataAccessModel, ConnectionHandle2
{
    private static AtomicLong idCounter = new AtomicLong(1);

    private static HashMap<String, Boolean> booleanSettings;

    private final static Object cacheLock = new Object();
    private final static Object LOG_LOCK = new Object();
    private static boolean globalFlag = false;
    public static final Object LOCK = new Object();

    public int columnIndex = -1;

    protected Hashtable<String, Object> properties = new Hashtable<String, Object>();
    protected CacheManager connection;
    protected ConversionSettings metaCache = new ConversionSettings();
    protected ConfigLoader configLoader;
    private MetadataConnection2 activeConnection;
    private String clientId = IdGenerator.newId();
    private Logger3 logSink;
    ConversionMode catalogMode = ConversionMode.emptyMode;
    ConversionMode fallbackMode = ConversionMode.nullMode;
    private AbstractOpFactory connection2;

    private EventListener4 dataSource = null;
    private Resolver cachedResult = null;
    private ValueConverter3 metadataBuilder;
    private StorageAccess authContext;
    private Factory metadataStore;
    private MetadataCacheFactory metadataHolder;
    private static final HashMap<String, PropertyValidator[]> resultSetCache = new HashMap<String, PropertyValidator[]>();
    private String idHeader = "Q-Id";


    // forwards each call to all of the given listeners
    class CompositeListener implements LifecycleListener
    {
        private final List<LifecycleListener> listeners;


        public CompositeListener(List<LifecycleListener> listeners)
        {
            this.listeners = listeners;
        }

        @Override
        public void begin() throws Exception
        {
            if (listeners != null)
            {
                for (LifecycleListener listener : listeners)
                {
                    listener.begin();
                }
            }
        }

        @Override
        public void end() throws Exception
        {
            if (listeners != null)
            {
                for (LifecycleListener listener : listeners)
                {
                    listener.end();
                }
            }
        }

        @Override
        public void process(QueryNode2 domainName) throws Exception
        {
            if (listeners != null)
            {
                for (LifecycleListener listener : listeners)
                {
                    listener.process(domainName);
                }
            }
        }
    }

    class ClientConfigurator implements ExtendedResultSource
    {
        private MetadataSource3 configSource;
        private ExtendedHandler2 client;
        private Logger3 logger;


        public ClientConfigurator(MetadataSource3 configSource)
        {
            this.configSource = configSource;
        }

        public byte[] readFile(String cloudPath) throws CodedException2
        {
            try
            {
                if (client == null)
                    createClient();

                S3Url parsed = S3Url.parse(cloudPath);
                client.setBucket(parsed.getBucket());

                String authorization = null;

                // If the first authorize call throws, the client is switched to IMDSVersion=1 and
                // authorize is called once more. A second failure falls through to the outer
                // catch.
                try
                {
                    authorization = client.authorize();
                }
                catch (Exception e)
                {
                    // retry with IMDSv1
                    client.config("IMDSVersion=1");
                    authorization = client.authorize();
                }

                client.setAuthorization(authorization);
                client.setKey(parsed.getKey());
                
                return client.download();
            }
            catch (Exception e)
            {
            	// The interrupt marking runs before logging and wrapping, so an interrupt raised
            	// during the transfer is still recorded once the exception has been converted.
            	CloseableScope.markInterrupted(e);
                if (logger != null)
                    logger.log(0, Messages.CLOUD_STORAGE, e);
                throw ErrorBuilder.wrap(e, ErrorCategory.CORE);
            }
        }

        public boolean canRead(String path)
        {
            if (StringUtil.isEmpty(path))
                return false;

            return S3Url.startsWithAny(path, S3Url.s3Prefixes);
        }

        /**
         * Credentials and the auth mode are set before the early return. A client built with no
         * configSource still has the service provider, auth mode and interrupt detection, but no
         * logger, firewall, proxy or timeout settings.
         */
        private void createClient() throws CodedException2
        {
            client = new ExtendedHandler2(this);
            client.setSecure(true);

            // Inside a Lambda environment this uses the access key, secret key and session token
            // taken from the environment variables. Anywhere else it falls back to EC2 role
            // credentials.
            configureCredentials();

            // auth mode 1 unless UseManagedSecurityAPI is enabled
            if (!StringUtil.parseBoolean2(client.config("UseManagedSecurityAPI"), false))
                client.setAuthMode(1);

            client.config("DetectThreadInterrupt=true");

            if (configSource == null)
                return;

            logger = configSource.getLogger();
            String stringValue;

            // copy the configuration from ConfigSource
            stringValue = configSource.getProperty("FirewallServer");

            if (stringValue != null && stringValue.length() > 0)
                client.setFirewallHost(stringValue);

            stringValue = configSource.getProperty("FirewallType");

            // A FirewallType of "NONE" is skipped, so the client keeps its own default firewall
            // type.
            if (stringValue != null && stringValue.length() > 0 && !stringValue.equals("NONE"))
                client.setFirewallType(stringValue);

            stringValue = configSource.getProperty("FirewallUser");

            if (stringValue != null && stringValue.length() > 0)
                client.setFirewallUser(stringValue);

            stringValue = configSource.getProperty("FirewallPassword");

            if (stringValue != null && stringValue.length() > 0)
                client.setFirewallPassword(stringValue);

            stringValue = configSource.getProperty("FirewallPort");

            // A port that fails to parse is logged and skipped, and building the client goes on
            // with the remaining settings.
            if (stringValue != null && stringValue.length() > 0)
            {
                try
                {
                    int intValue = StringUtil.parseInt(stringValue, 0);
                    client.setFirewallPort(intValue);
                }
                catch (CodedException2 e)
                {
                    if (logger != null)
                        logger.log(0, Messages.CLOUD_STORAGE, e);
                }
            }

            stringValue = configSource.getProperty("ProxyAutoDetect");

            if (stringValue != null && stringValue.length() > 0)
            {
                try
                {
                    boolean boolValue = StringUtil.parseBoolean2(stringValue, false);
                    client.setProxyAutoDetect(boolValue);
                }
                catch (CodedException2 e)
                {
                    if (logger != null)
                        logger.log(0, Messages.CLOUD_STORAGE, e);
                }
            }

            stringValue = configSource.getProperty("ProxyAuthScheme");

            if (stringValue != null && stringValue.length() > 0)
                client.setProxyAuthScheme(stringValue);

            stringValue = configSource.getProperty("ProxySSLType");

            if (stringValue != null && stringValue.length() > 0)
            {
                // The "AUTO" setting is passed to the client as "AUTOMATIC". Every other value is
                // passed through unchanged.
                if (stringValue.equals("AUTO"))
                    client.setProxySSL("AUTOMATIC");
                else
                    client.setProxySSL(stringValue);
            }

            stringValue = configSource.getProperty("ProxyServer");

            if (stringValue != null && stringValue.length() > 0)
                client.setProxyServer(stringValue);

            stringValue = configSource.getProperty("ProxyUser");

            if (stringValue != null && stringValue.length() > 0)
                client.setProxyUser(stringValue);

            stringValue = configSource.getProperty("ProxyPassword");

            if (stringValue != null && stringValue.length() > 0)
                client.setProxyPassword(stringValue);

            stringValue = configSource.getProperty("ProxyPort");

            if (stringValue != null && stringValue.length() > 0)
            {
                try
                {
                    int intValue = StringUtil.parseInt(stringValue, 0);
                    client.setProxyPort(intValue);
                }
                catch (CodedException2 e)
                {
                    if (logger != null)
                        logger.log(0, Messages.CLOUD_STORAGE, e);
                }
            }

            // Timeout is configured in seconds and handed to the client in milliseconds, so a
            // value of 30 becomes 30000. A parse failure is logged and the client keeps its
            // default timeout.
            stringValue = configSource.getProperty("Timeout");

            if (stringValue != null && stringValue.length() > 0)
            {
                try
                {
                    int intValue = StringUtil.parseInt(stringValue, 0);
                    client.setTimeout(intValue * 1000); // in milliseconds
                }
                catch (CodedException2 e)
                {
                    if (logger != null)
                        logger.log(0, Messages.CLOUD_STORAGE, e);
                }
            }
        }

        private void configureCredentials()
        {
            client.setServiceProvider("AMAZON_S3");

            // The environment check is a case-insensitive contains, so any AWS_EXECUTION_ENV value
            // holding "AWS_Lambda" picks the key-based branch.
            String execEnv = ConnectionStringParser.readEnvironment("AWS_EXECUTION_ENV", null, logger);

            if (!StringUtil.isEmpty(execEnv) && StringUtil.contains2(execEnv, "AWS_Lambda", true))
            {
                client.config("UseEC2RoleCreds=false");
                // We're on AWS Lambda, so use the keys
                String accessKey = ConnectionStringParser.readEnvironment("AWS_ACCESS_KEY_ID", null, logger);
                String secretKey = ConnectionStringParser.readEnvironment("AWS_SECRET_ACCESS_KEY", null, logger);
                String sessionSecret = ConnectionStringParser.readEnvironment("AWS_SESSION_TOKEN", null, logger);

                client.setAccessKey(accessKey);
                client.setSecretKey(secretKey);
                client.config("SessionToken=" + sessionSecret);
            }
            else  // Assume we must use the EC2RoleProvider.
                client.config("UseEC2RoleCreds=true");
        }

        @Override
        public void onTransferEnd(int p1)
        {
        }

        @Override
        public void onError(int p1, String p2)
        {
            if (logger != null)
                logger.log(0, Messages.CLOUD_STORAGE, p2);
        }

        @Override
        public void onFragment(int p1, int p2, boolean[] p3)
        {
        }

        @Override
        public void onHeader(String p1, String p2)
        {
        }

        @Override
        public void onLog(int p1, String p2, String p3)
        {
            if (logger != null)
                logger.log(5, Messages.CLOUD_STORAGE, p2);
        }

        @Override
        public void onListItem(int p1, String p2, String p3, long p4, String p5, String p6, String p7)
        {
        }

        @Override
        public void onProgress(int p1, long p2, long p3, int p4)
        {
        }

        @Override
        public void onCertificate(byte[] p1, String p2, String p3, String p4, boolean[] p5)
        {
        }

        @Override
        public void onStatus(String s)
        {
            if (logger != null)
                logger.log(5, Messages.CLOUD_STORAGE, s);
        }

        @Override
        public void onTransferStart(int p1)
        {
        }

        @Override
        public void onTransfer(int p1, long p2, int p3, byte[] p4)
        {
        }
    }

    static class S3Url
    {
        public final static String[] s3Prefixes = {"s3://"};
        private final String bucket;
        private final String key;

        private S3Url(String bucket, String key)
        {
            this.bucket = bucket;
            this.key = key;
        }

        public static S3Url parse(String url) throws Exception
        {
            int startIndex = -1;
            String uppercase = StringUtil.toUpperCase(url);

            for (int i = 0; i < s3Prefixes.length; i++)
            {
                startIndex = uppercase.indexOf(StringUtil.toUpperCase(s3Prefixes[i]));

                if (startIndex != -1)
                {
                    startIndex += s3Prefixes[i].length();
                    break;
                }
            }

            // A URL that contains none of the prefixes is rejected with a CodedException2.
            if (startIndex == -1)
                throw new CodedException2( "S3Url", "Invalid S3 Url: " + url );

            url = url.substring(startIndex);
            int slash = url.indexOf('/');

            if (slash == -1)
                return new S3Url(url, ""); // we only have bucket
            else
                return new S3Url(url.substring(0, slash), url.substring(slash + 1));
        }

        public String getBucket(){return bucket;}
        public String getKey(){return key;}

        public static boolean startsWithAny(String path, String[] patterns)
        {
            for (int i = 0; i < patterns.length; i++)
            {
                String pathUpper = StringUtil.toUpperCase(path);
                String patternUpper = StringUtil.toUpperCase(patterns[i]);

                // the path has to hold more than the prefix alone
                if (pathUpper.startsWith(patternUpper) && pathUpper.length() > patternUpper.length())
                    return true;
            }

            return false;
        }
    }

    class ComponentHolder
    {
        public JobTask job ;
        public ValueConverter2 configuration ;
        public AbstractOpFactory opFactory ;
        public ResultReader resultReader ;
        public ItemProvider bulkInfoColumns ;
        public PartSplitter partSplitter ;
        public NameListProvider nameListProvider ;
        public ExecutorFactory transaction ;
        public QueryExecutor2 deleteKeyProvider ;

    }

    /**
     * Builds the catalog and schema pairs to list. A name whose matchType is not 1 is treated as
     * absent and replaced by a default. How the defaults are filled and expanded depends on
     * whether the driver supports multiple catalogs, multiple schemas, both or neither.
     */
    private NameList[] listDatabaseObjects(String catalog, String schema, boolean addView, boolean suppressNotFound) throws Exception
    {
        ParsedName catalogParsed = ParsedName.parse(
            catalog, "CatalogName", true);
        ParsedName schemaParsed = ParsedName.parse(
            schema, "SchemaName", true);

        if (catalogParsed.matchType == 1)
           catalog = catalogParsed.fullText;
        else
           catalog = null;

        if (schemaParsed.matchType == 1)
           schema = schemaParsed.fullText;
        else
           schema = null;

        boolean supportsMultipleCatalogs = getBooleanSetting(DriverProperty.SupportsMultipleCatalogs, false);
        boolean supportsMultipleSchemas = getBooleanSetting(DriverProperty.SupportsMultipleSchemas, false);

        // use the default catalog/schema if none is supplied
        if (null == catalog)
        {
            if (supportsMultipleCatalogs)
            {
                if (!StringUtil.isEmpty(getProperty(getPropertyName(DriverProperty.CatalogProperty))))
                {
                    catalog = getProperty(getPropertyName(DriverProperty.CatalogProperty));
                }
                else if (!StringUtil.isEmpty(getProperty("catalog")))
                {
                    catalog = getProperty("catalog");
                }
            }
            else
            {
                catalog = getDefaultCatalog();
            }
        }

        if (null == schema)
        {
            if (supportsMultipleSchemas)
            {
                if (!StringUtil.isEmpty(getProperty(getPropertyName(DriverProperty.SchemaProperty))))
                {
                    schema = getProperty(getPropertyName(DriverProperty.SchemaProperty));
                }
                else if (!StringUtil.isEmpty(getProperty("schema")))
                {
                    schema = getProperty("schema");
                }
            }
            else
            {
                schema = getDefaultSchema();
            }
        }

        MetaDataList resultList = new MetaDataList( ) ;
        try
        {
            if (supportsMultipleCatalogs && supportsMultipleSchemas)
            {
                NameList[] mdl = null;

                // Schemas are listed only when either name is still unknown. If a schema is known,
                // only the listed entries whose schema matches it, ignoring case, are kept.
                if (catalog == null || schema == null)
                {
                    mdl = listSchemas(catalog, suppressNotFound);
                }
                else
                {
                    mdl = new NameList[1];
                    mdl[0] = new NameList(catalog, schema, null);
                }

                if (null != mdl)
                {
                    for (NameList item : mdl)
                    {
                        if (null == schema || StringUtil.equalsIgnoreCase2(item.getSchema(), schema))
                        {
                            resultList.add(item);
                        }
                    }
                }
            }
            else if (supportsMultipleCatalogs && !supportsMultipleSchemas)
            {
                if (null == catalog)
                {
                    Catalog2[] catalogs = listCatalogs();

                    if (null != catalogs)
                    {
                        for (int i = 0; i < catalogs.length; i++)
                        {
                            resultList.add(new NameList(catalogs[i].getName(), schema, null));
                        }
                    }
                }
                else
                {
                    resultList.add(new NameList(catalog, schema, null));
                }
            }
            else if (!supportsMultipleCatalogs && supportsMultipleSchemas)
            {
                if (null == schema)
                {
                    NameList[] mdl = listSchemas((String)null, suppressNotFound);

                    if (null != mdl)
                    {
                        for (NameList item : mdl)
                        {
                            resultList.add(item);
                        }
                    }
                }
                else
                {
                    resultList.add(new NameList(catalog, schema, null));
                }
            }
            else
            {
                resultList.add(new NameList(catalog, schema, null));
            }

            // add the user defined views
            if (addView) {
                // User-defined views are added only when the metadata is not backed by a real
                // database and a local views path is set.
                if (!metaCache.isRealDb() && !StringUtil.isEmpty(getLocalViewsPath()))
                {
                    ViewAwareCatalog viewList = new ViewAwareCatalog(this, null);

                    // add any views held in memory first
                    if (getSessionObject("UserDefinedViewsStore") != null) {
                        Object mvs = getSessionObject("UserDefinedViewsStore");
                        viewList.addSource(new ViewListLoader(this, mvs));
                    }

                    viewList.addSource(LocalViews.getInstance(this, getLocalViewsPath()));

                    if (viewList.hasViews())
                    {
                        NameList[] viewListIndex = viewList.listColumns();

                        for (NameList viewItem : viewListIndex)
                        {
                            // a view must not overwrite an entry already in the list
                            if (resultList.indexOfEntry(viewItem.getCatalog(), viewItem.getSchema()) == -1)
                            {
                                resultList.add(viewItem);
                            }
                        }
                    }
                }
            }
            // The parsed name objects are attached only when the schema was left open. Names with
            // matchType 0 are left out of that list.
            if (null == schema)
            {
                List translated = new ArrayList( );

                if (catalogParsed.matchType != 0)
                {
                    translated.add(catalogParsed);
                }

                if (schemaParsed.matchType != 0)
                {
                    translated.add(schemaParsed);
                }

                if (translated.size() > 0)
                {
                    resultList.setParsedNames(translated);
                }
            }
        }
        catch (Exception e)
        {
            // A caught exception is rethrown only when it is fatal and suppressNotFound is set, or
            // when shouldRethrow says so. Otherwise whatever has been collected so far is
            // returned.
            if ((SqlExceptions.isFatal(e) && suppressNotFound) || shouldRethrow(this, e))
            {
                throw ErrorBuilder.wrap(e, ErrorCategory.METADATA);
            }
        }

        return resultList.buildIndex();
    }

    private MetadataCacheFactory getMetadataHolder()
    {
        if (metadataHolder == null)
            metadataHolder = new MetadataCacheFactory(this);
        return metadataHolder;
    }

    private MetadataConnection2 getMetadataRoot() throws Exception
    {
        return getMetadata(true);
    }

    /**
     * Passing cache=false flips bit 0x10 of the holder's full flags. The result is a different key
     * in getOrCreate from the cached lookup, so the two calls can return different connections.
     */
    private MetadataConnection2 getMetadata(boolean cache) throws Exception
    {
        MetadataCacheFactory holder = getMetadataHolder();
        long fullFlags = holder.fullFlags;

        // toggle flag 0x10 when no caching is wanted
        if (!cache)
            fullFlags ^= 0x10L;

        return holder.getOrCreate(fullFlags);
    }

    private MetadataConnection2 getDefaultMetadata() throws Exception
    {
        if (metadataHolder == null)
            metadataHolder = new MetadataCacheFactory(this);

        return metadataHolder.getOrCreate( metadataHolder.baseFlags );
    }

    private ColumnInfo2[] getVisibleColumns(String catalog, String schema, String table) throws Exception
    {
        ColumnList allCols = getColumnIndex(catalog, schema, table, true);
        ColumnList visCols = new ColumnList();

        for (ColumnInfo2 column : allCols.toArray())
        {
            if (column.isVisible())
                visCols.add(column);
        }

        return visCols.toArray();
    }

    private ForeignKeyInfo[] getColumnInfos(String catalog, String schema, String tableName, boolean filterOutSystemTables) throws Exception
    {
        ColumnInfo2[] columnIcons = null;

        try
        {
            FlagSet flags = new FlagSet();
            flags.includeColumns = true;
            flags.includeIndexes = false;
            flags.includeForeignKeys = true;
            flags.filterOutSystemTables = filterOutSystemTables;

            columnIcons = getColumns(catalog, schema, tableName, flags);
        }
        catch (Exception e)
        {
            // A caught error is rethrown only under the same rule used in listDatabaseObjects. If
            // it is suppressed, columnIcons stays null and an empty array is returned.
            if ( (SqlExceptions.isFatal(e) && filterOutSystemTables) || shouldRethrow(this, e))
                throw e;
        }

        // Only columns with a referenced table produce a foreign key entry. The tnames table is
        // shared across all the calls, so each conversion can see the table names gathered by the
        // earlier ones.
        if (columnIcons == null)
            return SchemaTypeUtils.emptyArray;

        ForeignKeyList ttl = null;
        Hashtable tnames = new Hashtable();

        for (int i = 0; i < columnIcons.length; i++)
        {
            ColumnInfo2 ci = columnIcons[i];
            if (!StringUtil.isEmpty(ci.getReferencedTable()))
            {
                if (null == ttl)
                    ttl = new ForeignKeyList();
                ForeignKeyInfo ei = ConnectionStringParser.toForeignKeyInfo(ci, tnames);
                ttl.add(ei);
            }
        }

        if (ttl == null)
            return SchemaTypeUtils.emptyArray;

        return ttl.toArray();
    }

    private static boolean anyFlagSet(CacheFlags flags)
    {
        return flags.catalogNames || flags.schemaNames || flags.tableNames || flags.viewNames || flags.synonymNames
            || flags.columnNames || flags.columnDataSource || flags.columnDataType || flags.columnDataType
            || flags.columnTypeName || flags.columnId;
    }

    private Factory getMetadataStore()
    {
        if (null == metadataStore)
            metadataStore = new Factory(this, null);

        return metadataStore;
    }

    /**
     * Never throws. A connection string that fails to parse yields default CacheOptions instead of
     * an error.
     */
    public CacheOptions getConnectionInfo()
    {
        CacheOptions connectionInfo;

        try
        {
            String connectionString = getConnectionString();
            connectionInfo = CacheOptions.parseOptions(connectionString, null, null);
        }
        catch (Exception e)
        {
            connectionInfo = new CacheOptions();
        }

        return connectionInfo;
    }


    /**
     * Returns the entry only when the stored table name matches tableName, ignoring case. Catalog
     * and schema are checked only when both the argument and the stored value are non-null. Only
     * the first record is examined.
     */
    private PropertyEntry findCatalogEntry(String catalog, String schema, String tableName, String tableType) throws Exception
    {
        if (tableName == null)
            return null;

        Factory store = getMetadataStore();
        PropertyEntry df = store.resolveFile(tableName + "." + tableType);

        if (df == null)
            return null;

        List records = store.getObjectInfo(df);

        if (records.size() > 0)
        {
            ResultRow props = (ResultRow)records.get(0);
            String catName = props.get("other:catalog");

            if (catalog != null && catName != null && !StringUtil.equalsIgnoreCase2(catalog, catName))
                return null;

            String schemaName = props.get("other:schema");

            if (schema != null && schemaName != null && !StringUtil.equalsIgnoreCase2(schema, schemaName))
                return null;

            String tableInfo = props.get("info:name");
            if (StringUtil.equalsIgnoreCase2(tableName, tableInfo))
                return df;
        }

        return null;
    }

    /**
     * The copy renumbers the columns by their position, starting at 0, and overwrites the other
     * descriptor settings with fixed values. A null input gives an empty index.
     */
    private static ColumnList copyColumns(ColumnList icons) throws CodedException2
    {
        ColumnInfo2 ci;
        List copy = new ArrayList();

        if (icons != null)
        {
            for (int i = 0; i < icons.size(); i++)
            {
                ci = (ColumnInfo2)icons.get(i);
                ColumnInfo2 nci = ColumnInfo2.copyOf(ci
                    , i
                    , ci.getCatalogName()
                    , ci.getSchemaName()
                    , ci.getTableName()
                    , ci.getColumnName()
                    , ci.getDataType()
                    , ci.getTypeName()
                    , ci.getColumnSize()
                    , 0
                    , ci.getDecimalDigits()
                    , ci.getNullability()
                    , ci.getDescription()
                    , false
                    , false
                    , false
                    , true
                    , false
                    , false
                    , false
                    , ci.getSourceType()
                    , null
                );
                copy.add(nci);
            }
        }

        return new ColumnList((ColumnInfo2[])copy.toArray(new ColumnInfo2[copy.size()]));
    }

    class ColumnInfoResolver extends QueryTransformer2 {

        private final Hashtable<String, ColumnList> resultsByName;
        private ColumnList collected = new ColumnList();

        public ColumnInfoResolver(Hashtable<String, ColumnList> resultsByName)
        {
            this.resultsByName = resultsByName;
        }

        /**
         * A column whose table qualifier resolves to a known table is taken from that table alone.
         * Otherwise the column is looked up in every table, and each table that has it adds a
         * match, so an unqualified name found in two tables is collected twice.
         */
        @Override
        protected NamedTypeBase rewriteExpression(NamedTypeBase expression)  throws Exception
        {
            if (expression instanceof NamedColumn)
            {
                NamedColumn columnExpr = (NamedColumn)expression;
                QueryNode2 qualifier = columnExpr.getTable();

                if (qualifier != null && qualifier.getDisplayName() != null)
                {
                    // The map keys are matched against the lowercased display name, so the map
                    // must be keyed by lowercase table names.
                    String tableName = qualifier.getDisplayName().toLowerCase();

                    if (resultsByName.containsKey(tableName))
                    {
                        ColumnList index = resultsByName.get(tableName);

                        int colIndex = index.indexOfColumn(columnExpr.getOwnerName(), columnExpr.getColumnName());

                        if (colIndex > -1)
                        {
                            collected.add(index.get(colIndex));
                            return expression;
                        }
                    }
                }

                // now search all keys since the qualifier didn't help narrow this down
                Enumeration tKeys = resultsByName.keys();

                while (tKeys.hasMoreElements())
                {
                    String tableName = tKeys.nextElement().toString();
                    ColumnList index = (ColumnList)resultsByName.get(tableName);
                    int colIndex = index.indexOfColumn(columnExpr.getOwnerName(), columnExpr.getColumnName());

                    if (colIndex > -1)
                    {
                        collected.add(index.get(colIndex));
                    }
                }
            }
            else if (expression instanceof ExistsCondition)
            {
                // An EXISTS condition is entered only through its child, and the expression itself
                // is returned unchanged.
                rewriteExpression(expression.getChild());
            }
            else
            {
                return super.rewriteExpression(expression);
            }

            return expression;
        }

        /**
         * Clears the collected columns before each walk. An exception during the walk is
         * swallowed, and the columns gathered before it are returned.
         */
        public ColumnList collect(NamedTypeBase expr)
        {
            try
            {
                collected = new ColumnList();
                rewriteExpression(expr);
            }
            catch (Exception e)
            {
            }
            return collected;
        }
    }

    /**
     * The key is always lowercased. A null value removes the key rather than storing it, because
     * Hashtable rejects null values.
     */
    private static void putOrRemoveLowercase(Hashtable attributes, String key, String val)
    {
        String lowerCaseKey = key.toLowerCase();

        if (val == null)
        {
            if (attributes.containsKey(lowerCaseKey))
                attributes.remove(lowerCaseKey);
        }
        else
            attributes.put(lowerCaseKey, val);
    }

    /**
     * The counter starts at 1 and is incremented before it is read, so the first id returned is
     * "2". Ids are unique within the process across threads.
     */
    static String nextId()
    {
        return idCounter.incrementAndGet() + "";
    }

    private static int indexOfIgnoreCase(String[] values, String value)
    {
        if (values != null)
        {
            for (int i = 0; i < values.length; i++)
            {
                if (StringUtil.equalsIgnoreCase2(values[i], value))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    private static boolean isFailureStatus(ParsedName parsedName)
    {
        return (parsedName.matchType == 4 ||
            parsedName.matchType == 2 ||
            parsedName.matchType == 3 ||
            parsedName.matchType == 5 ||
            parsedName.matchType == 6);
    }

    /**
     * ErrorLevel Fatal rethrows only fatal exceptions, All rethrows everything, and any other
     * level rethrows nothing. Every exception that is not rethrown is logged as suppressed.
     */
    public static boolean shouldRethrow(DataAccessModel cx, Exception exception)
    {
        boolean rethrow = false;
        ErrorLevel level = ConnectionStringParser.errorLevelOf(cx);

        switch (level)
        {
            case Fatal:
                rethrow = SqlExceptions.isFatal(exception);
                break;

            case All:
                rethrow = true;
                break;

            default:
                rethrow = false;
                break;
        }

        if (!rethrow)
        {
            cx.log(1, Messages.SUPPRESSED_ERROR, CodedException.messageOf(exception));
        }

        return rethrow;
    }


    // checks the connection properties against their validation rules and throws the first problem found
    public void validateProperties() throws CodedException2
    {
        // Validation runs only when the driver declares supported properties. The shared static
        // rules are applied first, then the rules map from the driver settings.
        List props = getSupportedProperties();

        if (null != props && 0 != props.size())
        {
            ValidationReport vReport = new ValidationReport(properties, props, getMetadataBuilder());

            vReport.validate(resultSetCache);
            vReport.validate((HashMap)getSetting(DriverProperty.ConnectionPropertyToValidationRulesMap, (Object)null));

            CodedException2 vEx = vReport.throwIfInvalid();

            if (null != vEx)
                throw vEx;
        }
    }

    private void warnIfDeprecated(String property, Object value)
    {
        if (value instanceof String)
        {
            // The warning is logged only for String values that differ, ignoring case, from the
            // entry at the mode offset of the setting's row. The entry at the level offset is used
            // as the explanation text.
            int deprecatedIndex = BuildInfo.indexOfSetting(property);

            if (deprecatedIndex >= 0)
            {
                if (!StringUtil.equalsIgnoreCase2(BuildInfo.settings[deprecatedIndex + BuildInfo.mode], (String)value))
                {
                    log(1, Messages.DEPRECATED_PROPERTY, "Warning: The " +
                        "property {0} has been deprecated, and will be removed in future " +
                        "versions of {1}. To make sure this connection keeps working, please " +
                        "unset this property. Explanation: {2}"
                        , property
                        , BuildInfo.dataSourceName
                        , BuildInfo.settings[deprecatedIndex + BuildInfo.level]
                    );
                }
            }
        }
    }
}
