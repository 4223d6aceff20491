package SelveVik;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * A base class for all supported SQL dialects. The classes that derive from this class are responsible for generating the different
 * forms of SQL syntax and rendering them based on the supported JDBC target.
 *
 */
public abstract class SqlValue
{
   /** List of JDBC driver classes for which we need special behavior. */
   private static final Hashtable<String, SqlValue> registry         = new Hashtable<String, SqlValue>();
   /**
    * These shared instances act as prototypes; createForName calls createDialect on them instead
    * of returning them.
    */
   static final DerbyDialect           derby            = new DerbyDialect();
   static final CloudSqlDriver         cloudSql         = new CloudSqlDriver();

   static final SqlServerDialect       sqlServer        = new SqlServerDialect();
   static final SqliteJdbcDialect          sqlite           = new SqliteJdbcDialect();
   static final MySqlDialect           mysql            = new MySqlDialect();
   static final MySqlDriverInfo        mysqlInfo        = new MySqlDriverInfo();
   static final OracleJdbcDialect          oracle           = new OracleJdbcDialect();

   /**
    * Both of these use the same driver name as oracle.
    */
   static final OracleJdbcDialect          oracleWithDriver = new OracleJdbcDialect("oracle.jdbc.OracleDriver");
   static final OracleJdbcDialect          oracleOther      = new OracleJdbcDialect("oracle.jdbc.OracleDriver");
   static final OracleDriverProvider   oracleDriverProvider = new OracleDriverProvider();
   static final OdbcDialect            odbc             = new OdbcDialect();
   static final PostgresDialect        postgres         = new PostgresDialect();
   static final Db2Dialect             db2              = new Db2Dialect();
   static final MariaDbDriver          mariaDb          = new MariaDbDriver();
   static final MariaDbDriverInfo      mariaDbInfo      = new MariaDbDriverInfo();
   static final OracleOciDialect       oracleOci        = new OracleOciDialect();
   static final SingleStoreUpsertDialect singleStore        = new SingleStoreUpsertDialect();

   /**
    * Flag to indicate whether this object has been initialized.
    */
   private boolean                     ready                = false;

   /**
    * Cached copy of DatabaseInfo instance
    */
   private DatabaseInfo                 dialectKind;

   /**
    * Current driver name associated with the current connection string.
    */
   private String                      driverName;

   // Driver name that takes precedence over the resolved one
   private String                      overrideDriverName;

   /**
    * Never null: setAliases ignores null, so aliases.length is always safe to read.
    */
   private String[]                    aliases = new String[0];

   private boolean                     nullOnInvalidValue;

   /**
    * Static initializer.
    */
   static
   {
      // Keys are upper-cased so that the lookup in createForName, which also upper-cases, ignores
      // case.
      registry.put("org.apache.derby.jdbc.EmbeddedDriver".toUpperCase(), derby);
      registry.put("org.apache.derby.jdbc.ClientDriver".toUpperCase(), derby);
      registry.put("com.google.cloud.sql.Driver".toUpperCase(), cloudSql);

      registry.put("com.amazon.redshift.jdbc.Driver".toUpperCase(), new RedshiftDriverInfo());
      registry.put("net.sourceforge.jtds.jdbc.Driver".toUpperCase(), new JtdsDriverInfo());
      // Besides full driver class names, the short name "redshift" is also accepted as a key.
      registry.put("redshift".toUpperCase(), new RedshiftDriverInfo());
      registry.put("cdata.jdbc.redshift.RedshiftDriver".toUpperCase(), new CDataRedshiftDriverInfo());

      registry.put("com.microsoft.sqlserver.jdbc.SQLServerDriver".toUpperCase(), sqlServer);
      registry.put("org.sqlite.JDBC".toUpperCase(), sqlite);
      registry.put("com.mysql.jdbc.Driver".toUpperCase(), mysql);
      registry.put("cdata.jdbc.mysql.MySQLDriver".toUpperCase(), mysqlInfo);

      // The same key is put three times; only the last entry, oracleOther, remains in the map.
      registry.put("oracle.jdbc.OracleDriver".toUpperCase(), oracle);
      registry.put("oracle.jdbc.OracleDriver".toUpperCase(), oracleWithDriver);
      registry.put("oracle.jdbc.OracleDriver".toUpperCase(), oracleOther);
      registry.put("oracle.jdbc.driver.OracleDriver".toUpperCase(), oracleDriverProvider);

      registry.put("sun.jdbc.odbc.JdbcOdbcDriver".toUpperCase(), odbc);
      registry.put("org.postgresql.Driver".toUpperCase(), postgres);
      registry.put("com.ibm.db2.jcc.DB2Driver".toUpperCase(), db2);
      registry.put("org.mariadb.jdbc.Driver".toUpperCase(), mariaDb);

      registry.put("cdata.jdbc.postgresql.PostgreSQLDriver".toUpperCase(), new PostgreSqlDriverInfo());
      registry.put("cdata.jdbc.mariadb.MariaDBDriver".toUpperCase(), mariaDbInfo);
      registry.put("cdata.jdbc.db2.DB2Driver".toUpperCase(), new Db2DriverInfo());
      // Registers new instances rather than the shared singleStore and oracleOci fields, so those
      // fields are not what the registry returns.
      registry.put("cdata.jdbc.singlestore.SingleStoreDriver".toUpperCase(), new SingleStoreUpsertDialect());
      registry.put("cdata.jdbc.oracleoci.OracleOciDriver".toUpperCase(), new OracleOciDialect());

      registry.put("cdata.jdbc.databricks.DatabricksDriver".toUpperCase(), new DatabricksDialect());
      registry.put("cdata.jdbc.googlebigquery.GoogleBigQueryDriver".toUpperCase(), new GoogleBigQueryDialect());
      registry.put("cdata.jdbc.snowflake.SnowflakeDriver".toUpperCase(), new SnowflakeDialect());
      registry.put("cdata.jdbc.sql.SQLDriver".toUpperCase(), new SqlDriverAdapter());
      registry.put("cdata.jdbc.alloydb.AlloyDBDriver".toUpperCase(), new AlloyDbDriver());

   }

