package SelveVik;

import java.io.File;
import java.net.URLDecoder;
import java.util.Hashtable;

/**
* A CacheManager manages the cache databases and opens the connections to them.
**/
public class CacheManager {

  /**
   * Shares its lock object with CacheConnectionBase, so the write probe in getCachePath runs one
   * at a time with any other code that holds that lock.
   */
  private static Object lock = CacheConnectionBase.LOCK;

  public String cacheDirName = "cache";

  private CacheConnectionBase settings;

  private QueryCacheDb queryCacheDb;
  private LazyValue cacheDb;
  /**
   * Stays -1 until validate finds a non-empty querycache property. A value that is not a number
   * makes validate throw.
   */
  private int queryCacheLevel = -1;
  private DataAccessPool connectionPool;
  private CachingConnection store;


  /**
  * Creates a new CacheManager with the given settings.
  *
  * @param settings The settings for this manager.
  */
  public CacheManager(CacheConnectionBase settings) {
    this.settings = settings;
  }

  /**
  * Validate critical settings of this CacheManager.
  */
  public void validate() throws Exception {
    String provider = this.getDriverName();
    String con = this.getConnectionString();
    // Only the default Derby driver may run without a cache connection string, because
    // getConnectionString can build one from cachelocation. Any other driver needs one set
    // explicitly.
    if (!provider.equalsIgnoreCase(getDefaultDriver()) && StringUtil.isEmpty(con))
      throw ErrorFactory.create(ErrorCategory.CORE, 327683, "The Cache Connection property was not set.", new Object[0]);

    String setting = settings.getProperty("querycache");
    if (setting != null && setting.length() > 0) {
      this.queryCacheLevel = 0;
      try {
        queryCacheLevel = Integer.parseInt(setting);
      } catch (Exception ex) {
        throw ErrorFactory.create(ErrorCategory.CORE, 327683, "The QueryCache property requires a numeric value.", new Object[0]);
      }
    }
  }

  /**
  * Disposes this CacheManager.
  */
  public void close() throws Exception {
    // Each resource is closed on its own and close failures are swallowed, so one failing close
    // does not stop the others. The pool is closed last, and its exceptions do propagate.
    if (queryCacheDb != null) {
      try {
        queryCacheDb.getOptions().close();
      } catch (Exception e) {
      }
    }

    if (cacheDb != null) {
      try {
        cacheDb.get().close();
      } catch (Exception e) {
      }
    }

    if (store != null)  {
      try {
        store.closeConnection();
      } catch (Exception e) {
      }
    }

    if (this.connectionPool != null)
      this.connectionPool.closeAll();
  }

  /**
  * Returns the query cache of this CacheManager.
  *
  * @param createIfNotExists Create the underlying database if it does not exist
  **/
  public QueryCacheDb getQueryCache(boolean createIfNotExists) throws Exception {
    // With createIfNotExists false this returns null until the cache has been created. Without a
    // QueryCacheLocation, SQLite runs in memory, and the data is lost when the connection closes.
    if (this.queryCacheDb == null && createIfNotExists) {
      String par = "";
      String cacheloc = settings.getProperty("QueryCacheLocation");
      if (StringUtil.isEmpty(cacheloc))
        par = ":memory:";
      else
        par = "//" + cacheloc;
      SessionOptions conn = openConnection("org.sqlite.JDBC", "jdbc:sqlite:" + par);
      conn.open();

      QueryCacheDb result = new QueryCacheDb();
      result.setOptions(conn);
      queryCacheDb = result;
    }
    return queryCacheDb;
  }

  /**
  * Returns the cache database of this CacheManager, creating it if needed.
  **/
  public LazyValue getCacheDb() throws Exception {
    if (cacheDb == null) {
      String par = getCacheDbPath();

      LazyValue c = null;

      // The connection is opened before it is attached, so callers of getCacheDb always get an
      // opened connection.
      SessionOptions conn = openConnection("org.sqlite.JDBC", "jdbc:sqlite://" + par);
      c = new LazyValue(par);
      c.load(null, par);
      conn.open();
      c.setValue(conn);

      cacheDb = c;
    }
    return cacheDb;
  }


  /**
  * Returns the CachingConnection of this CacheManager, creating it if needed.
  */
  public CachingConnection getStore() {
    if (store == null)
      store = new CachingConnection(settings, null);

    return store;
  }

