package cdata.jdbc.xbase;

import SelveVik.AbstractConnection;
import SelveVik.DriverInfo2;
import SelveVik.XBaseDriver;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The database metadata of a connection. The catalog lists are queries of the system tables
 * (sys_tables, sys_tablecolumns, sys_indexes, ...) run on the connection itself, with the result
 * columns named as DatabaseMetaData defines them; the capabilities come from sys_sqlinfo and
 * sys_information.
 */
public class xBaseDatabaseMetaData implements DatabaseMetaData {

  /** The escape character of the name patterns, as the system tables read LIKE patterns. */
  private static final String SEARCH_ESCAPE = "\\";

  private final AbstractConnection connection;
  private Map<String, String> sqlInfo;
  private String[] productInfo;

  public xBaseDatabaseMetaData(AbstractConnection connection) {
    this.connection = connection;
  }

  // ---- system table queries

  /** A WHERE clause whose values are all passed as parameters. */
  private static final class Where {
    private final StringBuilder text = new StringBuilder();
    private final List<Object> values = new ArrayList<Object>();

    private Where add(String condition, Object value) {
      text.append(text.length() == 0 ? " WHERE " : " AND ").append(condition);
      if (value != null) {
        values.add(value);
      }
      return this;
    }

    /** An exact name: null leaves the column out, "" asks for rows without a name. */
    Where name(String column, String value) {
      if (value == null) {
        return this;
      }
      return value.length() == 0 ? add(column + " IS NULL", null) : add(column + " = ?", value);
    }

    /** A name pattern with % and _ wildcards; null and "%" leave the column out. */
    Where pattern(String column, String value) {
      if (value == null || "%".equals(value)) {
        return this;
      }
      if (value.indexOf('%') < 0 && value.indexOf('_') < 0) {
        return name(column, value);
      }
      return add(column + " LIKE ?", value);
    }

    Where in(String column, String[] values) {
      if (values == null || values.length == 0) {
        return this;
      }
      StringBuilder marks = new StringBuilder();
      for (int i = 0; i < values.length; i++) {
        marks.append(i == 0 ? "?" : ", ?");
      }
      add(column + " IN (" + marks + ")", null);
      for (String value : values) {
        this.values.add(value);
      }
      return this;
    }

    Where is(String condition, Object value) {
      return add(condition, value);
    }
  }

  private ResultSet query(String select, Where where, String orderBy) throws SQLException {
    String sql = select + ((where != null) ? where.text.toString() : "") + ((orderBy != null) ? " ORDER BY " + orderBy : "");
    PreparedStatement statement = this.connection.prepareStatement(sql);
    try {
      if (where != null) {
        for (int i = 0; i < where.values.size(); i++) {
          statement.setObject(i + 1, where.values.get(i));
        }
      }
      // Closing the result set closes its cursor; the statements do not close on completion, so
      // this one is released when it is collected (AbstractStatement.finalize).
      return statement.executeQuery();
    } catch (SQLException e) {
      statement.close();
      throw e;
    }
  }

  /** The result columns of a list this driver has no entries for; the query returns no row. */
  private ResultSet emptyList(String columns) throws SQLException {
    return query("SELECT " + columns + " FROM sys_sqlinfo", new Where().is("1 = 0", null), null);
  }

  /** The NAME/VALUE pairs of sys_sqlinfo, read once. */
  private String sqlInfo(String name) throws SQLException {
    if (this.sqlInfo == null) {
      Map<String, String> values = new HashMap<String, String>();
      Statement statement = this.connection.createStatement();
      try {
        ResultSet rs = statement.executeQuery("SELECT NAME, VALUE FROM sys_sqlinfo");
        while (rs.next()) {
          values.put(rs.getString(1).toUpperCase(), rs.getString(2));
        }
      } finally {
        statement.close();
      }
      this.sqlInfo = values;
    }
    return this.sqlInfo.get(name);
  }