   /**
    * Connect to the database.
    *
    * @param url
    *           The URL of the database to connect to.
    * @param classLoader
    *           The class loader to use on the dynamic classpath. (Optional parameter)
    * @param properties
    *           A list of arbitrary tag/value pairs as connection arguments.
    */
   public Connection connect(String url, ClassLoader classLoader, Properties properties) throws SQLException
   {

      // Checked before any driver is loaded, so an empty URL fails without touching the classpath.
      if (url == null || url.length() <= 0)
      {
         throw new SqlAnywhereException(RemotingMessages.format("[{0}]: The connection string cannot be empty", resolveDriverClassName()));

      }

      Driver driver = null;


      try
      {
         Object objDrv = null;

         if (classLoader == null)
         {
            // Without a class loader the class is resolved with Class.forName from this class's
            // loader.
            objDrv = Class.forName(resolveDriverClassName()).newInstance();

            if (objDrv != null && objDrv instanceof Driver)
               driver = (Driver) objDrv;
         }
         else
            driver = (Driver) classLoader.loadClass(resolveDriverClassName()).newInstance();
      }catch(Exception ex){
         // Every load or instantiation failure, including a ClassCastException from the loader
         // branch, is reported as one driver error.
         throw new SqlAnywhereException(RemotingMessages.format("Unable to load the appropriate driver [{0}]. Details: {1}", resolveDriverClassName(), ex.getMessage()));
      }

      try
      {
         // driver stays null when the loaded class is not a java.sql.Driver and no class loader
         // was given.
         if(driver == null){
            throw new SqlAnywhereException(RemotingMessages.format("Unable to load the appropriate driver [{0}]. Details: {1}", resolveDriverClassName(), "The driver class could not found."));
         }

         // The property is handed to the driver and removed from the connection properties.
         if (properties.containsKey("TokenStoreFactory"))
         {
            try
            {
               // The value reaches the driver through reflection before connect(), so the driver
               // can use it during connect.
               setDriverProperty(driver, "TokenStoreFactory", properties.get("TokenStoreFactory"));

            }
            catch (Throwable e)
            {
               throw new SQLException(e);
            }
            finally
            {
               // Removed in every case, even on failure, so the property is never passed on to the
               // driver as a connection property.
               properties.remove("TokenStoreFactory");
            }
         }

         Connection conn = driver.connect(url, properties);

         return conn;
      }
      catch (SQLException jdbce)
      {
         // The URL is replaced by a placeholder in the message, so the connection string (which
         // may hold credentials) does not show up in errors.
         if (null != jdbce.getMessage() && jdbce.getMessage().contains(url))
         {
            throw new SQLException(jdbce.getMessage().replace(url, "{Your Connection String}"), jdbce.getSQLState(), jdbce.getErrorCode(), jdbce.getCause());
         }

         throw jdbce;
      }
   }

