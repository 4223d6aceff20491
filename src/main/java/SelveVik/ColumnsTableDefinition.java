/*
 * Defines a 26-column metadata table that describes table columns, and builds three reusable
 * statements from it in the constructor: a select template, a delete template and an insert
 * template. buildColumnQuery and buildTableQuery copy the select and delete templates on each call
 * and narrow them with optional catalog, schema and table equality filters. newLookupQuery wraps
 * the insert template as it is. readColumns turns rows returned by the select template back into
 * ColumnDescriptor objects by position, so the order of the select columns and the indexes it
 * reads must stay in step.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;
import java.sql.Types;

class ColumnsTableDefinition extends AbstractQueryProvider
{
    /**
     * Select template listing 23 columns in the order readColumns reads them: Ordinal is at index
     * 0, ExtraInfo at 19 and CreateTime at 20. Index, DataTypeName and TableType are left out.
     */
    protected SelectQuery columnQuery;
    /**
     * Delete template whose root and fallback condition buildTableQuery copies into each delete it
     * builds.
     */
    protected DeleteStatement tableQuery;
    protected InsertStatement columnsTemplate;
    
    /**
     * Leaves all three templates null; the TableSource constructor below is the one that builds
     * them.
     */
    protected ColumnsTableDefinition()
    {
    }

    public ColumnsTableDefinition(TableSource node)
    {
        // The 26 passed here matches the number of column definitions added below.
        init(node, 26);

        // Index, DataTypeName and TableType are defined in the table but appear in neither the
        // select nor the insert template.
        columnList.add(newColumnDef("Index", "INTEGER", "10"));
        columnList.add(newColumnDef("Ordinal", "INTEGER", "10"));
        columnList.add(newColumnDef("CatalogName", "VARCHAR", "512"));
        columnList.add(newColumnDef("SchemaName", "VARCHAR", "512"));
        columnList.add(newColumnDef("TableName", "VARCHAR", "512"));
        columnList.add(newColumnDef("ColumnName", "VARCHAR", "512"));
        columnList.add(newColumnDef("ColumnSize", "INTEGER", "10"));
        columnList.add(newColumnDef("Precision", "INTEGER", "10"));
        columnList.add(newColumnDef("Scale", "INTEGER", "10"));
        columnList.add(newColumnDef("DataType", "INTEGER", "10"));        
        columnList.add(newColumnDef("BinaryDataType", "INTEGER", "10"));
        columnList.add(newColumnDef("IsDbGenerated", "BIT", "5"));
        columnList.add(newColumnDef("IsOwnedByDB", "BIT", "512"));
        columnList.add(newColumnDef("IsHidden", "BIT", "5"));
        columnList.add(newColumnDef("IsNullable", "BIT", "5"));
        columnList.add(newColumnDef("IsReadonly", "BIT", "5"));
        columnList.add(newColumnDef("IsKey", "BIT", "5"));
        columnList.add(newColumnDef("IsAutoIncrement", "BIT", "5"));
        columnList.add(newColumnDef("DataTypeName", "VARCHAR", "512"));
        columnList.add(newColumnDef("Description", "TEXT", "5000"));
        columnList.add(newColumnDef("Reference", "VARCHAR", "2000"));
        columnList.add(newColumnDef("ExtraInfo", "TEXT", "10000"));
        columnList.add(newColumnDef("TableType", "VARCHAR", "50"));
        columnList.add(newColumnDef("CreateTime", "TIMESTAMP", null));
        columnList.add(newColumnDef("Version", "VARCHAR", "50"));
        columnList.add(newColumnDef("Edition", "VARCHAR", "50"));

        // The order of this list fixes the result positions that readColumns reads. Inserting a
        // name shifts the index of every column after it, for example moving CreateTime off
        // position 20.
        columnQuery = buildSelect(new String[] { "Ordinal", "CatalogName", "SchemaName", "TableName", "ColumnName", "ColumnSize", "Precision", "Scale", "DataType", "BinaryDataType", "IsDbGenerated", "IsOwnedByDB", "IsHidden", "IsNullable", "IsReadonly", "IsKey", "IsAutoIncrement", "Description", "Reference", "ExtraInfo", "CreateTime", "Version", "Edition" }, null, null, null);
        tableQuery  = buildWhere((String[])null, (Object[])null);
        // The value list is matched to the column list by position: @p0 binds to Ordinal and @p20
        // to CreateTime. The last two entries are the version and edition values rather than named
        // parameters, so only 21 parameters are named.
        columnsTemplate = buildInsert(new String[] { "Ordinal", "CatalogName", "SchemaName", "TableName", "ColumnName", "ColumnSize", "Precision", "Scale", "DataType", "BinaryDataType", "IsDbGenerated", "IsOwnedByDB", "IsHidden", "IsNullable", "IsReadonly", "IsKey", "IsAutoIncrement", "Description", "Reference", "ExtraInfo", "CreateTime", "Version", "Edition" }, new Object[] { new NamedValueRef("@p0"), new NamedValueRef("@p1"), new NamedValueRef("@p2"), new NamedValueRef("@p3"), new NamedValueRef("@p4"), new NamedValueRef("@p5"), new NamedValueRef("@p6"), new NamedValueRef("@p7"), new NamedValueRef("@p8"), new NamedValueRef("@p9"), new NamedValueRef("@p10"), new NamedValueRef("@p11"), new NamedValueRef("@p12"), new NamedValueRef("@p13"), new NamedValueRef("@p14"), new NamedValueRef("@p15"), new NamedValueRef("@p16"), new NamedValueRef("@p17"), new NamedValueRef("@p18"), new NamedValueRef("@p19"), new NamedValueRef("@p20"), version, edition });
    }

    /**
     * Builds a new select that shares the template's root and gets newly created entries. The
     * filter is attached to this new statement, not to columnQuery.
     */
    public PreparedQuery buildColumnQuery(String catalogName, String schemaName, String tableName)
    {
        SelectQuery statement = new SelectQuery(null);
        statement.setRoot(columnQuery.getRoot());
        statement.attachEntries(columnQuery.createEntries());

        SqlParameterList parameters = new SqlParameterList();
        // Each non-null name adds one equality condition and one matching named parameter. For
        // example, catalogName null, schemaName "s" and tableName "t" yield SchemaName =
        // @SchemaName AND TableName = @TableName with two parameters.
        ArrayList restrictions = new ArrayList<>();
        if (null != catalogName)
        {
            restrictions.add(new ComparisonCondition(new NamedColumn("CatalogName"), CompareOp.EQUAL, new NamedValueRef("@CatalogName")));
            parameters.add(new SqlParameter("CatalogName", catalogName));
        }
        if (null != schemaName)
        {
            restrictions.add(new ComparisonCondition(new NamedColumn("SchemaName"), CompareOp.EQUAL, new NamedValueRef("@SchemaName")));
            parameters.add(new SqlParameter("SchemaName", schemaName));
        }
        if (null != tableName)
        {
            restrictions.add(new ComparisonCondition(new NamedColumn("TableName"), CompareOp.EQUAL, new NamedValueRef("@TableName")));
            parameters.add(new SqlParameter("TableName", tableName));
        }

        // When all three names are null, no condition is attached and the select carries no
        // filter.
        if (restrictions.size() > 0)
        {
            statement.attachFallback(SqlTypes.combineChain(restrictions, LogicalOp.And));
        }

        // The template's row limit is carried over to the new select.
        statement.setRows(columnQuery.getRows());
        return new PreparedQuery(new SqlStatement(statement), collectFilter(statement, parameters));
    }

    /**
     * Unlike buildColumnQuery, the names are embedded as string literals in the conditions instead
     * of being bound as parameters, which is why the returned parameter list is empty.
     */
    public PreparedQuery buildTableQuery(String catalogName, String schemaName, String tableName)
    {
        DeleteStatement batch = new DeleteStatement(null);
        batch.setRoot(tableQuery.getRoot());
  
        List values = new ArrayList<>();
        // The template's own fallback condition is always the first operand, so the filters for
        // this call are ANDed onto it instead of replacing it. With all names null, only that
        // fallback remains.
        values.add(tableQuery.getFallback());
        if (null != catalogName)
            values.add(new ComparisonCondition(new NamedColumn("CatalogName"), CompareOp.EQUAL, new NamedValueRef(ValueType.STRING, catalogName)));
        if (null != schemaName)
            values.add(new ComparisonCondition(new NamedColumn("SchemaName"), CompareOp.EQUAL, new NamedValueRef(ValueType.STRING, schemaName)));
        if (null != tableName)
            values.add(new ComparisonCondition(new NamedColumn("TableName"), CompareOp.EQUAL, new NamedValueRef(ValueType.STRING, tableName)));

        batch.attachFallback(SqlTypes.combineChain(values, LogicalOp.And));
        return new PreparedQuery(new SqlStatement(batch), new SqlParameterList());
    }

    /**
     * Wraps the insert template directly, so every returned statement shares the same
     * columnsTemplate object.
     */
    public SqlStatement newLookupQuery()
    {
        return new SqlStatement(columnsTemplate);
    }
    
    /**
     * Turns result rows into ColumnDescriptor objects, reading columns by position as laid out in the
     * select template; CreateTime is taken from the first row only.
     */
    public ColumnDescriptor[] readColumns(ResultRowCursor columnResult) throws Exception
    {
        // This local list shadows the inherited columnList field that holds the column
        // definitions.
        ArrayList<ColumnDescriptor> columnList = new ArrayList<ColumnDescriptor>();
        // One converter is reused to parse the ExtraInfo text of every row.
        JsonConverter converter = new JsonConverter();
        // Marks the row whose CreateTime value is passed to checkExpired.
        boolean first = true;

        while (columnResult.isAfterLast())
        {
            if (first)
            {
                checkExpired(columnResult.getValueAt(20, Types.TIMESTAMP));
                first = false;
            }
            
            // Integer and Boolean results are unboxed into primitives, so a null value in any of
            // these columns raises a NullPointerException.
            int ordinal = (Integer)columnResult.getValueAt(0, Types.INTEGER);
            String catalogName = (String)columnResult.getValueAt(1, Types.VARCHAR);
            String schemaName = (String)columnResult.getValueAt(2, Types.VARCHAR);
            String tableName = (String)columnResult.getValueAt(3, Types.VARCHAR);
            String columnName = (String)columnResult.getValueAt(4, Types.VARCHAR);                    
            int columnSize = (Integer)columnResult.getValueAt(5, Types.INTEGER);
            int precision = (Integer)columnResult.getValueAt(6, Types.INTEGER);
            int scale = (Integer)columnResult.getValueAt(7, Types.INTEGER);
            int dataType = (Integer)columnResult.getValueAt(8, Types.INTEGER);
            int binaryDataType = (Integer)columnResult.getValueAt(9, Types.INTEGER);
            boolean isDbGenerated = (Boolean)columnResult.getValueAt(10, Types.BOOLEAN);
            boolean isOwnedByDb = (Boolean)columnResult.getValueAt(11, Types.BOOLEAN);
            boolean isHidden = (Boolean)columnResult.getValueAt(12, Types.BOOLEAN);
            boolean isNullable = (Boolean)columnResult.getValueAt(13, Types.BOOLEAN);
            boolean isReadonly = (Boolean)columnResult.getValueAt(14, Types.BOOLEAN);
            boolean isKey = (Boolean)columnResult.getValueAt(15, Types.BOOLEAN);
            boolean isAutoIncrement = (Boolean)columnResult.getValueAt(16, Types.BOOLEAN);
            // Description, Reference and ExtraInfo are kept as String references and are not
            // unboxed.
            String description = (String)columnResult.getValueAt(17, Types.VARCHAR);
            String reference = (String)columnResult.getValueAt(18, Types.VARCHAR);
            String extraInfo = (String)columnResult.getValueAt(19, Types.VARCHAR);

            // The constructor's argument order differs from the column order: dataType and
            // binaryDataType come before columnSize, precision and scale.
            columnList.add(new ColumnDescriptor(ordinal, catalogName, schemaName, tableName, columnName, dataType, binaryDataType,
                                        columnSize, precision, scale, isDbGenerated, isOwnedByDb, isHidden, isNullable, isReadonly,
                                        isKey, isAutoIncrement, description, reference, converter.parse(extraInfo)));
        }
        // Descriptors are returned in the order the cursor delivers them; when no row is read, the
        // result is a zero-length array.
        return columnList.toArray(new ColumnDescriptor[columnList.size()]);
    }
}
