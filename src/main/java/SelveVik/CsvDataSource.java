/*
 * Exposes a delimited text file as a data source by forwarding connection, catalog, metadata,
 * statement and transaction calls to one CsvTextTable, which the constructor builds from the
 * connection properties. The file path is taken from the "csv_filePath" property when that key is
 * present. The static accepts method decides whether a driver name selects this source. Calls to
 * plan go to a BatchExecutor that is created on first use and then kept.
 */
package SelveVik;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.sql.Types;

public class CsvDataSource extends AbstractDbDataAccess
{
   /**
    * The text table that every forwarding method calls; it is assigned once in the constructor and
    * never replaced.
    */
   private CsvTextTable dataAccess;
   /**
    * Stays null until the first plan call, which stores a BatchExecutor here so that later calls
    * reuse the same planner.
    */
   private PlanFactory cachedListener;

   /**
    * Returns true only for a non-empty driver name that matches "CSVRealDbDataAccess" under
    * StringUtil.equalsIgnoreCaseDefault; an empty name is rejected before the comparison runs.
    */
   public static boolean accepts( String driverName )
   {
      return !StringUtil.isEmpty( driverName ) && StringUtil.equalsIgnoreCaseDefault( driverName, "CSVRealDbDataAccess" );
   }

   public CsvDataSource( ConnectionView info, Hashtable connectionProperties )
   {
      super( info );
      // The context wraps the whole property table, while the file name is applied separately and
      // only when its key exists; otherwise the table keeps the name it was built with.
      CsvTextTable textTable = new CsvTextTable( null );
      textTable.setContext( new ResultSetContext( connectionProperties, null ) );
      // connectionProperties must not be null, because containsKey is called on it directly.
      if( connectionProperties.containsKey( "csv_filePath" ) )
         textTable.setFileName( (String)connectionProperties.get( "csv_filePath" ) );
      dataAccess = textTable;
   }

   public Hashtable getAttributes( )
   {
      // Returns null rather than an empty table, so callers must check for null.
      return null;
   }

   public DataAccessCapabilities getSettings( )
   {
      // A new options object is built on each call, and only its supportedOperations list is
      // filled in, covering schema changes, inserts and bulk inserts.
      DataAccessCapabilities options = new DataAccessCapabilities( );
      options.supportedOperations = new String[]{ "CREATE", "DROP", "ALTER", "INSERT", "BULKINSERT" };
      return options;
   }

   /**
    * This method and those that follow pass their arguments straight to the text table, so their
    * results and exceptions are those of CsvTextTable.
    */
   public ProviderConnection reconnect( ) throws Exception
   {
      return dataAccess.reconnect( );
   }

   public boolean isConnected( ) throws Exception
   {
      return dataAccess.isConnected( );
   }

   public CatalogEntry[] getCatalogs( ) throws Exception
   {
      return dataAccess.getCatalogs( );
   }

   public NameList[] getSchemas( String catalog ) throws Exception
   {
      return dataAccess.getSchemas( catalog );
   }

   public Table[] getTables( String catalog, String schemaPattern, String tablePattern, String[] types ) throws Exception
   {
      return dataAccess.getTables( catalog, schemaPattern, tablePattern, types );
   }

   public ColumnDescriptor[] getColumns( String catalog, String schemaPattern, String tablePattern, String columnPattern ) throws Exception
   {
      return dataAccess.getColumns( catalog, schemaPattern, tablePattern, null );
   }

   public ForeignKeyInfo[] getForeignKeys( String catalog, String schemaPattern, String tableName, int columns ) throws Exception
   {
      return dataAccess.getForeignKeys( catalog, schemaPattern, tableName, columns );
   }

   public PrimaryKeyInfo[] getPrimaryKeys( String catalog, String schemaPattern, String tableName ) throws Exception
   {
      return dataAccess.getPrimaryKeys( catalog, schemaPattern, tableName );
   }

   public ColumnInfo[] getIndexes( String catalog, String schemaPattern, String procPattern ) throws Exception
   {
      return dataAccess.getIndexes( catalog, schemaPattern, procPattern );
   }