   /**
    * resolve the driver property
    * @return the override driver name if set, otherwise the driver name
    */
   public String resolveDriverClassName()
   {
      // The driver name is resolved lazily and cached; an empty value counts as unset and is
      // resolved again.
      if (null == driverName || driverName.length() <= 0)
      {
         driverName = getDriverClassName();
      }

      if (aliases.length > 0)
      {
         // Aliases are currently not applied.
      }

      // An override wins over both the set and the resolved driver name.
      if (null != overrideDriverName)
         return overrideDriverName;

      return driverName;
   }
   
   public void setDriverName(String driver_name)
   {
      driverName = driver_name;
   }

   public void setOverrideDriverName(String driver_name)
   {
      overrideDriverName = driver_name;
   }

   /**
    * Get DriverClassName
    * @return return classname
    */
   public abstract String getDriverClassName();

   public void setAliases(String[] aliases)
   {
      if (null != aliases)
         this.aliases = aliases;
   }

   public String getQuoteFormat()
   {
      return "\"%s\"";
   }

   /**
    * Tactical method to convert a value to something that can be used by the JDBC connector.
    *
    * @param value
    *           The value to convert.
    * @return The converted value that JDBC can understand.
    */
   public Object convertValue(Object value, int type) throws SQLException
   {
      return value;
   }

   /**
    *  Map the supplied JDBC type codes into the appropriate
    *  values for this backend database.
    *
    * @param jdbcType
    * @return The SQLtype value to be used in a the SQL statement.
    */
   public int mapSqlType(int jdbcType)
   {
      return jdbcType;
   }

   /**
    * Exposes the type mapping that the dialect implements.
    *
    * @return The SQL visitor of the dialect, or null.
    */
   public SqlNodeVisitor getTypeMapping()
   {
      return null;
   }

   /**
    * Get a value indicating whether this dialect supports LIMIT/OFFSET syntax.
    *
    * @return True if the backend syntax supports some form of offset syntax, false otherwise.
    */
   public abstract boolean supportsLimitOffset();

   /**
    * Get a value indicating whether this dialect supports sequences.
    *
    * @return True if the backend syntax supports sequences, false otherwise.
    */
   public abstract boolean supportsSequences();

   /**
    * Get a value indicating whether this dialect supports Database/Catalog context.
    *
    * @return True if the backend syntax supports DB/Catalog context, false otherwise.
    */
   public abstract boolean supportsCatalogs();

   /**
    * Get a value indicating whether this dialect supports Batch processing.
    *
    * @return True if the dialect supports bulk inserts/updates/deletes. False if the dialect cannot perform bulk processing.
    */
   public boolean supportsBatch()
   {
      return true;
   }

   /**
    * Get a value indicating whether this dialect takes LOB parameter values as streams.
    *
    * @return True if LOB values can be bound with setBinaryStream/setCharacterStream.
    */
   public boolean supportsLob()
   {
      return true;
   }

   /**
    * Get a value indicating whether this dialect supports Retrieving Generated Keys.
    *
    * @return True if the dialect supports generated keys. False if the dialect does not support generated keys.
    */
   public boolean supportsGeneratedKeys()
   {
      return false;
   }

   /**
    * Get a value indicating whether this dialect supports UPSERT.
    */
   public boolean supportsUpsert()
   {
      return false;
   }
   
   /**
    * Get a DatabaseInfo object containing all the required dialect options for this dialect. The DatabaseInfo object is cached so it does
    * not have to be recreated with each query.
    *
    * @return A cached copy of the required dialect options for this dialect.
    */
   public DatabaseInfo getDialectKind()
   {
      // The options are built once from the overridable getters and cached; changing those getters
      // later has no effect unless setDialectKind replaces the cache.
      if (dialectKind == null)
         dialectKind = new DatabaseInfo(getQuoteFormat(), getParameterMarker(), supportsLimitOffset(), supportsSequences(), supportsCatalogs(),
                                                 supportsGeneratedKeys(), supportsUpsert(), false);

      return dialectKind;
   }

   /**
    * Set a DatabaseInfo object containing all the required dialect options for this dialect.
    *
    */
   public void setDialectKind(DatabaseInfo kind)
   {
      this.dialectKind = kind;
   }

