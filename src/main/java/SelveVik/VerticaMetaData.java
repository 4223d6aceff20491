/*
 * Adapts the shared data-access base class to Vertica: metadata lookups, temp-table creation,
 * table merging, SQL text generation, type mapping and description of result columns. Catalogs,
 * schemas and tables come from JDBC DatabaseMetaData. Primary keys, foreign keys, functions and
 * function parameters are read by hand-built SQL over Vertica's v_catalog and V_INTERNAL views,
 * with schema and name filters bound as parameters and the catalogName field added as a constant
 * column. Merging runs mergeTable, then getColumns for the source, then executeMerge, which builds
 * and runs one MERGE statement. Incoming JDBC type codes go through mapDataType, which both column
 * readers use.
 */
package SelveVik;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class VerticaMetaData extends AbstractDbDataAccess {
   /**
    * One SqlDialect instance shared by every object of this class: buildSqlText creates its
    * DatabaseDriver from it, and encodeIdentity quotes through it.
    */
   private static final SqlNodeVisitor encoder = new SqlDialect();
   /**
    * Name of the connected database, filled by openConnection. Until then it is null, and
    * StringBuilder.append writes the text null inside the quotes of the metadata queries.
    */
   private String catalogName = null;

	public VerticaMetaData(ConnectionView dbSource) {
		super(dbSource);
	}

	/**
	 * Starts from whatever settings object the base class supplies and changes only useDefaults,
	 * which is set to true.
	 */
	@Override
	public DataAccessCapabilities getSettings() {
      DataAccessCapabilities options = super.getSettings(); 
      options.useDefaults = true;
      return options;
	}

	/**
	 * Catalog rows come straight from the driver's DatabaseMetaData.getCatalogs. The base
	 * readCatalogs turns them into entries.
	 */
	@Override
	public CatalogEntry[] getCatalogs() throws Exception {
		ensureConnected();
		logMessage("Invoking getCatalogs()", 5);
		return readCatalogs(new ResultSetReader(connection.getMetaData().getCatalogs()));
	}

	@Override
	public NameList[] getSchemas(String catalog) throws Exception {
		ensureConnected();
		logMessage(StringUtil.formatMessage(
		    "Invoking getSchemas({0})", new String[] {catalog}), 5); 
		// A null schema pattern means JDBC does not narrow by schema name, so every schema of the
		// given catalog is returned.
		return readSchemas(new ResultSetReader(connection.getMetaData().getSchemas(catalog, null)), catalog);
	}

	/**
	 * Each call asks for one table type only: "TABLE" when tablesMode is true and "VIEW"
	 * otherwise. Tables and views therefore need separate calls, and table is passed to JDBC as a
	 * name pattern.
	 */
	@Override
	protected Table[] getTables(String catalog, String schema, String table, boolean tablesMode) throws Exception {
		return readTables(new ResultSetReader(connection.getMetaData().getTables(catalog, schema, table, new String[] {tablesMode ? "TABLE" : "VIEW"})), catalog, schema, tablesMode);
	}

	/**
	 * coordinatorGroupId is dropped. The base column lookup always runs with a null group id.
	 */
	@Override
	public ColumnDescriptor[] getColumns(String catalog, String schema, String table, String coordinatorGroupId) throws Exception {
	   return super.getColumns(catalog, schema, table, (String)null);
	}

	/**
	 * Reads keys from v_catalog.primary_keys rather than from the driver. The catalog argument
	 * appears only in the log line, and TABLE_CAT is always catalogName. Rows come sorted by
	 * schema and table, then by KEY_SEQ, which is the key column's ordinal_position.
	 */
	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
		ensureConnected();
		logMessage(StringUtil.formatMessage(
		    "Invoking getPrimaryKeys({0}, {1}, {2})", new String[] {catalog, schema, table}), 5); 
	   // Schema and table are bound as parameters as given, and those same values are passed on
	   // to readPrimaryKeys.
	   
	   SqlParameterList parameters = new SqlParameterList();
	   // A null or empty schema or table adds no filter, so when both are empty the query returns
	   // the keys of every table. Example: schema "public" and table "orders" give " WHERE
	   // table_schema=? AND TABLE_NAME=?", with the two parameters added in that order.
	   StringBuilder where = new StringBuilder();
      if (!StringUtil.isEmpty(schema) ) {
         if (where.length() > 0) {
            where.append(" AND ");
         } else {
            where.append(" WHERE ");
         }
         where.append("table_schema=").append("?");
         parameters.add(new SqlParameter("schema", schema));
      }
      if (!StringUtil.isEmpty(table) ) {
         if (where.length() > 0) {
            where.append(" AND ");
         } else {
            where.append(" WHERE ");
         }
         where.append("TABLE_NAME=").append("?");
         parameters.add(new SqlParameter("table", table));
      }
	   
      StringBuilder sql = new StringBuilder();
      // catalogName is spliced in as a string literal rather than bound. It is assigned in
      // openConnection, which ensureConnected runs first.
      sql.append("select '").append(catalogName).append("' as TABLE_CAT, ");
      sql.append(" table_schema as TABLE_SCHEM,"); 
      sql.append(" table_name as TABLE_NAME,");
      sql.append(" column_name as COLUMN_NAME,");
      sql.append(" ordinal_position as KEY_SEQ,");
      sql.append(" constraint_name as PK_NAME");
      sql.append(" from v_catalog.primary_keys ");
      sql.append(where);
      sql.append(" order by TABLE_CAT, TABLE_SCHEM, TABLE_NAME, KEY_SEQ");
      ResultSetReader reader = executeSimpleQuery(sql.toString(), parameters);
      return readPrimaryKeys(reader, schema, table);
	}

	/**
	 * Builds foreign-key rows by joining each foreign-key column to the primary-key column it
	 * references, matched on table, schema and column name. KEY_SEQ is taken from the primary-key
	 * side. The update rule, delete rule and DEFERRABILITY are the fixed values 3, 3 and 7 for
	 * every row.
	 */
	@Override
	public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int fkType) throws Exception {
		ensureConnected();
		logMessage(StringUtil.formatMessage(
		    "Invoking getForeignKeys({0}, {1}, {2}, {3})", new String[] {catalog, schema, table, fkType + ""}), 5); 
	   
	   // Example: fkType 2 with schema "s" and table "t" gives " WHERE primary_keys.table_schema=?
	   // AND primary_keys.table_name=?", which returns keys in other tables that reference s.t.
	   // Any other fkType filters on the foreign_keys columns and returns the keys declared on s.t
	   // itself.
	   StringBuilder where = new StringBuilder();
	   SqlParameterList parameters = new SqlParameterList();
      if (!StringUtil.isEmpty(schema) ) {
         if (where.length() > 0) {
            where.append(" AND ");
         } else {
            where.append(" WHERE ");
         }
         // The qualifier depends on fkType. When fkType is 2 (exported keys) the schema and table
         // filters are on the primary-key side; for any other fkType both are on the foreign-key
         // side.
         if (fkType == 2) {
            where.append("primary_keys.table_schema=").append("?");
         } else {
            where.append("foreign_keys.table_schema=").append("?");
         }
         parameters.add(new SqlParameter("schema", schema));
      }
      if (!StringUtil.isEmpty(table) ) {
         if (where.length() > 0) {
            where.append(" AND ");
         } else {
            where.append(" WHERE ");
         }
         if (fkType == 2) {
            where.append("primary_keys.table_name=").append("?");
         } else {
            where.append("foreign_keys.table_name=").append("?");
         }
         parameters.add(new SqlParameter("table", table));
      }
	   
      StringBuilder sql = new StringBuilder();
      // Both PKTABLE_CAT and FKTABLE_CAT are the connected database's name, whichever table the
      // row comes from.
      sql.append("select '").append(catalogName).append("' as PKTABLE_CAT,");
      sql.append(" primary_keys.table_schema as PKTABLE_SCHEM,"); 
      sql.append(" primary_keys.table_name as PKTABLE_NAME, ");
      sql.append(" primary_keys.column_name as PKCOLUMN_NAME, ");
      sql.append("'").append(catalogName).append("' as FKTABLE_CAT,");
      sql.append(" foreign_keys.table_schema as FKTABLE_SCHEM,");
      sql.append(" foreign_keys.table_name as FKTABLE_NAME,");
      sql.append(" foreign_keys.column_name as FKCOLUMN_NAME,");
      sql.append(" primary_keys.ordinal_position as KEY_SEQ,");
      sql.append(" 3 as foreign_key_update_rule,");
      sql.append(" 3 as foreign_key_delete_rule,");
      sql.append(" foreign_keys.constraint_name as FK_NAME,");
      sql.append(" primary_keys.constraint_name as PK_NAME,");
      sql.append(" 7 as DEFERRABILITY");
      
      sql.append(" from v_catalog.primary_keys");
      sql.append(" join v_catalog.foreign_keys");
      sql.append(" on primary_keys.table_name = foreign_keys.reference_table_name");
      sql.append(" and primary_keys.table_schema = foreign_keys.reference_table_schema");
      sql.append(" and primary_keys.column_name = foreign_keys.reference_column_name ");
      sql.append(where);
      // Sorting follows the side the filter is on: the primary-key table for fkType 2, the
      // foreign-key table otherwise, then KEY_SEQ.
      if (fkType == 2) {
         sql.append(" order by PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, KEY_SEQ");
      } else {
         sql.append(" order by FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ");
      }
      ResultSetReader reader = executeSimpleQuery(sql.toString(), parameters);
	   return readForeignKeys(reader, schema, table);
	}	

	/**
	 * Reads user-defined functions from V_CATALOG.USER_FUNCTIONS and builds one RoutineMetadata
	 * per row, sorted by schema and then name. The reader is closed in finally, including when
	 * reading a row throws part-way through. An empty schema or function name leaves that filter
	 * out.
	 */
	@Override
	public RoutineMetadata[] getFunctions(String catalog, String schema, String function) throws Exception {
		ensureConnected();
		logMessage(StringUtil.formatMessage(
		    "Invoking getFunctions({0}, {1}, {2})", new String[] {catalog, schema, function}), 5); 
      
      SqlParameterList parameters = new SqlParameterList();
	   StringBuilder where = new StringBuilder();
      if (!StringUtil.isEmpty(schema) ) {
         if (where.length() > 0) {
            where.append(" AND ");
         } else {
            where.append(" WHERE ");
         }
         where.append("SCHEMA_NAME=").append("?");
         parameters.add(new SqlParameter("schema", schema));
      }
      if (!StringUtil.isEmpty(function) ) {
         if (where.length() > 0) {
            where.append(" AND ");
         } else {
            where.append(" WHERE ");
         }
         where.append("FUNCTION_NAME=").append("?");
         parameters.add(new SqlParameter("function", function));
      }
      
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT '").append(catalogName).append("' as CATALOG_NAME, ");
      sql.append(" SCHEMA_NAME,");
      sql.append(" FUNCTION_NAME,");
      sql.append(" PROCEDURE_TYPE,");
      sql.append(" FUNCTION_DEFINITION,");
      // SPECIFIC_NAME tells overloads apart by adding the argument types. For example, function
      // "add" with argument types "int, int" becomes "add(int, int)".
      sql.append(" FUNCTION_NAME || '(' || FUNCTION_ARGUMENT_TYPE || ')' as SPECIFIC_NAME");
      sql.append(" FROM V_CATALOG.USER_FUNCTIONS ");
      sql.append(where);
      sql.append(" ORDER BY SCHEMA_NAME, FUNCTION_NAME");
      ResultSetReader rr = executeSimpleQuery(sql.toString(), parameters);
      List<RoutineMetadata> functions = new ArrayList<RoutineMetadata>(); 
      try {
         while (rr.next()) {
	         String catalog_name = rr.getString("CATALOG_NAME");
	         String schema_name = rr.getString("SCHEMA_NAME");
	         String function_name = rr.getString("FUNCTION_NAME");
	         String function_type = rr.getString("PROCEDURE_TYPE");
	         String function_definition = rr.getString("FUNCTION_DEFINITION");
	         String specific_name = rr.getString("SPECIFIC_NAME");
	         // PROCEDURE_TYPE is passed through unchanged as the routine type string. The false
	         // and null arguments are the same for every function.
	         functions.add(new RoutineMetadata(
               catalog_name,
               schema_name,
               function_name,
               specific_name,
               function_type,
               false, 
               function_definition,
               null));
         }
      } finally {
         rr.close();
      }
      return functions.toArray(new RoutineMetadata[functions.size()]);
	}

	/**
	 * Reads function parameters from V_INTERNAL.ODBC_PROCEDURE_COLUMNS, applying the same optional
	 * schema and name filters as getFunctions, and builds one ProcedureColumn per row. The reader
	 * is closed in finally whatever happens while reading.
	 */
	@Override
	public ProcedureColumn[] getFunctionParameters(String catalog, String schema, String function) throws Exception {
		ensureConnected();
		logMessage(StringUtil.formatMessage(
		    "Invoking getFunctionParameters({0}, {1}, {2})", new String[] {catalog, schema, function}), 5);
      
      SqlParameterList parameters = new SqlParameterList();
	   StringBuilder where = new StringBuilder();
      if (!StringUtil.isEmpty(schema) ) {
         if (where.length() > 0) {
            where.append(" AND ");
         } else {
            where.append(" WHERE ");
         }
         where.append("SCHEMA_NAME=").append("?");
         parameters.add(new SqlParameter("schema", schema));
      }
      if (!StringUtil.isEmpty(function) ) {
         if (where.length() > 0) {
            where.append(" AND ");
         } else {
            where.append(" WHERE ");
         }
         where.append("PROC_NAME=").append("?");
         parameters.add(new SqlParameter("function", function));
      }
      
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT '").append(catalogName).append("' as CATALOG_NAME, ");
      sql.append(" PROC_SCHEMA AS SCHEMA_NAME,");
      sql.append(" PROC_NAME,"); 
      sql.append(" COLUMN_NAME,"); 
      sql.append(" ORDINAL_POSITION AS ORDINAL,"); 
      // A COLUMN_TYPE of 5 is reported as 4; every other value passes through unchanged.
      sql.append(" CASE COLUMN_TYPE WHEN 5 THEN 4 ELSE COLUMN_TYPE END AS COLUMN_TYPE,"); 
      sql.append(" TYPE_NAME AS DATA_TYPE_NAME,"); 
      sql.append(" COLUMN_SIZE,"); 
      // COLUMN_SIZE is returned under the name PRECISION and read back as precision below.
      sql.append(" COLUMN_SIZE AS PRECISION,"); 
      sql.append(" decimal_digits AS SCALE,"); 
      sql.append(" IS_NULLABLE,"); 
      sql.append(" SPECIFIC_PROC_NAME AS SPECIFIC_NAME,");
      sql.append(" REMARKS");
      sql.append(" FROM V_INTERNAL.ODBC_PROCEDURE_COLUMNS ");
      sql.append(where);
      // Within one function the rows are ordered by parameter name, not by position. The ORDINAL
      // value is what carries each parameter's position.
      sql.append(" ORDER BY SCHEMA_NAME, PROC_NAME, COLUMN_NAME");
      ResultSetReader rr = executeSimpleQuery(sql.toString(), parameters);
      List<ProcedureColumn> parametersList = new ArrayList<ProcedureColumn>();
      int index = 0;
	   
      try {
         while (rr.next()) {
            int ordinalPosition = rr.getInt("ORDINAL");
	         String catalog_name = rr.getString("CATALOG_NAME");
	         String schema_name = rr.getString("SCHEMA_NAME");
	         String procedureName = rr.getString("PROC_NAME");
            String columnName = rr.getString("COLUMN_NAME");
	         int column_type = rr.getInt("COLUMN_TYPE"); 
            String typeName = rr.getString("DATA_TYPE_NAME");
            int column_size  = rr.getInt("COLUMN_SIZE");
            int precision = rr.getInt("PRECISION");
            int scale = rr.getInt("SCALE");
            boolean nullable = rr.getBoolean("IS_NULLABLE");
	         String function_name = rr.getString("SPECIFIC_NAME");
	         String remarks = rr.getString("REMARKS");
	         // The JDBC type code comes from the type name through SchemaTypeUtils, not from a
	         // numeric column of the view.
	         int dataType = SchemaTypeUtils.typeCodeFor(typeName);
	         parametersList.add(new ProcedureColumn(
               ordinalPosition, 
               function_name, 
               catalog_name, 
               schema_name, 
               procedureName, 
               columnName, 
               column_type, 
               dataType, 
               column_size, 
               precision, 
               scale, 
               nullable, 
               false, 
               typeName, 
               remarks, 
               null));
         }
      } finally {
         rr.close();
      }
      return parametersList.toArray(new ProcedureColumn[parametersList.size()]);
	}
	
   /**
    * Merges the rows of source into target with one MERGE statement. Both tables need a non-empty
    * name; otherwise the method fails at once and reports UNKNOWN for both. The target's schema,
    * table and name are normalized first, so the MERGE and the messages use the normalized form.
    * Failures from the column lookup or from the MERGE are rethrown with the same message
    * template, the cause's message going in as item {2}.
    */
   @Override
   public void mergeTable(TableSource source, TableSource target, CacheWriteOptions parseOptions) throws Exception {
      if (source != null && !StringUtil.isEmpty(source.getName()) && target != null && !StringUtil.isEmpty(target.getName())) {
         ColumnDescriptor[] sourceColumns = null;
         Exception error = null;
         String name = normalizeIdentifier(target.getName());
         target = TableSource.builderOf(
               normalizeIdentifier(target.getSchema()), 
               normalizeIdentifier(target.getTable()), 
               name).build(); 
         
         //fetch the source table columns
         try {
            sourceColumns = getColumns(source.getSchema(), source.getTable(), source.getName(), (String) null);
         } catch (Exception exc) {
            error = exc;
         } finally {
            // The check sits in finally, so both a thrown lookup error and an empty column list
            // end here. With no recorded error, the message says the schema could not be
            // retrieved. Without columns, executeMerge would build an empty ON () and INSERT ()
            // list.
            if (sourceColumns == null || sourceColumns.length == 0) {
               throw DataAccessMessages.createException(getDbName(), "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].", new Object[] {source.toPlainName(), 
                  getFullTableName(target), error != null ? StringUtil.getMessage(error) : "Failed to retrieve the source table schema"});
            }
         }
         //now merge
         try {
            executeMerge(source, sourceColumns, target, parseOptions);
         } catch (Exception exc) {
            throw DataAccessMessages.createException(getDbName(), "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].", new Object[] {source.toPlainName(), 
                  getFullTableName(target), StringUtil.getMessage(exc)});
         }
      } else {
         throw DataAccessMessages.createException(getDbName(), "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].", new Object[] {"UNKNOWN", 
               "UNKNOWN", "Both the source table name and the temp table name are required."});
      }
   }
   
   /**
    * Creates tempTable as a copy of sourceTable's definition, with both names wrapped in double
    * quotes by toWrappedName. The CREATE has no IF NOT EXISTS, so when replaceExisting is false
    * and the table already exists, the failure surfaces as "Create temporary table failed.". The
    * tempTable passed in is returned as it is.
    */
   @Override
	public TableSource createTempTable(TableSource sourceTable, TableSource tempTable, boolean replaceExisting, CacheWriteOptions parseOptions) throws Exception {
	   String sourceWrapped = sourceTable.toWrappedName('"');
	   String tempWrapped = tempTable.toWrappedName('"');
	   
	   //drop a temp table of the same name first if it is to be replaced
      if (replaceExisting) {
   	   // IF EXISTS makes the drop do nothing when no such table exists, so asking to replace a
   	   // missing table does not fail.
   	   String sql = "DROP TABLE IF EXISTS " + tempWrapped;
	      try {
	         execute(
	            new NamedHandle(
	                  new SqlStatement(sql, null, OpType.UNKNOWN), 
	                  1), 
	               null, 0);
	      } catch (Exception e) {
	         // Only the cause's message text is carried into the new exception, not the cause
	         // itself.
	         throw new CodedException2("VerticaDataAccess", "Drop temporary table failed. " + e.getMessage());
	      }
      }
      
      //create the temp table with the definition of the source table
      StringBuilder createSql = new StringBuilder();
      createSql.append("CREATE TABLE ").append(tempWrapped);
      // LIKE copies the source's column definitions, and INCLUDING PROJECTIONS also copies its
      // projections.
      createSql.append(" LIKE ").append(sourceWrapped).append(" INCLUDING PROJECTIONS");
      try {
         execute(
            new NamedHandle(
                  new SqlStatement(createSql.toString(), null, OpType.UNKNOWN), 
                  1), 
               null, 0);
      } catch (Exception e) {
         throw new CodedException2("VerticaDataAccess", "Create temporary table failed. " + e.getMessage());
      }
      return tempTable;
	}	
	
	/**
	 * Turns a parsed statement into Vertica SQL text. For a MergeStatement the original ast goes
	 * through convertStatement, and stmt.getTree() is not used.
	 */
	@Override
	public String buildSqlText(ResultNode ast) throws Exception {
		SqlStatement stmt = new SqlStatement(ast);
	   // The query rewriter walks the statement before SQL is generated, so its changes are visible to
	   // the generator.
	   if (queryProcessor != null) {
	      queryProcessor.rewrite(stmt);
	   }
      // Each call creates a new DatabaseDriver from the shared encoder, carrying this instance's
      // identifierCaseRules.
      DatabaseDriver driver = DatabaseDriver.create(encoder);
      driver.setOptions(this.identifierCaseRules);
      //MERGE statements get their update entries rebuilt before generating SQL
      if (ast instanceof MergeStatement) {
         return driver.generateSql(convertStatement((MergeStatement)ast));
      }
	   return driver.generateSql(stmt.getTree());
	}

	/**
	 * If autoCommitLoaded is false after the base open, catalogName keeps whatever value it had
	 * before.
	 */
	@Override
   protected void openConnection(boolean createPool)  throws Exception {
      super.openConnection(createPool);
      // The catalog name (the database) is read once the base open has set autoCommitLoaded (as
      // PostgreSqlDatabase does); it stays null until a connection is open.
      if (this.autoCommitLoaded) {
         this.catalogName = connection.getCatalog();
      }
   }
   
	/**
	 * Turns one row of a JDBC getColumns-style result into a ColumnDescriptor. Catalog, schema and
	 * table fall back to the caller's arguments when the row lacks them. ORDINAL_POSITION is made
	 * zero-based, so position 1 becomes index 0.
	 */
	@Override
   protected ColumnDescriptor readColumnInfo(ResultSetReader rs, List<String> primaryKeys, String catalog, String schema, String table) throws Exception {
      String catalogName = rs.getStringOrDefault("TABLE_CAT", catalog);
      String schemaName = rs.getStringOrDefault("TABLE_SCHEM", schema);
      String tableName = rs.getStringOrDefault("TABLE_NAME", table);
      String columnName = rs.getString("COLUMN_NAME");

      int subType = rs.getInt("SQL_DATETIME_SUB");
      // When DATA_TYPE is missing the default is -99, which mapDataType's default branch turns
      // into VARCHAR.
      int rawType = rs.getIntOrDefault("DATA_TYPE", -99);
      String columnTypeName = rs.getString("TYPE_NAME");
      int dataType = mapDataType(rawType);
      //interval columns are read as VARCHAR
      if (subType == 10) {
         dataType = Types.VARCHAR;
      }

      // When COLUMN_SIZE is missing the length is taken as 2000. ColumnConverter derives the
      // adjusted length passed to ColumnDescriptor from it.
      int length = rs.getIntOrDefault("COLUMN_SIZE", 2000);
      String isSearchable = formatBoolean(rawType, "");

      // Custom properties are kept as a flat list of name/value pairs: SystemDataType followed by
      // the native type name, then isSearchable followed by its value.
      List<String> customPropertyNames = new ArrayList<String>();
      customPropertyNames.add("SystemDataType");
      customPropertyNames.add(columnTypeName);
      customPropertyNames.add("isSearchable");
      customPropertyNames.add(isSearchable);

      // Any IS_GENERATEDCOLUMN value other than YES or NO leaves computed false, as does NO
      // itself; IS_AUTOINCREMENT below follows the same rule.
      boolean computed = false;
      String field = rs.getString("IS_GENERATEDCOLUMN");
      if (StringUtil.equalsIgnoreCase(field, "YES")) {
         computed = true;
      } else if (StringUtil.equalsIgnoreCase(field, "NO")) {
         computed = false;
      }

      // Only NULLABLE equal to 1 counts as nullable. The JDBC values 0 (no nulls) and 2 (unknown)
      // both give false.
      boolean isNullable = rs.getInt("NULLABLE") == 1;
      boolean isAutoIncrement = false;
      String s = rs.getString("IS_AUTOINCREMENT");
      if (StringUtil.equalsIgnoreCase(s, "YES")) {
         isAutoIncrement = true;
      } else if (StringUtil.equalsIgnoreCase(s, "NO")) {
         isAutoIncrement = false;
      }

      // Primary-key status is an exact, case-sensitive match of the column name in primaryKeys,
      // since List.contains uses equals.
      return new ColumnDescriptor(
            rs.getInt("ORDINAL_POSITION") - 1,
            catalogName, 
            schemaName, 
            tableName, 
            columnName, 
            dataType,
            0, 
            length, 
            ColumnConverter.getAdjustedLength(dataType, length), 
            rs.getInt("DECIMAL_DIGITS"),
            computed, 
            true, 
            false, 
            isNullable, 
            rs.getBoolean("ISREADONLY"), 
            primaryKeys.contains(columnName), 
            isAutoIncrement, 
            rs.getString("REMARKS"), 
            null, 
            customPropertyNames);
	}
	
	@Override
   protected ProcedureColumn readProcedureParameterInfo(ResultSetReader rs, String catalogName, String schemaName, String routineName) throws Exception {
      String db = rs.getStringAtOrDefault(2, schemaName);
      String parameterName = rs.getStringAtOrDefault(4, "");
      String routine = rs.getStringAtOrDefault(3, catalogName);

      int direction = rs.getIntAtOrDefault(5, 0); 
      int columnType = mapDataType(rs.getIntAtOrDefault(6, -99));
      int columnSize = rs.getIntAt(8);
      int columnScale = rs.getIntAt(9);
      int columnPrecision = rs.getIntAt(10);
      String description = rs.getStringAt(13);
      int ordinalPosition = rs.getIntAt(18);
      boolean nullable = rs.getBooleanAt(19);
      boolean withTimeZone = false;

      // The type name comes from getDataTypeName applied to the already mapped code, and
      // withTimeZone is always false.
      return new ProcedureColumn(
            ordinalPosition, 
            StringUtil.formatMessage("[{0}].[{1}].[{2}].[@{3}]", new String[] {catalogName, db, routine, parameterName}), 
            catalogName, 
            db,
            routine, 
            parameterName, 
            direction, 
            columnType, 
            columnScale,
            columnSize, 
            columnPrecision, 
            nullable, 
            withTimeZone, 
            getDataTypeName(columnType),
            description, 
            null);
	}
	
   /**
    * This name is also passed as the database name to every exception that mergeTable raises.
    */
   @Override
   public String getDbName() {
      return "Vertica";
   }

   /**
    * No connection string is built here; null is returned whatever the options.
    */
   @Override
   protected String buildConnectionString(HashMap<String, String> options) throws Exception {
      return null;
   }

   /**
    * The Vertica JDBC driver class is loaded by name, whatever connectionString, driverClass and
    * options hold.
    */
   @Override
   protected SqlValue createDriver(String connectionString, String driverClass, HashMap<String, String> options) throws Exception {
      return SqlValue.createForName("com.vertica.jdbc.Driver");
   }
   
	/**
	 * Each call builds a new SchemaQualifyingRewriter bound to this instance, with both flags set
	 * to true.
	 */
	@Override
	protected SchemaQualifyingRewriter createQueryProcessor() {
	   return new SchemaQualifyingRewriter(this, true, true);
	}

   /**
    * Catalog and schema names are read from the standard JDBC result columns TABLE_CAT and
    * TABLE_SCHEM.
    */
   @Override
	protected String readCatalog(ResultSetReader rs) throws Exception {
		return rs.getString("TABLE_CAT");
	}

	@Override
	protected String readSchema(ResultSetReader rs) throws Exception {
		return rs.getString("TABLE_SCHEM");
	}

	/**
	 * Builds the fixed table of native Vertica types, one NativeDataType per entry, in the order
	 * they are added. A typeName can appear more than once with different typeCodes: LONG VARCHAR,
	 * LONG VARBINARY and FLOAT each appear twice. createFormat is the DDL template, and its
	 * placeholders line up with the names in createParams, so for DECIMAL({0},{1}) precision fills
	 * {0} and scale fills {1}.
	 */
	@Override
	protected Vector createDataTypes() throws SQLException {
  		Vector dataTypes = new Vector();
  		
  		//several Vertica data types can be listed for the same type code

		NativeDataType vertica = new NativeDataType();
		vertica.typeName = "VARCHAR";
		vertica.typeCode = Types.VARCHAR;
		vertica.columnSize = 65000;
		vertica.createFormat = "VARCHAR({0})";
		vertica.createParams = "length";
		vertica.jdbcTypeName = "VARCHAR";
		vertica.useSsl = false;
		vertica.autoCommit = false;
		vertica.maxScale = null;
		vertica.minScale = null;
      dataTypes.add(vertica);

		vertica = new NativeDataType();
		vertica.typeName = "LONG VARCHAR";
		vertica.typeCode = Types.VARCHAR;
		vertica.columnSize = Integer.MAX_VALUE;
		vertica.createFormat = "LONG VARCHAR";
		vertica.createParams = null;
		vertica.jdbcTypeName = "VARCHAR";
		vertica.useSsl = false;
		vertica.autoCommit = false;
		vertica.maxScale = null;
		vertica.minScale = null;
      dataTypes.add(vertica);

		vertica = new NativeDataType();
		vertica.typeName = "CHAR";
		vertica.typeCode = Types.CHAR;
		vertica.columnSize = 65000;
		vertica.createFormat = "CHAR({0})";
		vertica.createParams = "length";
		vertica.jdbcTypeName = "CHAR";
		vertica.useSsl = false;
		vertica.autoCommit = false;
		vertica.maxScale = null;
		vertica.minScale = null;
      dataTypes.add(vertica);

		// This entry also sets reportedTypeCode, which the others leave alone except TIMESTAMPTZ.
		vertica = new NativeDataType();
		vertica.typeName = "LONG VARCHAR";
		vertica.reportedTypeCode = Types.VARCHAR;
		vertica.typeCode = Types.CHAR;
		vertica.columnSize = Integer.MAX_VALUE;
		vertica.createFormat = "LONG VARCHAR";
		vertica.createParams = null;
		vertica.jdbcTypeName = "CHAR";
		vertica.useSsl = false;
		vertica.autoCommit = false;
		vertica.maxScale = null;
		vertica.minScale = null;
      dataTypes.add(vertica);

		vertica = new NativeDataType();
		vertica.typeName = "BOOLEAN";
		vertica.typeCode = Types.BOOLEAN;
		vertica.columnSize = 1;
		vertica.createFormat = "BOOLEAN";
		vertica.createParams = null;
		vertica.jdbcTypeName = "BIT";
		vertica.useSsl = true;
		vertica.autoCommit = true;
		vertica.maxScale = null;
		vertica.minScale = null;
      dataTypes.add(vertica);
      
		vertica = new NativeDataType();
		vertica.typeName = "BINARY";
		vertica.typeCode = Types.BINARY;
		vertica.columnSize = 65000;
		vertica.createFormat = "BINARY({0})";
		vertica.createParams = "length";
		vertica.jdbcTypeName = "BINARY";
		vertica.useSsl = false;
		vertica.autoCommit = true;
		vertica.maxScale = null;
		vertica.minScale = null;
      dataTypes.add(vertica);
		
		vertica = new NativeDataType();
		vertica.typeName = "LONG VARBINARY";
		vertica.typeCode = Types.BINARY;
		vertica.columnSize = Integer.MAX_VALUE;
		vertica.createFormat = "LONG VARBINARY";
		vertica.createParams = null;
		vertica.jdbcTypeName = "BINARY";
		vertica.useSsl = false;
		vertica.autoCommit = true;
		vertica.maxScale = null;
		vertica.minScale = null;
      dataTypes.add(vertica);
		
		vertica = new NativeDataType();
		vertica.typeName = "VARBINARY";
		vertica.columnSize = 65000;
		vertica.createFormat = "VARBINARY({0})";
		vertica.createParams = "length";
		vertica.typeCode = Types.VARBINARY;
		vertica.jdbcTypeName = "VARBINARY";
		vertica.useSsl = false;
		vertica.autoCommit = true;
		vertica.maxScale = null;
		vertica.minScale = null;
      dataTypes.add(vertica);
		
		vertica = new NativeDataType();
		vertica.typeName = "LONG VARBINARY";
		vertica.typeCode = Types.VARBINARY;
		vertica.columnSize = Integer.MAX_VALUE;
		vertica.createFormat = "LONG VARBINARY";
		vertica.createParams = null;
		vertica.jdbcTypeName = "VARBINARY";
		vertica.useSsl = false;
		vertica.autoCommit = true;
		vertica.maxScale = null;
		vertica.minScale = null;
      dataTypes.add(vertica);
		
		vertica = new NativeDataType();
		vertica.typeName = "BIGINT";
		vertica.typeCode = Types.BIGINT;
		vertica.columnSize = 19;
		vertica.createFormat = "BIGINT";
		vertica.createParams = null;
		vertica.jdbcTypeName = "BIGINT";
		vertica.useSsl = true;
		vertica.autoCommit = true;
		vertica.maxScale = null;
		vertica.minScale = null;
       dataTypes.add(vertica);
		
		vertica = new NativeDataType();
		vertica.typeName = "INTEGER";
		vertica.typeCode = Types.INTEGER;
		vertica.columnSize = 10;
		vertica.createFormat = "INTEGER";
		vertica.createParams = null;
		vertica.jdbcTypeName = "INTEGER";
		vertica.useSsl = true;
		vertica.autoCommit = true;
		vertica.maxScale = null;
		vertica.minScale = null;
       dataTypes.add(vertica);
		
		vertica = new NativeDataType();
		vertica.typeName = "SMALLINT";
		vertica.typeCode = Types.SMALLINT;
		vertica.columnSize = 5;
		vertica.createFormat = "SMALLINT";
		vertica.createParams = null;
		vertica.jdbcTypeName = "SMALLINT";
		vertica.useSsl = true;
		vertica.autoCommit = true;
		vertica.maxScale = null;
		vertica.minScale = null;
       dataTypes.add(vertica);
		
		vertica = new NativeDataType();
		vertica.typeName = "FLOAT";
		vertica.typeCode = Types.FLOAT;
		vertica.columnSize = 24;
		vertica.createFormat = "FLOAT";
		vertica.createParams = null;
		vertica.jdbcTypeName = "FLOAT";
		vertica.useSsl = true;
		vertica.autoCommit = true;
		vertica.maxScale = null;
		vertica.minScale = null;
       dataTypes.add(vertica);
 		
		// This FLOAT entry differs from the one above only in typeCode DOUBLE, columnSize 53 and
		// jdbcTypeName DOUBLE. Both JDBC FLOAT and DOUBLE therefore create the native FLOAT.
		vertica = new NativeDataType();
		vertica.typeName = "FLOAT";
		vertica.typeCode = Types.DOUBLE;
		vertica.columnSize = 53;
		vertica.createFormat = "FLOAT";
		vertica.createParams = null;
		vertica.jdbcTypeName = "DOUBLE";
		vertica.useSsl = true;
		vertica.autoCommit = true;
		vertica.maxScale = null;
		vertica.minScale = null;
       dataTypes.add(vertica);
		
		vertica = new NativeDataType();
		vertica.typeName = "DECIMAL";
		vertica.typeCode = Types.DECIMAL;
		vertica.columnSize = 38;
		vertica.createFormat = "DECIMAL({0},{1})";
		vertica.createParams = "precision, scale";
		vertica.jdbcTypeName = "DECIMAL";
		vertica.useSsl = true;
		vertica.autoCommit = false;
		// DECIMAL is the only entry that sets maxScale and minScale, here 38 and 0, alongside its
		// precision and scale parameter list.
		vertica.maxScale = "38";
		vertica.minScale = "0";
       dataTypes.add(vertica);

 		vertica = new NativeDataType();
		vertica.typeName = "DATE";
		vertica.typeCode = Types.DATE;
		vertica.columnSize = 3;
		vertica.createFormat = "DATE";
		vertica.createParams = null;
		vertica.jdbcTypeName = "DATE";
		vertica.useSsl = true;
		vertica.autoCommit = true;
		vertica.maxScale = null;
		vertica.minScale = null;
 		dataTypes.add(vertica);

 		vertica = new NativeDataType();
		vertica.typeName = "TIME";
		vertica.typeCode = Types.TIME;
		vertica.columnSize = 5;
		vertica.createFormat = "TIME";
		vertica.createParams = null;
		vertica.jdbcTypeName = "TIME";
		vertica.useSsl = true;
		vertica.autoCommit = true;
		vertica.maxScale = null;
		vertica.minScale = null;
        dataTypes.add(vertica);

 		vertica = new NativeDataType();
		vertica.typeName = "TIMESTAMP";
		vertica.typeCode = Types.TIMESTAMP;
		vertica.columnSize = 8;
		vertica.createFormat = "TIMESTAMP";
		vertica.createParams = null;
		vertica.jdbcTypeName = "TIMESTAMP";
		vertica.useSsl = true;
		vertica.autoCommit = true;
		vertica.maxScale = null;
		vertica.minScale = null;
        dataTypes.add(vertica);

		// UUID uses code 66647, the same number mapDataType returns for Types.OTHER and lets
		// through unchanged.
		vertica = new NativeDataType();
		vertica.typeName = "UUID";
		vertica.typeCode = 66647;
		vertica.columnSize = 16;
		vertica.createFormat = "UUID";
		vertica.createParams = null;
		vertica.jdbcTypeName = "UUID";
		vertica.useSsl = false;
		vertica.autoCommit = false;
		vertica.maxScale = null;
		vertica.minScale = null;
        dataTypes.add(vertica);
        
   		// TIMESTAMPTZ has its own typeCode but reports itself as TIMESTAMP through
   		// reportedTypeCode.
   		vertica = new NativeDataType();
   		vertica.typeName = "TIMESTAMPTZ";
   		vertica.typeCode = 132184;
   		vertica.reportedTypeCode = Types.TIMESTAMP;
   		vertica.columnSize = 8;
   		vertica.createFormat = "TIMESTAMPTZ";
   		vertica.createParams = null;
   		vertica.jdbcTypeName = "TIMESTAMP_TZ";
   		vertica.useSsl = true;
   		vertica.autoCommit = true;
   		vertica.maxScale = null;
   		vertica.minScale = null;
   		dataTypes.add(vertica);
   		
  		return dataTypes;
	}
	
	/**
	 * Normalizes a JDBC type code to the set of codes this class handles. Codes listed in the
	 * large case group are returned unchanged, TINYINT among them.
	 */
	@Override
	protected int mapDataType(int type) {
		switch (type) {
         // Example: a BIT column such as a boolean flag reported by the driver comes back as
         // BOOLEAN.
         case Types.BIT:
            return Types.BOOLEAN;

         case Types.TINYINT:
         case Types.BIGINT:
         case Types.LONGVARBINARY:
         case Types.VARBINARY:
         case Types.BINARY:
         case Types.CHAR:
         case Types.DECIMAL:
         case Types.INTEGER:
         case Types.SMALLINT:
         case Types.FLOAT:
         case Types.DOUBLE:
         case Types.VARCHAR:
         case Types.BOOLEAN:
         case Types.DATE:
         case Types.TIME:
         case Types.TIMESTAMP:
         case Types.JAVA_OBJECT:
         case 66647: //UUID type code
            return type;

         // NUMERIC and DECIMAL both end up as DECIMAL, the code that the DECIMAL native type entry
         // carries.
         case Types.NUMERIC:
            return Types.DECIMAL;

         // Types.OTHER becomes 66647, the code of the UUID entry in createDataTypes.
         case Types.OTHER:
            return 66647;
		      	
         // Everything not listed falls to VARCHAR. Examples are Types.CLOB and the -99 default
         // that the column readers use when DATA_TYPE is missing.
         default:
            //if all else fails then return the most forgivable datatype
         	return Types.VARCHAR;
		}
	}

   /**
    * Returns a fixed description whose first value wraps a name in double quotes through %s, so
    * orders becomes "orders"; the parameter marker is ?.
    */
   @Override
   public DatabaseInfo getDatabaseInfo() throws Exception {
      return new DatabaseInfo("\"%s\"", "?", true, false, true, false, false);
   }
   
   /**
    * A null argument with dataType 0 and type 0 or 2 is sent as setObject(index, null) with no SQL
    * type. Every other combination goes to the base implementation.
    */
   @Override
   protected void setParam(PreparedStatement ps, int index, String value, int dataType, Object arg, int type) throws Exception {
      if ((type == 0 || type == 2) && arg == null && dataType == 0) {
         ps.setObject(index, null);
      } else {
         super.setParam(ps, index, value, dataType, arg, type);
      }
   }
    
   /**
    * Describes each result column from ResultSetMetaData, turning JDBC's 1-based column number
    * into a 0-based ordinal. Table name and alias come from the parse tree only when it has
    * exactly one entry per result column, so that index idx lines up.
    */
   @Override
   protected List<ResultColumnInfo> describeColumns(ResultSet rs, ResultNode parseTree) throws Exception {
      ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = rs.getMetaData().getColumnCount();
		List<ResultColumnInfo> columns = new ArrayList<ResultColumnInfo>(); 
		for (int idx = 0; idx < columnCount; idx++) {
		   int column = idx + 1;
		   String catalogName = null;
		   // Any Throwable from getCatalogName is swallowed and the catalog stays null.
		   try {
		      catalogName = metaData.getCatalogName(column);
		   } catch (Throwable e) {
		      //some dbs don't support this feature
		   }
         String schema = metaData.getSchemaName(column);

         String table = null;
         String tableAlias = null;
      
         if (parseTree != null  && parseTree.createEntries() != null 
               && parseTree.createEntries().size() == columnCount) {
            TableSource result = this.getTableAt(parseTree, idx); 
            if (result != null) {
               table = result.getName();
               tableAlias = result.getAlias();
            }
         }
         // Without a usable parse-tree entry, the driver's table name is used, "" when null, and
         // the alias is set equal to it.
         if (table == null) {
            table = metaData.getTableName(column) == null ?  "" : metaData.getTableName(column);
            tableAlias = table;
         }
         // The JDBC column label, which reflects an AS alias, serves as both the column name and
         // the column alias.
         String columnName = metaData.getColumnLabel(column);
         int dataType = mapDataType(metaData.getColumnType(column));

	     String columnTypeName = metaData.getColumnTypeName(column);
	     // Interval types are matched case-insensitively anywhere in the type name and reported as
	     // VARCHAR, matching how readColumnInfo treats SQL_DATETIME_SUB 10.
	     if (StringUtil.contains(metaData.getColumnTypeName(column), "interval", true)) {
	        dataType = Types.VARCHAR;
	     }
         int length = metaData.getColumnDisplaySize(column);

	      List<String> customPropertyNames = new ArrayList<String>();
	      customPropertyNames.add("SystemDataType");
	      customPropertyNames.add(columnTypeName);

         // Here nullable is isNullable != 0, so JDBC's unknown (2) counts as nullable, unlike
         // readColumnInfo.
         columns.add(new ResultColumnInfo(
               (column - 1), //ordinalIndex
               catalogName,  //catalogName
               schema,     //schemaName
               table,      //tableName
               tableAlias, //tableAlias
               columnName, //columnName
               columnName, //columnAlias
               dataType, 
               0, 
               length, 
               metaData.getPrecision(column),
               metaData.getScale(column), 
               false, 
               false, 
               false, 
               metaData.isNullable(column) != 0, 
               metaData.isReadOnly(column), 
               false, 
               metaData.isAutoIncrement(column), 
               null,
               null, customPropertyNames));
      }
      return columns;
   }
 

	// ////////////////////////////////////////////////////////////////////////
	// internal implementation
	// ////////////////////////////////////////////////////////////////////////

	public static boolean acceptsUrl(String driverClass) {
		// True only for a non-empty driver class name equal, ignoring case, to
		// com.vertica.jdbc.Driver. The argument is compared as a class name.
		return !StringUtil.isEmpty(driverClass) &&  
		   StringUtil.equalsIgnoreCaseDefault(driverClass, "com.vertica.jdbc.Driver");
	}

	/**
	 * Wraps identifier in double quotes through the shared encoder. If encoding throws, the
	 * failure is logged and the identifier is returned unchanged.
	 */
	private String encodeIdentity(String identifier) {
		try {
			return VerticaMetaData.encoder.printJoined(identifier, "\"", "\"");
		} catch (Exception e) {
			//return original
			log(2, "Unable to encode identity '{0}' string. Error: {1}", new Object[] {identifier, e.getMessage()});
		}
		return identifier;
	}

	/**
	 * Rebuilds each MergeUpdateAction's entries as NamedColumn objects with the same local name,
	 * namespace and parent type and a null first argument. Other when clauses keep their place and
	 * order. The same MergeStatement is changed and returned, so the caller's tree is altered.
	 */
	private ResultNode convertStatement(MergeStatement mergeStatement) {
		    
	      CloneableList<MergeWhenClause> whenClauses = mergeStatement.getWhenClauses();
	      CloneableList<MergeWhenClause> newWhenClauses = new CloneableList<MergeWhenClause>();
	      
	      for (int idx = 0; idx < whenClauses.size(); idx++) {
	         //UPDATE
	         if (whenClauses.get(idx) instanceof MergeUpdateAction) {
	            CloneableList<NamedTypeBase> clauseEntries = ((MergeUpdateAction) whenClauses.get(idx)).getEntries();
               CloneableList<NamedTypeBase> newClauseEntries = new CloneableList<NamedTypeBase>();
               for (int idx2 = 0; idx2 < clauseEntries.size(); idx2++) {
                  NamedTypeBase entry = clauseEntries.get(idx2);
                  NamedColumn column = new NamedColumn(null, entry.getLocalName(), entry.getNamespace(), entry.getParentType());
                  newClauseEntries.add(column);
               }
               newWhenClauses.add(new MergeUpdateAction(newClauseEntries));

	         //other clauses are kept as they are
	         } else {
	            newWhenClauses.add(whenClauses.get(idx));
	         }
	      }
	      mergeStatement.setWhenClauses(newWhenClauses);
	      return mergeStatement;
	}

	/**
	 * Builds and runs one MERGE from the source (alias S) into the target (alias D) over the given
	 * columns. Every column, key columns included, is set on update and inserted. Example with key
	 * id and column name: MERGE INTO t AS D USING s AS S ON (D.id=S.id) WHEN MATCHED THEN UPDATE
	 * SET id=S.id, name=S.name WHEN NOT MATCHED THEN INSERT (id, name) VALUES (S.id, S.name);
	 * column names appear as quoteIdentifier returns them.
	 */
	private void executeMerge(TableSource sourceNode, ColumnDescriptor[] columns, TableSource targetNode, CacheWriteOptions parseOptions) throws Exception {
	   String sourceTable = getFullTableName(sourceNode);
	   String sourceQualifier = "S";
	   String destinationTable = getFullTableName(targetNode);
	   String destinationQualifier = "D";
	   
	   /*
	    * MERGE INTO <target> AS D USING <source> AS S ON (<condition>)
	    * [WHEN MATCHED THEN UPDATE SET col = S.col, ...]
	    * WHEN NOT MATCHED THEN INSERT (col, ...) VALUES (S.col, ...);
	    * The condition uses the key columns, or all other columns if there are no key columns.
       */	   
	   
	   StringBuilder where = new StringBuilder();
	   StringBuilder nonKeyWhere = new StringBuilder();
	   StringBuilder update = new StringBuilder();
	   StringBuilder insert = new StringBuilder();
	   StringBuilder insertValues = new StringBuilder();
	   for (ColumnDescriptor column : columns) {
	      String col = quoteIdentifier(column.getColumnName());
	      String columnName = col;
	      // DbUtils.isKeyColumn decides which columns are keys from the write options. With no key
	      // columns, ON compares every column, so a row matches only when all compared values are
	      // equal. Under SQL's = a null in any compared column never matches, and that row is
	      // inserted instead.
	      if (DbUtils.isKeyColumn(column, parseOptions)) {
	         if (where.length() > 0)
	            where.append(" AND ");
	         where.append(destinationQualifier).append(".").append(columnName);
	         where.append("=");
	         where.append(sourceQualifier).append(".").append(col);
	      } else {
	         if (nonKeyWhere.length() > 0)
	            nonKeyWhere.append(" AND ");
	         nonKeyWhere.append(destinationQualifier).append(".").append(columnName);
	         nonKeyWhere.append("=");
	         nonKeyWhere.append(sourceQualifier).append(".").append(col);
	      }
	      if (update.length() > 0)
	         update.append(", ");
	      update.append(columnName);
	      update.append("="); 
	      update.append(sourceQualifier).append(".").append(col); 	      
	      if (insert.length() > 0)
	         insert.append(", ");
	      insert.append(columnName);
	      if (insertValues.length() > 0)
	         insertValues.append(", ");
	      insertValues.append(sourceQualifier).append(".").append(col);
	   }

      StringBuilder sql = new StringBuilder();
	   sql.append("MERGE INTO ").append(destinationTable).append(" AS " + destinationQualifier).append(" USING ");
	   sql.append(" ").append(sourceTable);
	   sql.append(" AS " + sourceQualifier);
	   sql.append(" ON (").append(where.length() > 0 ? where :nonKeyWhere).append(")");
	   // mergeTable guarantees at least one column, so update is never empty there and the WHEN
	   // MATCHED clause is always present.
	   sql.append(update.length() > 0 ? (" WHEN MATCHED THEN UPDATE SET " + update) : "");
	   sql.append(" WHEN NOT MATCHED THEN");
	   sql.append(" INSERT (").append(insert).append(")");
	   sql.append(" VALUES (").append(insertValues).append(");");
	   
	   ResultSetReader rs = null; 
	   try {
	      // The MERGE runs through the query path with an empty parameter list. Any reader
	      // returned is closed, and errors from close are ignored.
	      rs = executeSimpleQuery(sql.toString(), new SqlParameterList());
	   } finally {
	      if (rs != null) {
	         try {
	            rs.close();
	         } catch (Exception exc) {
	         }
	      }
	   }
	}
}