   public RoutineMetadata[] getProcedures( String catalog, String schemaPattern, String procedureNamePattern ) throws Exception
   {
      return dataAccess.getProcedures( catalog, schemaPattern, procedureNamePattern );
   }

   public ProcedureColumn[] getProcedureParameters( String catalog, String schemaPattern, String tableName ) throws Exception
   {
      return dataAccess.getProcedureParameters( catalog, schemaPattern, tableName );
   }

   public RoutineMetadata[] getFunctions( String catalog, String schemaPattern, String tableName ) throws Exception
   {
      return dataAccess.getFunctions( catalog, schemaPattern, tableName );
   }

   public ProcedureColumn[] getFunctionParameters( String catalog, String schemaPattern, String tableName ) throws Exception
   {
      return dataAccess.getFunctionParameters( catalog, schemaPattern, tableName );
   }

   public StatementHandle prepareStatement( NamedHandle rsb ) throws Exception
   {
      return dataAccess.prepareStatement( rsb );
   }

   public ColumnAndParameterSet getParameterSet( StatementHandle statement ) throws Exception
   {
      return dataAccess.getParameterSet( statement );
   }

   public ResultRowCursor fetchRows( StatementHandle cursor, SqlParameterList params, int start ) throws Exception
   {
      return dataAccess.fetchRows( cursor, params, start );
   }

   public void commit( ) throws Exception
   {
      dataAccess.commit( );
   }

   public String getDbName( )
   {
      // A fixed name, whatever file is opened.
      return "CSV";
   }

   /**
    * These three hooks return null: no connection string, driver or query rewriter is built here,
    * because every call is served by the text table.
    */
   protected String buildConnectionString( HashMap<String, String> map ) throws Exception
   {
      return null;
   }

   protected SqlValue createDriver( String connectionString, String driverName, HashMap<String, String> map ) throws Exception
   {
      return null;
   }

   protected SchemaQualifyingRewriter createQueryProcessor( )
   {
      return null;
   }

   // A delimited text file holds every value as text: one VARCHAR type.
   protected Vector createDataTypes( ) throws Exception
   {
      Vector dataTypes = new Vector( );
      NativeDataType dataType = new NativeDataType( );
      dataType.typeName = "VARCHAR";
      dataType.typeCode = Types.VARCHAR;
      // Integer.MAX_VALUE advertises no practical length limit.
      dataType.columnSize = Integer.MAX_VALUE;
      dataType.createFormat = "VARCHAR";
      dataType.jdbcTypeName = "VARCHAR";
      dataTypes.add( dataType );
      return dataTypes;
   }

   public Object convertValue( Object value, int srcType, int targetType ) throws Exception
   {
      return null;
   }

   public void rollback( ) throws Exception
   {
      dataAccess.rollback( );
   }

   public void closeConnection( ) throws Exception
   {
      dataAccess.closeConnection( );
   }

   public void clearWarnings( ) throws Exception
   {
      dataAccess.clearWarnings( );
   }

   public void setAutoCommit( boolean autoCommit ) throws Exception
   {
      dataAccess.setAutoCommit( autoCommit );
   }

   public void flushBatch( ) throws Exception
   {
      dataAccess.flushBatch( );
   }

   public void resetSession( ) throws Exception
   {
      dataAccess.resetSession( );
   }

   public void abort( ) throws Exception
   {
      dataAccess.abort( );
   }

   public void setFetchSize( int size ) throws Exception
   {
      dataAccess.setFetchSize( size );
   }

   public void releaseStatement( StatementHandle handle ) throws Exception
   {
      dataAccess.releaseStatement( handle );
   }

   public UpdateCounts plan( ResultRowCursor results, TableSource query, CacheWriteOptions options ) throws Exception
   {
      // The executor receives this source as its constructor argument.
      if( cachedListener == null )
         cachedListener = new BatchExecutor( this );
      return cachedListener.plan( results, query, options );
   }
}
