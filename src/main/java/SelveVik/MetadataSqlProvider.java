/*
 * Maps a fixed set of query texts, each a plain select of everything from one asys_ metadata name,
 * to replacement SQL over the asys_ base tables, and returns null for any other text. Most
 * replacements are constant strings that rename columns and fill the columns with no source with
 * NULL, empty strings, zeros or false. The table and view variants of a query differ only in their
 * TableType filter. The ASYS_TABLES and ASYS_VIEWS replacements are rebuilt on every call from the
 * connection's name list provider, so their text follows that provider's current lists.
 */
package SelveVik;

/**
  A custom query provider that returns replacements for the asys_
  queries.
*/
class MetadataSqlProvider extends QueryProvider {

  /**
   * The connection goes to the QueryProvider superclass and is read back through the inherited
   * connection field when the ASYS_TABLES or ASYS_VIEWS replacement is built.
   */
  public MetadataSqlProvider(CacheConnectionBase connection) {
    super(connection);
  }

  @Override
  protected String replacementFor(String sql) {
    // Each branch compares the whole incoming text with StringUtil.equalsIgnoreCase, so a query
    // carrying a column list, a WHERE clause or other extra text matches no branch and falls
    // through to null.
    if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_TABLECOLUMNS", sql)) {
      // IsNullable is forced to 0 when IsOwnedByDB is set, and that same flag is returned as
      // IsIdentity; the filter keeps only columns whose parent table has TableType 'TABLE'.
      return "     SELECT tc.Id, tc.ParentId, tc.ColumnName, tc.Ordinal,\n" +
        "          CASE \n" +
        "            WHEN tc.IsOwnedByDB THEN 0\n" +
        "            ELSE tc.IsNullable\n" +
        "          END AS IsNullable,\n" +
        "          tc.DataType, tc.IsDbGenerated, tc.IsOwnedByDB as IsIdentity,\n" +
        "          NULL as [Default], NULL as MaxLength, NULL as DateTimePrecision,\n" +
        "          NULL as Precision, Scale, '' as CollationCatalog, \n" +
        "          '' as CollationSchema, '' as CollationName, \n" +
        "          '' as CharacterSetCatalog, '' as CharacterSetSchema, \n" +
        "          '' as CharacterSetName, 0 as IsMultiSet, \n" +
        "          t.TableType AS TableType" +
        "        FROM asys_tablecolumns AS tc LEFT JOIN asys_tables AS t ON tc.ParentId = t.Id WHERE t.TableType IN ('TABLE')";
    }
    else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_VIEWCOLUMNS", sql)) {
      // Same column list and nullability rule as the table-column query; only the TableType filter
      // changes, to 'VIEW'.
      return "        SELECT tc.Id, tc.ParentId, tc.ColumnName, tc.Ordinal,\n" +
        "          CASE \n" +
        "            WHEN tc.IsOwnedByDB THEN 0\n" +
        "            ELSE tc.IsNullable\n" +
        "          END AS IsNullable,\n" +
        "          tc.DataType, tc.IsDbGenerated, tc.IsOwnedByDB as IsIdentity,\n" +
        "          NULL as [Default], NULL as MaxLength, NULL as DateTimePrecision,\n" +
        "          NULL as Precision, Scale, '' as CollationCatalog, \n" +
        "          '' as CollationSchema, '' as CollationName, \n" +
        "          '' as CharacterSetCatalog, '' as CharacterSetSchema, \n" +
        "          '' as CharacterSetName, 0 as IsMultiSet, \n" +
        "          t.TableType AS TableType" +
        "        FROM asys_tablecolumns tc LEFT JOIN asys_tables t ON tc.ParentId = t.Id WHERE t.TableType IN ('VIEW')";
    }
    else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_PROCEDURES", sql)) {
      // Procedures and functions both come from asys_procedures and are split only by
      // ProcedureType.
      return "        SELECT Id, ProcedureName, CatalogName, SchemaName\n" +
        "        FROM asys_procedures WHERE ProcedureType = 'PROCEDURE'";
    }
    else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_FUNCTIONS", sql)) {
      // Functions get fixed return metadata, such as 'string' for the type name and 0 for the
      // lengths, instead of values read from a table.
      return "     SELECT Id, ProcedureName, '' as CatalogName, '' as SchemaName,\n" +
        "          'string' as ReturnTypeName, 0 as ReturnMaxLength, 0 as ReturnPrecision,\n" +
        "          0 as ReturnDateTimePrecision, 0 as ReturnScale, '' as ReturnCollationCatalog,\n" +
        "          '' as ReturnCollationSchema, '' as ReturnCollationName,\n" +
        "          '' as ReturnCharacterSetCatalog, '' as ReturnCharacterSetSchema,\n" +
        "          '' as ReturnCharacterSetName, 0 as ReturnIsMultiSet, false as IsAggregate, \n" +
        "          false as IsBuiltIn, false as IsNiladic\n" + 
        "        FROM asys_procedures WHERE ProcedureType = 'FUNCTION'";
    }
    else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_PROCEDUREPARAMETERS", sql)) {
      // Reads every row of asys_procedureparameters with no filter, and returns Direction twice,
      // once as Direction and once as Mode.
      return "     SELECT Id, ParentId, ParameterName, Ordinal, \n" +
        "          Direction, DataType,\n" +
        "          NULL as MaxLength, NULL as DateTimePrecision,\n" +
        "          NULL as Precision, Scale, ''as CollationCatalog, \n" +
        "          '' as CollationSchema, '' as CollationName, \n" +
        "          '' as CharacterSetCatalog, '' as CharacterSetSchema, \n" +
        "          '' as CharacterSetName, 0 as IsMultiSet,\n" +
        "          Direction as Mode, NULL as [Default]\n" +
        "        FROM asys_procedureparameters";
    }
    else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_FUNCTIONPARAMETERS", sql)) {
      // Same text as the procedure-parameter query, so both return the same rows.
      return "      SELECT Id, ParentId, ParameterName, Ordinal, \n" +
        "          Direction, DataType,\n" +
        "          NULL as MaxLength, NULL as DateTimePrecision,\n" +
        "          NULL as Precision, Scale, ''as CollationCatalog, \n" +
        "          '' as CollationSchema, '' as CollationName, \n" +
        "          '' as CharacterSetCatalog, '' as CharacterSetSchema, \n" +
        "          '' as CharacterSetName, 0 as IsMultiSet,\n" +
        "          Direction as Mode, NULL as [Default]\n" +
        "        FROM asys_procedureparameters";
    }
    else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_CONSTRAINTS", sql)) {
      // Constraints are kept only when the inner join finds their table with TableType 'TABLE'.
      return "      SELECT c.Id, c.TableName, c.ConstraintName, 0 as IsDeferrable,\n" +
        "          0 as IsInitiallyDeferred, ConstraintType\n" +
        "        FROM asys_constraints c INNER JOIN asys_tables t\n" +
        "          ON c.TableName = t.Id AND t.TableType = 'TABLE'";
    }
    else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_CHECKCONSTRAINTS", sql)) {
      // Selects the ids of CHECK constraints; Expression is always an empty string.
      return "      SELECT Id, '' as Expression\n" +
        "        FROM asys_constraints where ConstraintType='CHECK'";
    }
    else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_CONSTRAINTCOLUMNS", sql)) {
      return "      SELECT ConstraintId, ColumnId\n" +
        "        FROM asys_constraintcolumns as cc LEFT JOIN asys_constraints as c\n" +
        "        ON cc.Id = c.Id LEFT JOIN asys_tables as t ON c.TableName = t.Id WHERE t.TableType = 'TABLE'";
    }
    else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_FOREIGNKEYCONSTRAINTS", sql)) {
      // Update and delete rules are returned as empty strings for every FOREIGN KEY constraint.
      return "      SELECT Id, '' as UpdateRule, '' as DeleteRule\n" +
        "        FROM asys_constraints where ConstraintType='FOREIGN KEY'";
    }
    else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_FOREIGNKEYS", sql)) {
      return "      SELECT Id, Ordinal, ConstraintId,\n" +
        "          FromColumnId, ToColumnId\n" +
        "        FROM asys_foreignkeys";
    }
    else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_VIEWCONSTRAINTS", sql)) {
      // Same as the table-constraint query except that the joined table must have TableType
      // 'VIEW'.
      return "      SELECT c.Id, c.TableName, c.ConstraintName, 0 as IsDeferrable,\n" +
        "          0 as IsInitiallyDeferred, ConstraintType\n" +
        "        FROM asys_constraints c INNER JOIN asys_tables t\n" +
        "          ON c.TableName = t.Id AND t.TableType = 'VIEW'";
    }
    else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_VIEWCONSTRAINTCOLUMNS", sql)) {
      return "      SELECT cc.ConstraintId, cc.ColumnId\n" +
        "        FROM asys_constraintcolumns as cc LEFT JOIN asys_constraints as C\n" +
        "        ON cc.Id = c.Id LEFT JOIN asys_tables as t ON c.TableName = t.Id WHERE t.TableType = 'VIEW'";
    }
    else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_VIEWFOREIGNKEYS", sql)) {
      return "     SELECT Id, 0 as Ordinal, '' as ConstraintId,\n" +
        "          '' as FromColumnId, '' as ToColumnId\n" +
        "        FROM asys_constraints where ConstraintType='FOREIGN KEY_2'";
    }
    else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_VIEWS", sql)) {
      // Built on every call so that the TableType list reflects the provider's aliases at that
      // moment.
      StringBuilder builder = new StringBuilder();
      builder.append("SELECT ");
      builder.append("Id, TableName, CatalogName, SchemaName ");
      builder.append("FROM asys_tables ");
      String tableTypes = toSqlList(connection.getNameListProvider().getAliases());
      // When the list text is null or empty, no WHERE clause is added and every row of asys_tables
      // is selected.
      if (StringUtil.isNullOrEmpty(tableTypes) == false) {
        builder.append("WHERE TableType IN (").append(tableTypes).append(")");
      }
      return builder.toString();
    }
    else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_TABLES", sql)) {
      StringBuilder builder = new StringBuilder();
      builder.append("SELECT ");
      builder.append("Id, TableName, CatalogName, SchemaName ");
      builder.append("FROM asys_tables ");
      // Uses the provider's names, while the ASYS_VIEWS branch uses its aliases; the rest of the
      // query text is the same.
      String tableTypes = toSqlList(connection.getNameListProvider().getNames());
      if (StringUtil.isNullOrEmpty(tableTypes) == false) {
        builder.append("WHERE TableType IN (").append(tableTypes).append(")");
      }
      return builder.toString();
    }
    // Any text that matched no branch gets no replacement.
    return null;
  }

}
