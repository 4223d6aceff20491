package SelveVik;

/**
 * Plain bag of connection settings with public fields and defaults; callers set the fields
 * directly.
 */
public final class DataAccessCapabilities {
  public boolean useDefaults=true;
  public String[] allowedHosts=null;
  public boolean enabled=true;
  public boolean verbose=false;
  public boolean secure=false;
  public String[] excludes=new String[0];
  public boolean compress=false;
  public boolean keepAlive=false;
  public boolean trace=false;
  public String[] aliases=null;
  public String user=null;
  public String password=null;
  public String database=null;
  public String host=null;
  public String path=null;
  public String[] tags=null;
  public boolean readOnly=false;
  public String[] headers=null;
  public boolean autoCommit=false;
  public boolean useSsl=false;
  /**
   * These mode constants are static but not final, so they can be reassigned at run time.
   */
  public static int MODE_0 = 0;
  public static int MODE_1 = 1;
  public static int MODE_2 = 2;
  public static int MODE_3 = 3;
  public static int MODE_4 = 4;
  /**
   * When CallableResults reads a called procedure's output parameters: right after execute, on the
   * first poll, once the last result is reached (closing each result set, or leaving the close to
   * getMoreResults), or each time one is asked for.
   */
  public static final int OUT_PARAMS_AFTER_EXECUTE = 0;
  public static final int OUT_PARAMS_ON_FIRST_POLL = 1;
  public static final int OUT_PARAMS_AFTER_RESULTS = 2;
  public static final int OUT_PARAMS_AFTER_RESULTS_KEEP_OPEN = 3;
  public static final int OUT_PARAMS_ON_DEMAND = 4;
  /** SQL Server hands output parameters over only after all results have been read. */
  public static final int MODE_SQL = OUT_PARAMS_AFTER_RESULTS;
  /** Oracle keeps output parameters readable at any time after execute. */
  public static final int EXTENDED_MODE = OUT_PARAMS_ON_DEMAND;
  /**
   * Starts at MODE_0.
   */
  public int mode=MODE_0;
  public boolean cacheResults=false;
  public boolean strictMode=false;
  public boolean validateCerts=true;
  /** The connection settings that identify the database (e.g. "file"); they key shared connections. */
  public String[] keyProperties=null;
  /** Whether the database is a local file the connection string can name. */
  public boolean supportsFileUrl=false;
  /** Whether the target compares text case-sensitively. */
  public boolean caseSensitive=false;
  /** Whether schema changes run inside a transaction. */
  public boolean transactional=false;
  /** The target has one catalog / one schema, so those arguments are not passed on. */
  public boolean singleCatalog=false;
  public boolean singleSchema=false;
  /** Whether one ALTER TABLE adds all new columns at once. */
  public boolean addColumnsInBatch=false;
  /** The statement ("UPDATE") that re-applies rows a transfer reported as duplicates; null for the default. */
  public String statementType=null;
  /** Whether a temporary table can copy the source table's definition (CREATE TABLE ... AS SELECT). */
  public boolean cloneSourceTable=true;
  /** The statements the target runs ("INSERT", "CREATE"...); null when it runs all of them. */
  public String[] supportedOperations=null;
  /** Set by a dialect that writes its own CREATE TABLE / ALTER TABLE text (Databricks). */
  public boolean customDialect=false;
  /** Capabilities the dialects declare (no reader in the tree yet): temporary tables, upserts, batched
   *  statements, stored procedures, identity columns, logging of parameter values, quoted identifiers,
   *  trimmed text values. */
  public boolean supportsTemporaryTables=false;
  public boolean supportsUpsert=false;
  public boolean supportsBatch=false;
  public boolean supportsProcedures=false;
  public boolean supportsIdentity=false;
  public boolean logParameters=true;
  public boolean identifierQuoting=false;
  public boolean trimValues=false;
  /** Set by the Redshift dialect (nothing reads it yet). */
  public boolean columnsSupported=false;
  /** The target is one of the family's own JDBC drivers (set by their dialects; nothing reads it yet). */
  public boolean familyDriver=false;
  /** The MySQL dialect talks to a MariaDB server. */
  public boolean mariaDbMode=false;
  /** Whether the target takes ALTER TABLE / DDL statements (the Kafka dialect turns them on). */
  public boolean supportsAlter=false;
  public boolean supportsDdl=false;
  public boolean restrictDdl=true;
  /** Whether statements bind parameters by name (@p) rather than by position; DuplicateRowUpdater reads it. */
  public boolean namedParameters=false;
  public DataAccessCapabilities() {
  }

}
