package SelveVik;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
  The query provider for a connection whose engine runs nested queries: the asys_ queries are
  answered from the driver's own sys_ tables, each asys_ table being a nested select with the
  columns that MetadataQuery gives its copy of that table.
*/
class NestedMetadataSqlProvider extends MetadataSqlProvider {

  /** An asys_ table reference and, when it has one, its alias. */
  private static final Pattern TABLE_REFERENCE = Pattern.compile(
    "\\b(asys_\\w+)\\b(\\s+(?:AS\\s+)?(?!(?:WHERE|ON|LEFT|INNER|JOIN)\\b)[A-Za-z_]\\w*)?",
    Pattern.CASE_INSENSITIVE);

  private static final String TABLE_ID =
    "'[' || CatalogName || '][' || SchemaName || '][' || TableName || ']'";

  private static final String COLUMN_ID =
    "'[' || CatalogName || '][' || SchemaName || '][' || TableName || '][' || ColumnName || ']'";

  private static final String PRIMARY_KEY_NAME =
    "'pk_' || CatalogName || '_' || SchemaName || '_' || TableName || '_' || ColumnName";

  private static final String PROCEDURE_ID =
    "'[' || CatalogName || '][' || SchemaName || '][' || ProcedureName || ']'";

  private static final String IMPORTED_KEYS = "ForeignKeyType = 'FOREIGNKEY_TYPE_IMPORT'";

  public NestedMetadataSqlProvider(CacheConnectionBase connection) {
    super(connection);
  }

  @Override
  protected String replacementFor(String sql) {
    String replacement = super.replacementFor(sql);
    if (replacement == null)
      return null;
    Matcher reference = TABLE_REFERENCE.matcher(replacement);
    StringBuffer result = new StringBuffer();
    while (reference.find()) {
      String table = reference.group(1);
      String nested = nestedSelect(table);
      if (nested == null)
        continue;
      // A reference without an alias keeps its table name as the alias of the nested select.
      String alias = reference.group(2) != null ? reference.group(2) : " " + table;
      reference.appendReplacement(result, Matcher.quoteReplacement("(" + nested + ")" + alias));
    }
    reference.appendTail(result);
    return result.toString();
  }

  /** The select over the sys_ tables that stands for an asys_ table, or null for another name. */
  private static String nestedSelect(String table) {
    if (StringUtil.equalsIgnoreCase("asys_tables", table)) {
      return "SELECT " + TABLE_ID + " AS Id, TableName, TableType, CatalogName, SchemaName FROM sys_tables";
    }
    else if (StringUtil.equalsIgnoreCase("asys_tablecolumns", table)) {
      return "SELECT " + COLUMN_ID + " AS Id, " + TABLE_ID + " AS ParentId, CatalogName, SchemaName, ColumnName, Ordinal,"
        + " CASE WHEN IsNullable THEN 1 ELSE 0 END AS IsNullable, DataTypeName AS DataType,"
        + " CASE WHEN IsAutoIncrement OR IsGeneratedColumn THEN 1 ELSE 0 END AS IsDbGenerated,"
        + " CASE WHEN IsAutoIncrement THEN 1 ELSE 0 END AS IsOwnedByDB, NumericScale AS Scale FROM sys_tablecolumns";
    }
    else if (StringUtil.equalsIgnoreCase("asys_procedures", table)) {
      return "SELECT " + PROCEDURE_ID + " AS Id, CatalogName, SchemaName, ProcedureName, ProcedureType FROM sys_procedures";
    }
    else if (StringUtil.equalsIgnoreCase("asys_procedureparameters", table)) {
      return "SELECT '[' || CatalogName || '][' || SchemaName || '][' || ProcedureName || '][@' || ColumnName || ']' AS Id, "
        + PROCEDURE_ID + " AS ParentId, CatalogName, SchemaName, ProcedureName, ColumnName AS ParameterName, Ordinal,"
        + " CASE WHEN Direction = 1 THEN 'IN' ELSE 'INOUT' END AS Direction, DataTypeName AS DataType,"
        + " NumericScale AS Scale FROM sys_procedureparameters";
    }
    else if (StringUtil.equalsIgnoreCase("asys_constraints", table)) {
      // One PRIMARY KEY constraint per key column, and one FOREIGN KEY constraint per imported key,
      // as MetadataQuery writes them.
      return "SELECT " + PRIMARY_KEY_NAME + " AS Id, " + TABLE_ID + " AS TableName, " + PRIMARY_KEY_NAME
        + " AS ConstraintName, 'PRIMARY KEY' AS ConstraintType FROM sys_keycolumns WHERE IsKey = 'true'"
        + " UNION ALL SELECT ForeignKeyName AS Id, " + TABLE_ID + " AS TableName, ForeignKeyName AS ConstraintName,"
        + " 'FOREIGN KEY' AS ConstraintType FROM sys_foreignkeys WHERE " + IMPORTED_KEYS;
    }
    else if (StringUtil.equalsIgnoreCase("asys_constraintcolumns", table)) {
      return "SELECT " + PRIMARY_KEY_NAME + " AS Id, " + PRIMARY_KEY_NAME + " AS ConstraintId, " + COLUMN_ID
        + " AS ColumnId FROM sys_keycolumns WHERE IsKey = 'true'"
        + " UNION ALL SELECT ForeignKeyName AS Id, ForeignKeyName AS ConstraintId, " + COLUMN_ID
        + " AS ColumnId FROM sys_foreignkeys WHERE " + IMPORTED_KEYS;
    }
    else if (StringUtil.equalsIgnoreCase("asys_foreignkeys", table)) {
      return "SELECT ForeignKeyName AS Id, '[' || ReferencedCatalogName || '][' || ReferencedSchemaName || '][' ||"
        + " ReferencedTableName || '][' || ReferencedColumnName || ']' AS ToColumnId, " + COLUMN_ID + " AS FromColumnId,"
        + " ForeignKeyName AS ConstraintId, KeySeq AS Ordinal FROM sys_foreignkeys WHERE " + IMPORTED_KEYS;
    }
    return null;
  }
}