  private boolean sqlInfoIsYes(String name) throws SQLException {
    String value = sqlInfo(name);
    return value != null && !value.isEmpty() && !"NO".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value);
  }

  private boolean sqlInfoContains(String name, String item) throws SQLException {
    String value = sqlInfo(name);
    if (value == null) {
      return false;
    }
    for (String part : value.split(",")) {
      if (part.trim().equalsIgnoreCase(item)) {
        return true;
      }
    }
    return false;
  }

  /** Product and Version of sys_information, read once. */
  private String productInfo(int index) throws SQLException {
    if (this.productInfo == null) {
      String[] values = new String[2];
      Statement statement = this.connection.createStatement();
      try {
        ResultSet rs = statement.executeQuery("SELECT Product, Version FROM sys_information");
        if (rs.next()) {
          values[0] = rs.getString(1);
          values[1] = rs.getString(2);
        }
      } finally {
        statement.close();
      }
      this.productInfo = values;
    }
    return this.productInfo[index];
  }

  /** The leading number of the n-th dotted part of a version, 0 when there is none. */
  private static int versionPart(String version, int n) {
    if (version == null) {
      return 0;
    }
    String[] parts = version.trim().split("[.\\s]");
    if (n >= parts.length) {
      return 0;
    }
    int end = 0;
    while (end < parts[n].length() && Character.isDigit(parts[n].charAt(end))) {
      end++;
    }
    return end == 0 ? 0 : Integer.parseInt(parts[n].substring(0, end));
  }

  // ---- catalog lists

  public ResultSet getCatalogs() throws SQLException {
    return query("SELECT CatalogName AS TABLE_CAT FROM sys_catalogs", null, "CatalogName");
  }

  public ResultSet getSchemas() throws SQLException {
    return getSchemas(null, null);
  }

  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    return query("SELECT SchemaName AS TABLE_SCHEM, CatalogName AS TABLE_CATALOG FROM sys_schemas",
        new Where().name("CatalogName", catalog).pattern("SchemaName", schemaPattern), "CatalogName, SchemaName");
  }

  public ResultSet getTableTypes() throws SQLException {
    return query("SELECT Name AS TABLE_TYPE FROM sys_tableTypes", null, "Name");
  }

  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
    return query("SELECT CatalogName AS TABLE_CAT, SchemaName AS TABLE_SCHEM, TableName AS TABLE_NAME, TableType AS TABLE_TYPE,"
        + " Description AS REMARKS, NULL AS TYPE_CAT, NULL AS TYPE_SCHEM, NULL AS TYPE_NAME, NULL AS SELF_REFERENCING_COL_NAME,"
        + " NULL AS REF_GENERATION FROM sys_tables",
        new Where().name("CatalogName", catalog).pattern("SchemaName", schemaPattern).pattern("TableName", tableNamePattern)
            .in("TableType", types),
        "TableType, CatalogName, SchemaName, TableName");
  }

  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    // Ordinal counts from 0 in sys_tablecolumns and ORDINAL_POSITION from 1.
    return query("SELECT CatalogName AS TABLE_CAT, SchemaName AS TABLE_SCHEM, TableName AS TABLE_NAME, ColumnName AS COLUMN_NAME,"
        + " DataType AS DATA_TYPE, DataTypeName AS TYPE_NAME, Length AS COLUMN_SIZE, NULL AS BUFFER_LENGTH,"
        + " NumericScale AS DECIMAL_DIGITS, 10 AS NUM_PREC_RADIX,"
        + " CASE WHEN IsNullable = true THEN " + columnNullable + " ELSE " + columnNoNulls + " END AS NULLABLE,"
        + " Description AS REMARKS, ColumnDefault AS COLUMN_DEF, NULL AS SQL_DATA_TYPE, NULL AS SQL_DATETIME_SUB,"
        + " Length AS CHAR_OCTET_LENGTH, Ordinal + 1 AS ORDINAL_POSITION,"
        + " CASE WHEN IsNullable = true THEN 'YES' ELSE 'NO' END AS IS_NULLABLE,"
        + " NULL AS SCOPE_CATALOG, NULL AS SCOPE_SCHEMA, NULL AS SCOPE_TABLE, NULL AS SOURCE_DATA_TYPE,"
        + " CASE WHEN IsAutoIncrement = true THEN 'YES' ELSE 'NO' END AS IS_AUTOINCREMENT,"
        + " CASE WHEN IsGeneratedColumn = true THEN 'YES' ELSE 'NO' END AS IS_GENERATEDCOLUMN FROM sys_tablecolumns",
        new Where().name("CatalogName", catalog).pattern("SchemaName", schemaPattern).pattern("TableName", tableNamePattern)
            .pattern("ColumnName", columnNamePattern),
        "CatalogName, SchemaName, TableName, Ordinal");
  }

  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    // IsPseudoColumn is an input of sys_tablecolumns: set, it lists the pseudo columns.
    return query("SELECT CatalogName AS TABLE_CAT, SchemaName AS TABLE_SCHEM, TableName AS TABLE_NAME, ColumnName AS COLUMN_NAME,"
        + " DataType AS DATA_TYPE, Length AS COLUMN_SIZE, NumericScale AS DECIMAL_DIGITS, 10 AS NUM_PREC_RADIX,"
        + " 'NO_USAGE_RESTRICTIONS' AS COLUMN_USAGE, Description AS REMARKS, Length AS CHAR_OCTET_LENGTH,"
        + " CASE WHEN IsNullable = true THEN 'YES' ELSE 'NO' END AS IS_NULLABLE FROM sys_tablecolumns",
        new Where().name("CatalogName", catalog).pattern("SchemaName", schemaPattern).pattern("TableName", tableNamePattern)
            .pattern("ColumnName", columnNamePattern).is("IsPseudoColumn = ?", "true"),
        "CatalogName, SchemaName, TableName, ColumnName");
  }

  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
    // The key columns identify a row for as long as the session lasts.
    Where where = new Where().name("CatalogName", catalog).name("SchemaName", schema).name("TableName", table).is("IsKey = ?", "true");
    if (!nullable) {
      where.is("IsNullable = ?", "false");
    }
    return query("SELECT " + bestRowSession + " AS SCOPE, ColumnName AS COLUMN_NAME, DataType AS DATA_TYPE, DataTypeName AS TYPE_NAME,"
        + " Length AS COLUMN_SIZE, NULL AS BUFFER_LENGTH, NumericScale AS DECIMAL_DIGITS, " + bestRowNotPseudo
        + " AS PSEUDO_COLUMN FROM sys_tablecolumns", where, "Ordinal");
  }

  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
    return emptyList("NULL AS SCOPE, NULL AS COLUMN_NAME, NULL AS DATA_TYPE, NULL AS TYPE_NAME, NULL AS COLUMN_SIZE,"
        + " NULL AS BUFFER_LENGTH, NULL AS DECIMAL_DIGITS, NULL AS PSEUDO_COLUMN");
  }

  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    return query("SELECT CatalogName AS TABLE_CAT, SchemaName AS TABLE_SCHEM, TableName AS TABLE_NAME, ColumnName AS COLUMN_NAME,"
        + " Ordinal_Position AS KEY_SEQ, IndexName AS PK_NAME FROM sys_indexes",
        new Where().name("CatalogName", catalog).name("SchemaName", schema).name("TableName", table).is("IsPrimary = ?", "true"),
        "ColumnName");
  }

  private static final String KEY_COLUMNS = "SELECT ReferencedCatalogName AS PKTABLE_CAT, ReferencedSchemaName AS PKTABLE_SCHEM,"
      + " ReferencedTableName AS PKTABLE_NAME, ReferencedColumnName AS PKCOLUMN_NAME, CatalogName AS FKTABLE_CAT,"
      + " SchemaName AS FKTABLE_SCHEM, TableName AS FKTABLE_NAME, ColumnName AS FKCOLUMN_NAME, KeySeq AS KEY_SEQ,"
      + " UpdateRule AS UPDATE_RULE, DeleteRule AS DELETE_RULE, ForeignKeyName AS FK_NAME, PrimaryKeyName AS PK_NAME, "
      + importedKeyNotDeferrable + " AS DEFERRABILITY FROM sys_foreignkeys";

  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
    // Each row of sys_foreignkeys names the foreign key's own table first and the referenced
    // table after it; the type says which side the lookup names.
    return query(KEY_COLUMNS,
        new Where().is("ForeignKeyType = ?", "FOREIGNKEY_TYPE_IMPORT").name("CatalogName", catalog).name("SchemaName", schema)
            .name("TableName", table),
        "ReferencedCatalogName, ReferencedSchemaName, ReferencedTableName, KeySeq");
  }

  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
    return query(KEY_COLUMNS,
        new Where().is("ForeignKeyType = ?", "FOREIGNKEY_TYPE_EXPORT").name("ReferencedCatalogName", catalog)
            .name("ReferencedSchemaName", schema).name("ReferencedTableName", table),
        "CatalogName, SchemaName, TableName, KeySeq");
  }

  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog,
      String foreignSchema, String foreignTable) throws SQLException {
    return query(KEY_COLUMNS,
        new Where().is("ForeignKeyType = ?", "FOREIGNKEY_TYPE_IMPORT").name("CatalogName", foreignCatalog)
            .name("SchemaName", foreignSchema).name("TableName", foreignTable).name("ReferencedCatalogName", parentCatalog)
            .name("ReferencedSchemaName", parentSchema).name("ReferencedTableName", parentTable),
        "CatalogName, SchemaName, TableName, KeySeq");
  }

  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
    Where where = new Where().name("CatalogName", catalog).name("SchemaName", schema).name("TableName", table);
    if (unique) {
      where.is("IsUnique = ?", "true");
    }
    return query("SELECT CatalogName AS TABLE_CAT, SchemaName AS TABLE_SCHEM, TableName AS TABLE_NAME,"
        + " CASE WHEN IsUnique = true THEN 0 ELSE 1 END AS NON_UNIQUE, NULL AS INDEX_QUALIFIER, IndexName AS INDEX_NAME,"
        + " [Type] AS TYPE, Ordinal_Position AS ORDINAL_POSITION, ColumnName AS COLUMN_NAME, SortOrder AS ASC_OR_DESC,"
        + " NULL AS CARDINALITY, NULL AS PAGES, NULL AS FILTER_CONDITION FROM sys_indexes",
        where, "IndexName, Ordinal_Position");
  }

  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
    return query("SELECT CatalogName AS PROCEDURE_CAT, SchemaName AS PROCEDURE_SCHEM, ProcedureName AS PROCEDURE_NAME,"
        + " NULL AS RESERVED1, NULL AS RESERVED2, NULL AS RESERVED3, Description AS REMARKS, " + procedureResultUnknown
        + " AS PROCEDURE_TYPE, SpecificName AS SPECIFIC_NAME FROM sys_procedures",
        new Where().name("CatalogName", catalog).pattern("SchemaName", schemaPattern).pattern("ProcedureName", procedureNamePattern),
        "CatalogName, SchemaName, ProcedureName, SpecificName");
  }

  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
    // Direction holds the DatabaseMetaData column kinds (in, in/out, result, out, return).
    return query("SELECT CatalogName AS PROCEDURE_CAT, SchemaName AS PROCEDURE_SCHEM, ProcedureName AS PROCEDURE_NAME,"
        + " ColumnName AS COLUMN_NAME, Direction AS COLUMN_TYPE, DataType AS DATA_TYPE, DataTypeName AS TYPE_NAME,"
        + " NumericPrecision AS PRECISION, Length AS LENGTH, NumericScale AS SCALE, 10 AS RADIX,"
        + " CASE WHEN IsNullable = true THEN " + procedureNullable + " ELSE " + procedureNoNulls + " END AS NULLABLE,"
        + " Description AS REMARKS, [Default] AS COLUMN_DEF, NULL AS SQL_DATA_TYPE, NULL AS SQL_DATETIME_SUB,"
        + " Length AS CHAR_OCTET_LENGTH, Ordinal AS ORDINAL_POSITION,"
        + " CASE WHEN IsNullable = true THEN 'YES' ELSE 'NO' END AS IS_NULLABLE, SpecificName AS SPECIFIC_NAME"
        + " FROM sys_procedureparameters",
        new Where().name("CatalogName", catalog).pattern("SchemaName", schemaPattern).pattern("ProcedureName", procedureNamePattern)
            .pattern("ColumnName", columnNamePattern),
        "CatalogName, SchemaName, ProcedureName, SpecificName, Ordinal");
  }

  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
    return query("SELECT CatalogName AS FUNCTION_CAT, SchemaName AS FUNCTION_SCHEM, FunctionName AS FUNCTION_NAME,"
        + " Description AS REMARKS, " + functionResultUnknown + " AS FUNCTION_TYPE, SpecificName AS SPECIFIC_NAME FROM sys_functions",
        new Where().name("CatalogName", catalog).pattern("SchemaName", schemaPattern).pattern("FunctionName", functionNamePattern),
        "CatalogName, SchemaName, FunctionName, SpecificName");
  }

  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
    return query("SELECT CatalogName AS FUNCTION_CAT, SchemaName AS FUNCTION_SCHEM, FunctionName AS FUNCTION_NAME,"
        + " ColumnName AS COLUMN_NAME, Direction AS COLUMN_TYPE, DataType AS DATA_TYPE, DataTypeName AS TYPE_NAME,"
        + " NumericPrecision AS PRECISION, Length AS LENGTH, NumericScale AS SCALE, 10 AS RADIX,"
        + " CASE WHEN IsNullable = true THEN " + functionNullable + " ELSE " + functionNoNulls + " END AS NULLABLE,"
        + " Description AS REMARKS, Length AS CHAR_OCTET_LENGTH, Ordinal AS ORDINAL_POSITION,"
        + " CASE WHEN IsNullable = true THEN 'YES' ELSE 'NO' END AS IS_NULLABLE, SpecificName AS SPECIFIC_NAME"
        + " FROM sys_functionparameters",
        new Where().name("CatalogName", catalog).pattern("SchemaName", schemaPattern).pattern("FunctionName", functionNamePattern)
            .pattern("ColumnName", columnNamePattern),
        "CatalogName, SchemaName, FunctionName, SpecificName, Ordinal");
  }

  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
    return emptyList("NULL AS TABLE_CAT, NULL AS TABLE_SCHEM, NULL AS TABLE_NAME, NULL AS COLUMN_NAME, NULL AS GRANTOR,"
        + " NULL AS GRANTEE, NULL AS PRIVILEGE, NULL AS IS_GRANTABLE");
  }

  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    return emptyList("NULL AS TABLE_CAT, NULL AS TABLE_SCHEM, NULL AS TABLE_NAME, NULL AS GRANTOR, NULL AS GRANTEE,"
        + " NULL AS PRIVILEGE, NULL AS IS_GRANTABLE");
  }

  public ResultSet getTypeInfo() throws SQLException {
    return emptyList("NULL AS TYPE_NAME, NULL AS DATA_TYPE, NULL AS PRECISION, NULL AS LITERAL_PREFIX, NULL AS LITERAL_SUFFIX,"
        + " NULL AS CREATE_PARAMS, NULL AS NULLABLE, NULL AS CASE_SENSITIVE, NULL AS SEARCHABLE, NULL AS UNSIGNED_ATTRIBUTE,"
        + " NULL AS FIXED_PREC_SCALE, NULL AS AUTO_INCREMENT, NULL AS LOCAL_TYPE_NAME, NULL AS MINIMUM_SCALE,"
        + " NULL AS MAXIMUM_SCALE, NULL AS SQL_DATA_TYPE, NULL AS SQL_DATETIME_SUB, NULL AS NUM_PREC_RADIX");
  }

  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
    return emptyList("NULL AS TYPE_CAT, NULL AS TYPE_SCHEM, NULL AS TYPE_NAME, NULL AS CLASS_NAME, NULL AS DATA_TYPE,"
        + " NULL AS REMARKS, NULL AS BASE_TYPE");
  }

  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
    return emptyList("NULL AS TYPE_CAT, NULL AS TYPE_SCHEM, NULL AS TYPE_NAME, NULL AS SUPERTYPE_CAT, NULL AS SUPERTYPE_SCHEM,"
        + " NULL AS SUPERTYPE_NAME");
  }

  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    return emptyList("NULL AS TABLE_CAT, NULL AS TABLE_SCHEM, NULL AS TABLE_NAME, NULL AS SUPERTABLE_NAME");
  }

  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
    return emptyList("NULL AS TYPE_CAT, NULL AS TYPE_SCHEM, NULL AS TYPE_NAME, NULL AS ATTR_NAME, NULL AS DATA_TYPE,"
        + " NULL AS ATTR_TYPE_NAME, NULL AS ATTR_SIZE, NULL AS DECIMAL_DIGITS, NULL AS NUM_PREC_RADIX, NULL AS NULLABLE,"
        + " NULL AS REMARKS, NULL AS ATTR_DEF, NULL AS SQL_DATA_TYPE, NULL AS SQL_DATETIME_SUB, NULL AS CHAR_OCTET_LENGTH,"
        + " NULL AS ORDINAL_POSITION, NULL AS IS_NULLABLE, NULL AS SCOPE_CATALOG, NULL AS SCOPE_SCHEMA, NULL AS SCOPE_TABLE,"
        + " NULL AS SOURCE_DATA_TYPE");
  }

  public ResultSet getClientInfoProperties() throws SQLException {
    return emptyList("NULL AS NAME, NULL AS MAX_LEN, NULL AS DEFAULT_VALUE, NULL AS DESCRIPTION");
  }

  // ---- the connection, product and driver

  public Connection getConnection() throws SQLException {
    return (Connection) this.connection;
  }

  public String getURL() throws SQLException {
    // The driver keeps the connection's URL under this name.
    return this.connection.getSchemaName();
  }

  public String getUserName() throws SQLException {
    return this.connection.getSession().getProperty("user");
  }

  public boolean isReadOnly() throws SQLException {
    return this.connection.isReadOnly();
  }

  public String getDatabaseProductName() throws SQLException {
    String product = productInfo(0);
    return (product != null) ? product : DriverInfo2.dataSourceName;
  }

  public String getDatabaseProductVersion() throws SQLException {
    return productInfo(1);
  }

  public int getDatabaseMajorVersion() throws SQLException {
    return versionPart(productInfo(1), 0);
  }

  public int getDatabaseMinorVersion() throws SQLException {
    return versionPart(productInfo(1), 1);
  }

  public String getDriverName() throws SQLException {
    return DriverInfo2.dataSourceName + " JDBC Driver";
  }

  public String getDriverVersion() throws SQLException {
    return getDriverMajorVersion() + "." + getDriverMinorVersion();
  }

  public int getDriverMajorVersion() {
    try {
      return new XBaseDriver().getMajorVersion();
    } catch (SQLException e) {
      return 0;
    }
  }

  public int getDriverMinorVersion() {
    try {
      return new XBaseDriver().getMinorVersion();
    } catch (SQLException e) {
      return 0;
    }
  }

  public int getJDBCMajorVersion() throws SQLException {
    return 4;
  }

  public int getJDBCMinorVersion() throws SQLException {
    return 2;
  }

  public int getSQLStateType() throws SQLException {
    return sqlStateSQL;
  }

  // ---- SQL capabilities, from sys_sqlinfo

  public String getIdentifierQuoteString() throws SQLException {
    String open = sqlInfo("IDENTIFIER_QUOTE_OPEN_CHAR");
    // JDBC has one quote for both ends; for a pair such as [ ] the parser's symmetric double
    // quote is given instead.
    if (open != null && open.equals(sqlInfo("IDENTIFIER_QUOTE_CLOSE_CHAR"))) {
      return open;
    }
    return "\"";
  }

  public String getSQLKeywords() throws SQLException {
    return "";
  }

  public String getNumericFunctions() throws SQLException {
    String value = sqlInfo("NUMERIC_FUNCTIONS");
    return (value != null) ? value : "";
  }

  public String getStringFunctions() throws SQLException {
    String value = sqlInfo("STRING_FUNCTIONS");
    return (value != null) ? value : "";
  }

  public String getSystemFunctions() throws SQLException {
    return "";
  }

  public String getTimeDateFunctions() throws SQLException {
    String value = sqlInfo("TIMEDATE_FUNCTIONS");
    return (value != null) ? value : "";
  }

  public String getSearchStringEscape() throws SQLException {
    return SEARCH_ESCAPE;
  }

  public String getExtraNameCharacters() throws SQLException {
    return "";
  }

  public boolean supportsGroupBy() throws SQLException {
    return sqlInfoIsYes("GROUP_BY");
  }

  public boolean supportsGroupByUnrelated() throws SQLException {
    return sqlInfoContains("GROUP_BY", "NO_RELATION");
  }

  public boolean supportsGroupByBeyondSelect() throws SQLException {
    return sqlInfoContains("GROUP_BY", "NO_RELATION");
  }

  public boolean supportsOuterJoins() throws SQLException {
    return sqlInfoIsYes("OUTER_JOINS");
  }

  public boolean supportsFullOuterJoins() throws SQLException {
    return sqlInfoContains("OJ_CAPABILITIES", "FULL");
  }

  public boolean supportsLimitedOuterJoins() throws SQLException {
    return sqlInfoIsYes("OUTER_JOINS");
  }

  public boolean supportsSubqueriesInComparisons() throws SQLException {
    return sqlInfoContains("SUBQUERIES", "COMPARISON");
  }

  public boolean supportsSubqueriesInExists() throws SQLException {
    return sqlInfoContains("SUBQUERIES", "EXISTS");
  }

  public boolean supportsSubqueriesInIns() throws SQLException {
    return sqlInfoContains("SUBQUERIES", "IN");
  }

  public boolean supportsSubqueriesInQuantifieds() throws SQLException {
    return sqlInfoContains("SUBQUERIES", "QUANTIFIED");
  }

  public boolean supportsCorrelatedSubqueries() throws SQLException {
    return sqlInfoContains("SUBQUERIES", "CORRELATED_SUBQUERIES");
  }

  public boolean supportsTransactions() throws SQLException {
    return sqlInfoIsYes("SUPPORT_TRANSACTION");
  }

  public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
    return supportsTransactions() ? level != Connection.TRANSACTION_NONE : level == Connection.TRANSACTION_NONE;
  }

  public int getDefaultTransactionIsolation() throws SQLException {
    return supportsTransactions() ? Connection.TRANSACTION_READ_COMMITTED : Connection.TRANSACTION_NONE;
  }

  public boolean supportsMultipleTransactions() throws SQLException {
    return supportsTransactions();
  }

  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
    return false;
  }

  public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
    return supportsTransactions();
  }

  public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
    return false;
  }

  public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
    return false;
  }

  public boolean supportsBatchUpdates() throws SQLException {
    // Every statement takes addBatch/executeBatch; SUPPORTS_BATCH_OPERATIONS only says whether
    // the data source runs a batch in one operation.
    return true;
  }

  public boolean supportsSchemasInDataManipulation() throws SQLException {
    return true;
  }

  public boolean supportsSchemasInProcedureCalls() throws SQLException {
    return true;
  }

  public boolean supportsSchemasInTableDefinitions() throws SQLException {
    return true;
  }

  public boolean supportsSchemasInIndexDefinitions() throws SQLException {
    return false;
  }

  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
    return false;
  }

  public boolean supportsCatalogsInDataManipulation() throws SQLException {
    return true;
  }

  public boolean supportsCatalogsInProcedureCalls() throws SQLException {
    return true;
  }

  public boolean supportsCatalogsInTableDefinitions() throws SQLException {
    return true;
  }

  public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
    return false;
  }

  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
    return false;
  }

  public String getSchemaTerm() throws SQLException {
    return "schema";
  }

  public String getProcedureTerm() throws SQLException {
    return "procedure";
  }

  public String getCatalogTerm() throws SQLException {
    return "catalog";
  }

  public boolean isCatalogAtStart() throws SQLException {
    return true;
  }

  public String getCatalogSeparator() throws SQLException {
    return ".";
  }

  // ---- the SQL the engine parses

  public boolean allProceduresAreCallable() throws SQLException {
    return true;
  }

  public boolean allTablesAreSelectable() throws SQLException {
    return true;
  }

  public boolean nullsAreSortedHigh() throws SQLException {
    return false;
  }

  public boolean nullsAreSortedLow() throws SQLException {
    return true;
  }

  public boolean nullsAreSortedAtStart() throws SQLException {
    return false;
  }

  public boolean nullsAreSortedAtEnd() throws SQLException {
    return false;
  }

  public boolean usesLocalFiles() throws SQLException {
    return true;
  }

  public boolean usesLocalFilePerTable() throws SQLException {
    // One .dbf file a table.
    return true;
  }

  public boolean supportsMixedCaseIdentifiers() throws SQLException {
    return false;
  }

  public boolean storesUpperCaseIdentifiers() throws SQLException {
    return false;
  }

  public boolean storesLowerCaseIdentifiers() throws SQLException {
    return false;
  }

  public boolean storesMixedCaseIdentifiers() throws SQLException {
    return true;
  }

  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
    return false;
  }

  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
    return false;
  }

  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
    return false;
  }

  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
    return true;
  }

  public boolean supportsAlterTableWithAddColumn() throws SQLException {
    return false;
  }

  public boolean supportsAlterTableWithDropColumn() throws SQLException {
    return false;
  }

  public boolean supportsColumnAliasing() throws SQLException {
    return true;
  }

  public boolean nullPlusNonNullIsNull() throws SQLException {
    return true;
  }

  public boolean supportsConvert() throws SQLException {
    return true;
  }

  public boolean supportsConvert(int fromType, int toType) throws SQLException {
    return true;
  }

  public boolean supportsTableCorrelationNames() throws SQLException {
    return true;
  }

  public boolean supportsDifferentTableCorrelationNames() throws SQLException {
    return false;
  }

  public boolean supportsExpressionsInOrderBy() throws SQLException {
    return true;
  }

  public boolean supportsOrderByUnrelated() throws SQLException {
    return true;
  }

  public boolean supportsLikeEscapeClause() throws SQLException {
    return true;
  }

  public boolean supportsMultipleResultSets() throws SQLException {
    return false;
  }

  public boolean supportsNonNullableColumns() throws SQLException {
    return true;
  }

  public boolean supportsMinimumSQLGrammar() throws SQLException {
    return true;
  }

  public boolean supportsCoreSQLGrammar() throws SQLException {
    return false;
  }

  public boolean supportsExtendedSQLGrammar() throws SQLException {
    return false;
  }

  public boolean supportsANSI92EntryLevelSQL() throws SQLException {
    return true;
  }

  public boolean supportsANSI92IntermediateSQL() throws SQLException {
    return false;
  }

  public boolean supportsANSI92FullSQL() throws SQLException {
    return false;
  }

  public boolean supportsIntegrityEnhancementFacility() throws SQLException {
    return false;
  }

  public boolean supportsPositionedDelete() throws SQLException {
    return false;
  }

  public boolean supportsPositionedUpdate() throws SQLException {
    return false;
  }

  public boolean supportsSelectForUpdate() throws SQLException {
    return false;
  }

  public boolean supportsStoredProcedures() throws SQLException {
    return true;
  }

  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
    return false;
  }

  public boolean supportsUnion() throws SQLException {
    return true;
  }

  public boolean supportsUnionAll() throws SQLException {
    return true;
  }

  public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
    return false;
  }

  public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
    return false;
  }

  public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
    return true;
  }

  public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
    return true;
  }

  // ---- limits: 0 is "no limit or not known"

  public int getMaxBinaryLiteralLength() throws SQLException {
    return 0;
  }

  public int getMaxCharLiteralLength() throws SQLException {
    return 0;
  }

  public int getMaxColumnNameLength() throws SQLException {
    return 0;
  }

  public int getMaxColumnsInGroupBy() throws SQLException {
    return 0;
  }

  public int getMaxColumnsInIndex() throws SQLException {
    return 0;
  }

  public int getMaxColumnsInOrderBy() throws SQLException {
    return 0;
  }

  public int getMaxColumnsInSelect() throws SQLException {
    return 0;
  }

  public int getMaxColumnsInTable() throws SQLException {
    return 0;
  }

  public int getMaxConnections() throws SQLException {
    return 0;
  }

  public int getMaxCursorNameLength() throws SQLException {
    return 0;
  }

  public int getMaxIndexLength() throws SQLException {
    return 0;
  }

  public int getMaxSchemaNameLength() throws SQLException {
    return 0;
  }

  public int getMaxProcedureNameLength() throws SQLException {
    return 0;
  }

  public int getMaxCatalogNameLength() throws SQLException {
    return 0;
  }

  public int getMaxRowSize() throws SQLException {
    return 0;
  }

  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
    return false;
  }

  public int getMaxStatementLength() throws SQLException {
    return 0;
  }

  public int getMaxStatements() throws SQLException {
    return 0;
  }

  public int getMaxTableNameLength() throws SQLException {
    return 0;
  }

  public int getMaxTablesInSelect() throws SQLException {
    return 0;
  }

  public int getMaxUserNameLength() throws SQLException {
    return 0;
  }

  // ---- result sets and statements, as AbstractConnection and the statements allow them

  public boolean supportsResultSetType(int type) throws SQLException {
    return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
  }

  public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
    return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY;
  }

  public boolean supportsResultSetHoldability(int holdability) throws SQLException {
    return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  public int getResultSetHoldability() throws SQLException {
    return ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  public boolean ownUpdatesAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean ownDeletesAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean ownInsertsAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean othersUpdatesAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean othersDeletesAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean othersInsertsAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean updatesAreDetected(int type) throws SQLException {
    return false;
  }

  public boolean deletesAreDetected(int type) throws SQLException {
    return false;
  }

  public boolean insertsAreDetected(int type) throws SQLException {
    return false;
  }

  public boolean supportsSavepoints() throws SQLException {
    return false;
  }

  public boolean supportsNamedParameters() throws SQLException {
    return true;
  }

  public boolean supportsMultipleOpenResults() throws SQLException {
    return false;
  }

  public boolean supportsGetGeneratedKeys() throws SQLException {
    return true;
  }

  public boolean generatedKeyAlwaysReturned() throws SQLException {
    return false;
  }

  public boolean locatorsUpdateCopy() throws SQLException {
    return true;
  }

  public boolean supportsStatementPooling() throws SQLException {
    return false;
  }

  public RowIdLifetime getRowIdLifetime() throws SQLException {
    return RowIdLifetime.ROWID_UNSUPPORTED;
  }

  public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
    return false;
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    throw new SQLException("Cannot unwrap to " + iface.getName());
  }
}
