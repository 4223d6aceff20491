/*
 * Answers SQL queries on metadata tables by rewriting them and running them on a metadata
 * connection. openSession validates and binds the statement, calls rewriteQuery and builds a
 * QueryStatement. executeQuery then builds a fresh handle at the root level and fetches rows from
 * the connection getMetadata picks. The dualMode flag ties these steps together: in dual mode
 * rewriteQuery replaces the statement through ColumnRewriter and normalizes it with RULE_NAMES,
 * and a query accepted by isSimpleColumnQuery moves the provider to plain mode. The nested
 * ConnectionAdapter wraps the connection base, forcing query passthrough off, keeping function
 * resolution local and registering the two functions defined below.
 */
package SelveVik;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DualTableMetadataProvider extends BaseStatement {
    
    /**
     * Rule names given to NormalizeOptions.fromRules by normalizeQuery. The dual-mode branch of
     * rewriteQuery is the caller shown here.
     */
    public static final String[] RULE_NAMES = {
      "ImplicitNaturalJoin",
      "TableExprWithQuery",
      "ConstantColumn",
      "Distinct",
      "SemiAntiJoinEXISTS",
      "CriteriaWithNot",
      "DistinctFrom",
      "Criteria",
      "MinimizeCriteria",
      "ResolveTableAlias",
      "FixUniqueAlias",
      "CriteriaInJoin",
      "OperationExpression",
      "AppendNestedQueryTableName",
      "FormulaAlias",
      "NestedJoin",
      "PredictTrue",
      "EquiInnerJoin",
      "StrExprOrderBy",
      "RemoveDistinctIfColumnUnique",
      "ConcatFlatten",
      "ReplaceAliasInGroupBy",
      "ReplaceAliasInOrderBy",
      "ReplaceAliasInHaving",
      "EmptyGroupBy",
      "WrapSubExpr",
      "DummyTable",
    };    
    
    /**
     * One connection per mode, each created on first use by getMetadata and then kept for the life
     * of the provider.
     */
    private ProviderConnection plainMetadata;
    private ProviderConnection dualMetadata;

    /**
     * Starts from the constructor argument; rewriteQuery sets it to false for a single-wildcard
     * query, and from then on the plain connection is used.
     */
    private boolean dualMode;
    
    /**
     * Created once by getAdapter. Every QueryStatement and metadata connection built here shares
     * it, so the metadata override set in createMetadata is seen by all of them.
     */
    private ConnectionAdapter adapter;

    /**
     * The statement as it was before the dual-mode rewrite replaced it.
     */
    private SqlStatement savedState;
    
    /**
     * Passing true starts in dual mode, which is also what the no-argument constructor does.
     */
    public DualTableMetadataProvider(boolean useDual) {
        this.dualMode = useDual;
    }
    
    public DualTableMetadataProvider() {
        this(true);
    }
    
    @Override
    public StatementHandle openSession() throws Exception {
       // The prepare flag is cleared in the finally block, so it is reset even when validation
       // or the rewrite throws.
       inPrepare=true;
       try {
            validateStatement();
            beforeBind();
           rewriteQuery();
           
           // The statement is bound with the value 1 here, where executeQuery passes the root
           // level. No bulk statement is returned, which matches supportsBulk returning false.
           prepared = new QueryStatement(getAdapter(), new NamedHandle(statement, 1));

           return null;
       } finally {
     	   inPrepare=false;
       }     
    }

    public boolean supportsBulk() {
        return false;
    }
    
    @Override
    public void normalizeQuery(SqlStatement stmt) throws Exception {
        // A fresh options object is built from the rule list on each call, and the given statement
        // is normalized against the connection.
        NormalizeOptions options = NormalizeOptions.fromRules(RULE_NAMES);
        SqlStatement.normalize(stmt, connection, options);
    }
    
    @Override
    public boolean rewriteQuery() throws Exception {
        if(dualMode) {
           this.savedState=statement;           
           // A single wildcard column with no filter, grouping or ordering needs no evaluation. It
           // is rewritten only, and the provider then leaves dual mode.
           if(statement.getSelect() instanceof SelectQuery && isSimpleColumnQuery((SelectQuery) statement.getSelect())) {
              // The simple branch skips init and normalizeQuery. Clearing dualMode means this
              // branch runs at most once per provider: later rewriteQuery calls take the plain
              // branch, and getMetadata switches to the plain connection.
              setQuery(ColumnRewriter.rewriteWithContext(statement, this));
              //There is only one column, and no other table source.
              dualMode=false;
           } else {
              setQuery(ColumnRewriter.rewriteWithContext(statement, this));
              // The root node is taken again from the new statement before normalize, so that
              // the rules act on the rewritten references.
              init();
              normalizeQuery(statement);
           }
           // The dual branch returns true whichever path it took.
           return true;
        } else {
            boolean changed = false;
            // Example: a source with multiple catalogs but not multiple schemas gets SchemaName
            // excluded, and the reverse excludes CatalogName. When both or neither are supported,
            // fields stays null and no filter runs.
            if (connection.getBooleanProperty(DriverProperty.SupportsOnlyCatalogOrSchema, false)) {//hide the level the source does not support
                boolean catalog = connection.getBooleanProperty(DriverProperty.SupportsMultipleCatalogs, false);
                boolean schema = connection.getBooleanProperty(DriverProperty.SupportsMultipleSchemas, false);
                String[] fields=null;
                if (catalog && !schema) {
                    fields = new String[]{"SchemaName"};
                } else if (!catalog && schema) {
                    fields = new String[]{"CatalogName"};
                }
                if (fields != null && fields.length > 0) {
                    changed = new ExcludingFilter(fields).rewrite(statement);
                }
            }
            // The non-short-circuit | makes super.rewriteQuery run even when the filter already
            // changed the statement.
            return changed | super.rewriteQuery();
        }
    }
    
    
    @Override
    public void validateStatement() throws Exception {
        super.validateStatement();
        // Any table of the query decides whether the
        // connection properties table is reported.
        CloneableList rowSet = SqlTypes.collectStatements(statement.getBody());
        
        boolean sys_conn = false;
        
        // The flag stays set once any collected table matches.
        for(TableSource t : (CloneableList<TableSource>)rowSet) {
          sys_conn = sys_conn || StringUtil.equalsIgnoreCase("sys_connection_properties", t.getName())
                  || StringUtil.equalsIgnoreCase("sys_connection_props", t.getName());
        }
        
        if(
          this.cacheEnabled && sys_conn
          ) {       
                // The permission is checked only when checks are enabled, as the other
                // statements do.
                checkPermission(256,
                        "SELECT SYS_CONNECTIONPROPS"
                );          
        }
    }
    
    public int getQueryKind() {
      // Only a SelectQuery body is classified here; any other body uses the root level.
      if(!(this.statement.getBody() instanceof SelectQuery)) {
        return getRootLevel();
      }
      
      // Table names are compared without regard to case. sys_sqlinfo, sys_information and
      // sys_connection_hierarchy give 0; either connection-properties name gives 1; sys_options
      // gives 4; any other table gives 6.
      int rt=0;
        
      if(StringUtil.equalsIgnoreCase("sys_sqlinfo", this.statement.getSelect().getTableName())||
         StringUtil.equalsIgnoreCase("sys_information", this.statement.getSelect().getTableName())||
         StringUtil.equalsIgnoreCase("sys_connection_hierarchy", this.statement.getSelect().getTableName())
          ) 
      {
        rt=0;
      } else if(StringUtil.equalsIgnoreCase("sys_connection_properties", this.statement.getSelect().getTableName())||
                StringUtil.equalsIgnoreCase("sys_connection_props", this.statement.getSelect().getTableName())) 
      {
          rt=1;
      } else if(StringUtil.equalsIgnoreCase(
                "sys_options", this.statement.getSelect().getTableName())) 
      {
          rt=4;
      } else {
          rt=6;
      }
      
      return rt;         
    }
    
    /**
     * Columns are fetched even when table is empty, but only a non-empty table name produces an
     * entry. The map key is the lower-cased name, so "Orders" is stored as "orders".
     */
    protected Hashtable<String, ColumnList> getTables(String catalog, String schema,
            String table, ArrayList<Argument> args) throws Exception {

        ColumnDescriptor[] columns = getMetadata().getColumns(catalog, schema, table, null);
        Hashtable<String, ColumnList> tables = new Hashtable<String, ColumnList>();

        if (!StringUtil.isEmpty(table)) tables.put(table.toLowerCase(), new ColumnList(columns));

        return tables;
    }
    
    @Override
    public ResultRowCursor executeQuery() throws Exception {  
       // A fresh handle is built on each execute, so every call uses the current root level.
       NamedHandle _FROM_ = new NamedHandle(statement, rootLevel, null, null);
               
       // This replaces the QueryStatement built in openSession.
       prepared = new QueryStatement(getAdapter(), _FROM_);
       
       // Rows come from the connection for the mode in force now. After a rewrite that left dual
       // mode, this fetch uses the plain connection.
       return getMetadata().fetchRows(prepared, params, getFlags());
    }
    
    private ProviderConnection getMetadata() {
        // Each mode's connection is created on first use and then reused.
        if (dualMode) {
            if (dualMetadata == null) dualMetadata = createMetadata(true);
            return dualMetadata;
        }
        // Example: the first call in dual mode creates the dual store. After rewriteQuery clears
        // dualMode, the next call creates the plain connection, and createMetadata points the
        // adapter's override at it.
        if (plainMetadata == null) plainMetadata = createMetadata(false);
        return plainMetadata;
    }

    private ProviderConnection createMetadata(boolean dual) {
        ConnectionAdapter adapter = getAdapter();
        ProviderConnection con;
        if (dual) {
            // In dual mode a DelegatingStore wraps an ExecModel over the metadata
            // connection. Any failure from the first rollback is ignored.
            ExecModel dd = new ExecModel(adapter, 
                    new MetadataConnection(this.connection));
            con = new DelegatingStore(adapter, dd);
            try {
                con.rollback();
            } catch (Exception ignore) {
            }
        } else {
            con = new MetadataConnection(this.connection);
        }
        // The new connection also becomes the adapter's metadata connection, so
        // getMetadataConnection returns it from then on.
        adapter.setMetadataOverride(con);
        return con;
    }
    
    private ConnectionAdapter getAdapter() {
        // The adapter is built from connBase on first use; later calls return the same instance.
        if(adapter == null) adapter = new ConnectionAdapter(connBase);
        return adapter;
    }
    
    /**
     * True only for exactly one wildcard column, a FROM whose root is itself, and no
     * WHERE, DISTINCT, HAVING, GROUP BY or ORDER BY. Null or empty GROUP BY and ORDER BY lists
     * count as absent.
     */
    private static boolean isSimpleColumnQuery(SelectQuery select) {
        if (select.getWhere() == null && !select.isDistinct()
                && (select.getGroupBy() == null || select.getGroupBy().size() == 0)
                && (select.getOrderBy() == null || select.getOrderBy().size() == 0)
                && select.getFrom() != null && select.getFrom().getRoot() == select.getFrom()
                && select.getHaving() == null && select.getColumns().size() == 1
                && select.getColumns().get(0) instanceof NotNullCriteria) {
            return true;
        }
        return false;
    }
    
    
    /**
     * Connection context that forwards almost every call to the wrapped connection. It overrides
     * pass-through, function resolution and, once set, the metadata connection.
     */
    class ConnectionAdapter implements ProviderContext {

        private CacheConnectionBase connection;
        /**
         * Shares the connection's function tables and also holds the two functions added in the
         * constructor. buildPlan hands it out, scoped to a node when one is given.
         */
        private ConnectionFunctionRegistry functions;
        
        /**
         * Set by createMetadata through setMetadataOverride. While null, metadata requests go to
         * the wrapped connection.
         */
        private ProviderConnection metadataOverride;
        /**
         * Created on the first getHost call and reused afterwards.
         */
        private EvalContext evalContext;
        private String queryId="Q-Id";

        public ConnectionAdapter(CacheConnectionBase con) {
            this.connection = con;
            // The registry shares the connection's function tables. The two extra functions are
            // registered after init. A failure while adding them is ignored, and the functions
            // are then simply not available.
            this.functions = new ConnectionFunctionRegistry(this, (ConnectionFunctionRegistry) connection.getResultReader(null));
            functions.init();
            try {
               functions.addExtraFunction(new DataTypeFunction());
               functions.addExtraFunction(new ScaleFunction());
            } catch (Exception ignore) {
            }
        }
        
        @Override
        public ProviderConnection getMetadataConnection() {
            if (this.metadataOverride != null) return this.metadataOverride;
            return this.connection.getMetadataConnection();
        }

        @Override
        public ProviderConnection getConnection() {
            return this.connection.getConnection();
        }

        @Override
        public ConnectionLogger getConnectionLogger() {
            return connection.getConnectionLogger();
        }

        @Override
        public SessionOptions getSessionOptions(boolean readOnly) throws Exception{
            return connection.getSessionOptions(readOnly);
        }

        @Override
        public String getCatalog() {
            return connection.getCatalog();
        }
        
        @Override
        public String getSchema() {
            return connection.getSchema();
        }
        
        @Override
        public String[] listSettingNames() {
            return connection.listSettingNames();
        }

        @Override
        public String getProperty(String prop) {
            // QueryPassthrough is matched in any case and always reads "false"; every other name
            // is read from the wrapped connection.
            if (StringUtil.equalsIgnoreCase("QueryPassthrough", prop)) {
                return "false";
            }
            return connection.getProperty(prop);
        }

        @Override
        public String resolveName(String name) {
            // Through getProperty, so QueryPassthrough reads "false" here too.
            return getProperty(name);
        }
        
        @Override
        public boolean getBooleanSetting(String name, boolean defaultValue){
            // Reads through getProperty, so QueryPassthrough parses as false. A value that
            // parseBooleanStrict rejects with a CodedException2 yields the default.
            try {
                return StringUtil.parseBooleanStrict(getProperty(name), defaultValue);
            } catch (CodedException2 ignore) {}
            return defaultValue;
        }
        
        @Override
        public int getIntSetting(String name, int defaultValue){
            // This reads the connection directly and not through getProperty, so the
            // QueryPassthrough override does not apply to integer settings.
            return connection.getIntSetting(name, defaultValue);
        }
        
        @Override
        public Object getPropertyValue(DriverProperty name) {
            // These four lookups all go through getCapability, so each of them sees the
            // SourceResolvesFunctions override.
            return getCapability(name);
        }

        @Override
        public Object getProperty(DriverProperty name) {
            return getCapability(name);
        }

        @Override
        public Object resolve(DriverProperty name) {
            return getCapability(name);
        }

        @Override
        public Object getConnectionProperty(DriverProperty name) {
            return getCapability(name);
        }
        
        @Override
        public String getStringProperty(DriverProperty name, 
                String defaultValue)
        {
            // A String is returned as is and a String[] is joined with commas. Any other type, or
            // null, gives the default.
            Object obj = getCapability(name);
            if (obj instanceof String) return (String) obj;
            if (obj instanceof String[]) return StringUtil.join(",", (String[]) obj, true);
            return defaultValue;
        }
        
        @Override
        public String[] getStringArrayProperty(DriverProperty name,
                String[] defaultValue)
        {
            Object obj = getCapability(name);
            if (obj instanceof String[]) return (String[]) obj;
            return defaultValue;
        }
        
        @Override
        public boolean getBoolean(DriverProperty name, boolean defaultValue) { return getBooleanProperty(name, defaultValue); }

        @Override
        public boolean getBooleanProperty(DriverProperty name,
                boolean defaultValue)
        {
            // Only a Boolean object counts. A capability held as text, such as the "Disable"
            // returned for SourceResolvesFunctions, yields the default.
            Object obj = getCapability(name);
            if (obj instanceof Boolean) return (Boolean) obj;
            return defaultValue;
        }
        
        @Override
        public int getIntProperty(DriverProperty name, 
                int defaultValue)
        {
            Object obj = getCapability(name);
            // Only an Integer object counts; any other type, or null, yields the default.
            if (obj instanceof Integer) return (Integer) obj;
            return defaultValue;
        }
        
        @Override
        public String getUserName() {
            return connection.getUserName();
        }
        
        @Override
        public Result getQueryState() {
            // No query state is kept here, so callers always get null.
            return null;
        }

        @Override
        public DatabaseValueConverter getStringConverter() {
            return this.connection.getStringConverter();
        }
        
        @Override
        public DatabaseValueConverter getDateConverter() {
            return this.connection.getDateConverter();
        }
        
        @Override
        public DatabaseValueConverter getNumberConverter() {
            return this.connection.getNumberConverter();
        }
        
        @Override
        public Table[] findTables(String tableCat, String tableSchem, String tableName) throws Exception {
            return this.connection.findTables(tableCat, tableSchem, tableName);
        }
        
        @Override
        public Table[] findViews(String tableCat, String tableSchem, String tableName) throws Exception {
            return this.connection.findViews(tableCat, tableSchem, tableName);
        }
        
        @Override
        public ColumnDescriptor[] findColumns(String tableCat, String tableSchem, String tableName) throws Exception {
            return this.connection.findColumns(tableCat, tableSchem, tableName);
        }
        
        public Object getCapability(DriverProperty cap) {
          
          if(cap == DriverProperty.SourceResolvesFunctions) {
            // functions are resolved here, not by the source
            return "Disable";
          }          
          return this.connection.getPropertyValue(cap);
        }        
        
        @Override
        public EvalContext getHost() {
            // The SqlContext is built once and cached. The capability is set on the context too,
            // because the context reads the connection class itself rather than this adapter.
            if (this.evalContext != null) {
                return this.evalContext;
            }
            
            // The context needs the connection class itself; the capability is set on it here.
            SqlContext ctx = new SqlContext(this.connection, null, null);
            ctx.setProperty(DriverProperty.SourceResolvesFunctions, "Disable");
            this.evalContext = ctx;
            return this.evalContext;
        }        
        
        @Override
        public NormalizeOptions getTransport() {
          // A new options object is built from DEFAULT_RULES on each call; RULE_NAMES is not used
          // here.
          return NormalizeOptions.fromRules(NormalizeOptions.DEFAULT_RULES);
        }
        
        
      @Override
      public void register(Routine p) {
        this.connection.register(p);
      }
        
        @Override
        public ResultReader buildPlan(ResultNode q) {
            // A null node gets the shared registry itself; any other node gets a copy scoped to
            // it.
            if (q == null) {
                return functions;
            }
            return functions.copyWithScope(q);
        }        
        
      @Override
      public QueryVisitor2 createQueryEvaluator() throws Exception {
          return this.connection.createQueryEvaluator();
      }        
        
      @Override
      public CacheManager getMessageCache() {
          return this.connection.getMessageCache();
      }
        
        @Override
        public DateFormatSpec getDateFormats() {
          return this.connection.getDateFormats();
      }       
        
      @Override
      public Object getHandler(Class c) {
          return this.connection.getHandler(c);
      }        

      @Override
      public String getRedactedConnectionString() {
          return this.connection.getRedactedConnectionString();
      }
        
      @Override
      public void log(int code, 
                        TextAppender trace, 
                        String tag,
                        Object... args)
      {
          this.connection.log(code, trace, tag, args);
      }             
        
      @Override
      public Hashtable<String, ColumnList> getColumnIndexes(ResultNode container) throws Exception {
        return this.connection.getColumnIndexes(container);
      }

      @Override
      public CachedConnectionSettings getSocketFactory() {
          return this.connection.getConnectionSettings();
      }        
        
      @Override
      public int getPort() {
          return this.connection.getPort();
      }
      
      @Override
      public DatabaseMetaDataImpl getProxy() {
          return this.connection.getProxy();
      }        
        
      @Override
      public BulkRowsManager getDataProvider() {
          return this.connection.getDataProvider();
      }
      
      /**
       * Called by createMetadata each time it builds a connection, so the override always points
       * at the most recently created one.
       */
      void setMetadataOverride(ProviderConnection metadata) {
          this.metadataOverride = metadata;
      }
    }
    
    
    /**
     * Maps a java.sql.Types code to a lower-case type name. The constructor registers it in the
     * adapter's function registry under _EF_DATA_TYPE_.
     */
    public class DataTypeFunction extends SqlFunction {
        
        public DataTypeFunction() {
            super("_EF_DATA_TYPE_", Types.VARCHAR, 1, 1);
        }
 
        @Override
        public Object invoke(FunctionCallContext ctx, Object[] params) 
            throws Exception 
        {
            checkArgCount(params);
            
            if (isNullValue(params[0])) return "varchar";
            // A null argument and any unmatched code both give "varchar". Example: Types.INTEGER
            // gives "int", Types.DOUBLE gives "real", and Types.CLOB falls through to "varchar".
            int type = calendar.toInt(params[0], Types.VARCHAR);
            if (type == Types.VARCHAR) return "varchar";
            if (type == Types.INTEGER) return "int";
            if (type == Types.BIGINT) return "bigint";
            if (type == Types.SMALLINT) return "smallint";
            if (type == Types.TINYINT) return "tinyint";
            if (type == Types.DECIMAL) return "decimal";
            if (type == Types.DOUBLE) return "real";
            if (type == Types.FLOAT) return "float";
            if (type == Types.BOOLEAN) return "bool";
            if (type == Types.DATE) return "date";
            if (type == Types.TIME) return "time";
            if (type == Types.TIMESTAMP) return "datetime";
            if (type == 66647) return "uuid";
            if (type == Types.BINARY) return "binary";
            return "varchar";
        }
    }
    
    /**
     * Returns the default scale that SchemaTypeUtils gives for a java.sql.Types code, under the
     * name _EF_GET_SCALE_.
     */
    public class ScaleFunction extends SqlFunction {
        
        public ScaleFunction() {
            super("_EF_GET_SCALE_", Types.INTEGER, 1, 1);
        }
        
        @Override
        public Object invoke(FunctionCallContext ctx, Object[] params) 
            throws Exception 
        {
            checkArgCount(params);
            
            // A null argument gives scale 0 without a lookup. Otherwise the code is converted with
            // 0 passed as the fallback to toInt.
            if (isNullValue(params[0])) return 0;
            int type = calendar.toInt(params[0], 0);
            return SchemaTypeUtils.defaultScale(type);
        }

    }
    
}