  public String getCachePath() throws CodedException2 {
    String cachePath = "";
    String configPath = settings.getLocation();
    String relPath = StringUtil.toAbsolutePath(configPath);
    String cacheLoc = StringUtil.resolveLocalPath(settings.getLocation(), false);

    if (StringUtil.isJarUrl(configPath)) {
      relPath = "";
      cacheLoc = "";
    }

    if (!StringUtil.isEmpty(relPath))
      return StringUtil.resolvePath(relPath, this.cacheDirName);
    if (!StringUtil.isEmpty(cacheLoc))
      return StringUtil.resolvePath(cacheLoc, this.cacheDirName);

    // derive the name from the location of the code source
    try {
      // Derives the name from the code source location. For example, "/opt/app/lib/core.jar" is
      // trimmed to "opt/app/lib/core.jar" and then reduced to the base name "core".
      cachePath = URLDecoder.decode(this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
      if ((cachePath.startsWith("\\") || (cachePath.startsWith("/"))))
        cachePath = cachePath.substring(1);
      String file = new File(cachePath).getName();

      int pos = file.lastIndexOf('.');
      if (pos > -1)
        file = file.substring(0, pos);

      cachePath = file;
    } catch (Exception e) {
      cachePath = "";
    }

    cachePath = StringUtil.resolveLocalPath(cachePath, true);
    String localPath = cachePath;

    // now make sure that we can write to this path
    boolean canwrite = true;
    boolean check;
    synchronized (lock) {
      File f = new File(cachePath);

      // Probes writability by creating the file and then deleting it in finally, so the probe
      // leaves no file behind.
      if (!StringUtil.fileExists(f)) {
        try {
          canwrite = f.createNewFile();
        } catch (Exception e) {
        } finally {
          if (StringUtil.fileExists(f))
            try {
              f.delete();
            } catch (Exception ex) {
            }
        }
        canwrite = canwrite || StringUtil.fileExists(f);
      }

      check = canwrite || f.canRead() || f.canWrite();
    }

    if (check == false)
      cachePath = localPath;

    return cachePath;
  }

  /**
  * Returns the driver name to use for the underlying cache database.
  */
  public String getDriverName() {
    String result = null;

    result = settings.getProperty("cachedriver");
    // cachedriver takes priority over cacheprovider. On the Android JDBC driver, the Android
    // SQLite driver replaces any cacheprovider value.
    if (StringUtil.isEmpty(result)) {
      result = settings.getProperty("cacheprovider");

      // use the SQLite provider on Android
      String connectionType = settings.getConversionSettings().getName();
      if (!StringUtil.isEmpty(connectionType) && StringUtil.equalsIgnoreCase(connectionType, "Android JDBC Driver"))
        result = "cdata.android.sqlite";
    }

    // If neither property is set, the embedded Derby driver is used.
    if (result == null || result.length() <= 0)
      result = getDefaultDriver();

    return result;
  }

  /**
  * Returns the connection string to use with the driver for the underlying cache database.
  */
  public String getConnectionString() throws CodedException2 {
    String driver = this.getDriverName();
    String result = settings.getProperty("cacheconnection");

    if (StringUtil.isEmpty(result)) {
      String cachePath = this.getCacheLocation();
      // For Derby, create=true makes Derby create the database on first connect. If cachelocation
      // is empty, the result stays empty here.
      if (driver.toLowerCase().equals(getDefaultDriver().toLowerCase())) {
        if (!StringUtil.isEmpty(cachePath)) {
          try {
            cachePath = StringUtil.prepareFilePath(cachePath, this.cacheDirName);
          } catch (Exception ignore) {
          }
          result = "jdbc:derby:" + cachePath + ";create=true;collation=TERRITORY_BASED:PRIMARY";
        }
      } else if (StringUtil.equalsIgnoreCase(driver, "cdata.android.sqlite")) {
        // For Android SQLite, an empty cache location falls back to the relative file "cache.db".
        result = StringUtil.isEmpty(cachePath) ? "cache.db" : cachePath;
      }
    }

    return result;
  }

  private static String getDefaultDriver() {
    return "org.apache.derby.jdbc.EmbeddedDriver";
  }

  /**
  * Returns the absolute root value to the folder where the database should be stored.
  */
  private String getCacheLocation() {
    String result = settings.getProperty("cachelocation");
    if (!StringUtil.isEmpty(result))
      result = StringUtil.expandPath(result);
    return result;
  }

  /**
  * Returns the DataAccessPool this CacheManager uses.
  **/
  private DataAccessPool getPool() {
    if (this.connectionPool == null)
      connectionPool = new DataAccessPool(settings);
    return connectionPool;
  }

  /**
  * Opens a new connection to a database.
  *
  * @param providerName The provider name of the jdbc provider.
  * @param connectionString The connection string.
  * @return The connection.
  */
  private SessionOptions openConnection(String providerName, String connectionString) {
    Hashtable props = new Hashtable();
    props.put("providername", providerName);
    props.put("connectionstring", connectionString);
    props.put("userconnectionid", this.settings.getUserConnectionId());

    return this.getPool().createConnection(providerName, props);
  }

  private String getCacheDbPath() {
    String result = "";

    result = settings.getProperty("cachelocation");
    if (!StringUtil.isEmpty(result)) {
      String val = StringUtil.expandPath(result);
      // If cachelocation is unset, the path stays as returned by the property. Otherwise
      // "cache.db" is joined to the expanded location.
      result = PathUtils.joinPath(val, "cache.db");
    }

    return result;
  }

}