   /**
    * Get the name used to reference a parameter marker in a prepared statement or command.
    *
    * @return A string representing the syntax used by the dialect for parameter markers.
    */
   public String getParameterMarker()
   {
      return "?";
   }

   /**
    * Whether a value out of the target's range is sent as null instead of failing.
    */
   public boolean nullOnInvalidValue()
   {
      return this.nullOnInvalidValue;
   }

   public void setNullOnInvalidValue(boolean value)
   {
      this.nullOnInvalidValue = value;
   }

   /**
    * Returns a value indicating whether this dialect is ready.
    */
   public boolean isReady()
   {
      return this.ready;
   }

   public abstract SqlValue createDialect();

   public static SqlValue createForName(String name) throws SQLException
   {

      // This name is special-cased and loads a factory class by reflection, bypassing the
      // registry.
      if (!StringUtil.isEmpty(name) && StringUtil.equalsIgnoreCase(name, "cdata.android.sqlite"))
      {

         try
         {
            Class<?> clz = Class.forName("core.SqlAndroidFactory");
            return (SqlValue) clz.newInstance();
         }
         catch (Exception e)
         {
            throw new SqlAnywhereException(e.getMessage());
         }
      }

      // A null name throws NullPointerException here, since only the special case above checks for
      // empty.
      SqlValue dialect = registry.get(name.toUpperCase());
      SqlValue value;

      if (dialect != null)
      {

         value = dialect.createDialect();

      }
      else if (name.startsWith("cdata.jdbc."))
      {

         // Unregistered names under "cdata.jdbc." get SqliteDialect; any other name becomes a
         // QuotedLiteral.
         value = new SqliteDialect(name);

      }
      else
      {

         value = new QuotedLiteral(name);

      }

      return value;

   }

   /**
    * Renders the query object as a SQL string.
    *
    * @param qo
    *           The query object to render.
    * @return A string containing the rendered SQL statement.
    */
   public String renderSql(SqlStatement qo) throws Exception
   {
      DatabaseDriver dialect ;
      // Without a type mapping the SQL is rendered with the Sqlite dialect.
      if (getTypeMapping() == null)
      {
         dialect = DatabaseDriver.createByName("Sqlite");
      }
      else
      {
         dialect = DatabaseDriver.create(getTypeMapping());
      }

      dialect.setOptions(getDialectKind());

      return dialect.render(qo.getTree());
   }


   /**
    * Quotes an identifier (table, column) using the dialect's quote format. Oracle and Derby names are upper-cased.
    *
    * @param name The table or column name to quote.
    * @return The quoted string using the required formatting.
    */

   public String quoteName(String name) throws Exception
   {
      // Checks the runtime class, so subclasses of these two dialects are upper-cased too, and
      // quote characters included.
      if (this instanceof OracleJdbcDialect)
         return quoteIdentifier(name).toUpperCase();
      else if (this instanceof DerbyDialect)
         return quoteIdentifier(name).toUpperCase();
      else
         return quoteIdentifier(name);
   }

   /**
     * Generate the UPSERT depending on the database
     *
    * @param table Table name
    * @param key key column
    * @param columnNames column names
    * @param jdbcTypeMap column types
    * @return String with UPSERT Statements
    * 
    */
   public String buildUpsertSql(String table, String key, List<String> columnNames, int[] jdbcTypeMap) throws Exception
   {
      return null;
   }

   /**
    * Get the version information.
    */
   public String getVersion() throws Exception
   {
      return null;
   }

   public String quoteIdentifier(String identifier)
   {
      // getQuoteFormat must contain exactly one %s; the default gives "name" in double quotes.
      return String.format(getQuoteFormat(), identifier);
   }

   /**
    * set internal property to driver's class
    * @param drv
    * @param name
    * @param value
    * @throws Exception if fail
    */
   public static void setDriverProperty(Driver drv, String name, Object value) throws Exception
   {
      if (null != value && null != drv)
      {

         if (StringUtil.equalsIgnoreCase(name, "TokenStoreFactory"))
         {
            Method method = drv.getClass().getMethod("setTokenStoreFactory", Object.class);
            if (null != method)
            {
               // invoke with a null target works only if setTokenStoreFactory is static; otherwise
               // it throws, and connect turns that into an SQLException.
               method.invoke(null, value);
            }
         }
      }
   }
}
