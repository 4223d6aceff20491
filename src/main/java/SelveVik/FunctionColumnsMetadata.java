package SelveVik;

import java.util.ArrayList;
import java.util.List;
import java.sql.Types;

/**
 * Metadata provider for function parameters: a 20-column table plus prebuilt select, delete and
 * insert templates.
 */
class FunctionColumnsMetadata extends AbstractQueryProvider {
    private SelectQuery functionColumnsQuery;
    private DeleteStatement functionsQuery;
    private InsertStatement emptyResultQuery;

    public FunctionColumnsMetadata(TableSource query) {
        super.init(query, 20);
        super.columnList.add(super.newColumnDef("Index", "INTEGER", (String)null));
        super.columnList.add(super.newColumnDef("Ordinal", "INTEGER", (String)null));
        super.columnList.add(super.newColumnDef("Id", "VARCHAR", "2000"));
        super.columnList.add(super.newColumnDef("CatalogName", "VARCHAR", "512"));
        super.columnList.add(super.newColumnDef("SchemaName", "VARCHAR", "512"));
        super.columnList.add(super.newColumnDef("FunctionName", "VARCHAR", "512"));
        super.columnList.add(super.newColumnDef("ParameterName", "VARCHAR", "512"));
        super.columnList.add(super.newColumnDef("ParamType", "INTEGER", (String)null));
        super.columnList.add(super.newColumnDef("DataType", "INTEGER", (String)null));
        super.columnList.add(super.newColumnDef("ColumnSize", "INTEGER", (String)null));
        super.columnList.add(super.newColumnDef("Precision", "INTEGER", (String)null));
        super.columnList.add(super.newColumnDef("Scale", "INTEGER", (String)null));
        super.columnList.add(super.newColumnDef("IsNullable", "BIT", (String)null));
        super.columnList.add(super.newColumnDef("IsRequired", "BIT", (String)null));
        super.columnList.add(super.newColumnDef("DataTypeName", "VARCHAR", "512"));
        super.columnList.add(super.newColumnDef("Description", "TEXT", "5000"));
        super.columnList.add(super.newColumnDef("ExtraInfo", "TEXT", "10000"));
        super.columnList.add(super.newColumnDef("CreateTime", "TIMESTAMP", (String)null));
        super.columnList.add(super.newColumnDef("Version", "VARCHAR", "50"));
        super.columnList.add(super.newColumnDef("Edition", "VARCHAR", "50"));
        // The select returns 17 columns, Ordinal through CreateTime, in this order; readRows reads
        // them by these positions (CreateTime is index 16).
        this.functionColumnsQuery = super.buildSelect(new String[]{"Ordinal", "Id", "CatalogName", "SchemaName", "FunctionName", "ParameterName", "ParamType", "DataType", "ColumnSize", "Precision", "Scale", "IsNullable", "IsRequired", "DataTypeName", "Description", "ExtraInfo", "CreateTime"}, (String[])null, (Object[])null, new String[]{"Index"});
        this.functionsQuery = super.buildWhere((String[])null, (Object[])null);
        // The insert binds @p0 to @p17 to the first 18 columns, and the last two, Version and
        // Edition, come from the provider's own values.
        this.emptyResultQuery = super.buildInsert(new String[]{"Index", "Ordinal", "Id", "CatalogName", "SchemaName", "FunctionName", "ParameterName", "ParamType", "DataType", "ColumnSize", "Precision", "Scale", "IsNullable", "IsRequired", "DataTypeName", "Description", "ExtraInfo", "CreateTime", "Version", "Edition"}, new Object[]{new NamedValueRef("@p0"), new NamedValueRef("@p1"), new NamedValueRef("@p2"), new NamedValueRef("@p3"), new NamedValueRef("@p4"), new NamedValueRef("@p5"), new NamedValueRef("@p6"), new NamedValueRef("@p7"), new NamedValueRef("@p8"), new NamedValueRef("@p9"), new NamedValueRef("@p10"), new NamedValueRef("@p11"), new NamedValueRef("@p12"), new NamedValueRef("@p13"), new NamedValueRef("@p14"), new NamedValueRef("@p15"), new NamedValueRef("@p16"), new NamedValueRef("@p17"), super.version, super.edition});
    }

    public PreparedQuery getFunctionColumns(String catalog, String schema, String function) {
        // Each call builds a new query on the shared template's root and fresh entries, so the
        // template itself is never mutated.
        SelectQuery query = new SelectQuery(null);
        query.setRoot(this.functionColumnsQuery.getRoot());
        query.attachEntries(this.functionColumnsQuery.createEntries());
        SqlParameterList parameters = new SqlParameterList();
        ArrayList conditions = new ArrayList();
        // A null argument adds no filter for that column; with all three null, no WHERE clause is
        // set and every row is returned.
        if (catalog != null) {
            conditions.add(new ComparisonCondition(new NamedColumn("CatalogName"), CompareOp.EQUAL, new NamedValueRef("@CatalogName")));
            // Values are bound as named parameters, and each parameter name matches its @
            // reference in the condition.
            parameters.add(new SqlParameter("CatalogName", catalog));
        }

        if (schema != null) {
            conditions.add(new ComparisonCondition(new NamedColumn("SchemaName"), CompareOp.EQUAL, new NamedValueRef("@SchemaName")));
            parameters.add(new SqlParameter("SchemaName", schema));
        }

        if (function != null) {
            conditions.add(new ComparisonCondition(new NamedColumn("FunctionName"), CompareOp.EQUAL, new NamedValueRef("@FunctionName")));
            parameters.add(new SqlParameter("FunctionName", function));
        }

        if (conditions.size() > 0) {
            query.setWhere(SqlTypes.combineChain(conditions, LogicalOp.And));
        }

        query.setRows(this.functionColumnsQuery.getRows());
        return new PreparedQuery(new SqlStatement(query), super.collectFilter(query, parameters));
    }

    public PreparedQuery getFunctions(String catalog, String schema, String function) {
        DeleteStatement query = new DeleteStatement(null);
        query.setRoot(this.functionsQuery.getRoot());
        List conditions = new ArrayList();
        // The template's own WHERE stays as the first term of the AND chain, so filters only
        // narrow it.
        conditions.add(this.functionsQuery.getWhere());
        if (catalog != null) {
            // Here the values are embedded as string literals rather than parameters, which is why
            // an empty SqlParameterList is passed.
            conditions.add(new ComparisonCondition(new NamedColumn("CatalogName"), CompareOp.EQUAL, new NamedValueRef(ValueType.STRING, catalog)));
        }

        if (schema != null) {
            conditions.add(new ComparisonCondition(new NamedColumn("SchemaName"), CompareOp.EQUAL, new NamedValueRef(ValueType.STRING, schema)));
        }

        if (function != null) {
            conditions.add(new ComparisonCondition(new NamedColumn("FunctionName"), CompareOp.EQUAL, new NamedValueRef(ValueType.STRING, function)));
        }

        query.setWhere(SqlTypes.combineChain(conditions, LogicalOp.And));
        return new PreparedQuery(new SqlStatement(query), new SqlParameterList());
    }

    public SqlStatement newLookupQuery() {
        return new SqlStatement(this.emptyResultQuery);
    }

    public ProcedureColumn[] readRows(ResultRowCursor result) throws Exception {
        ColumnIndexResolver colList = new ColumnIndexResolver();
        JsonConverter converter = new JsonConverter();

        // The loop continues while isAfterLast reports true, and the creation time is checked only
        // on the first row.
        for(boolean first = true; result.isAfterLast(); first = false) {
            if (first) {
                // Column 16 is CreateTime; 93 is the JDBC type code for TIMESTAMP.
                super.checkExpired(result.getValueAt(16, Types.TIMESTAMP));
            }

            int ordinal = this.getIntOption(result, 0, 0);
            String id = this.getStringOption(result, 1, (String)null);
            String catalog = this.getStringOption(result, 2, (String)null);
            String schema = this.getStringOption(result, 3, (String)null);
            String function = this.getStringOption(result, 4, (String)null);
            String name = this.getStringOption(result, 5, (String)null);
            int type = this.getIntOption(result, 6, 0);
            // Missing values fall back to defaults: data type 12 (the JDBC code for VARCHAR), size
            // and precision 255, nullable true, required false.
            int dataType = this.getIntOption(result, 7, 12);
            int columnSize = this.getIntOption(result, 8, 255);
            int precision = this.getIntOption(result, 9, 255);
            int scale = this.getIntOption(result, 10, 0);
            boolean nullable = this.getBooleanOption(result, 11, true);
            boolean required = this.getBooleanOption(result, 12, false);
            String dataTypeName = this.getStringOption(result, 13, (String)null);
            String description = this.getStringOption(result, 14, (String)null);
            String extraInfo = this.getStringOption(result, 15, (String)null);
            colList.add(new ProcedureColumn(ordinal, id, catalog, schema, function, name, type, dataType, columnSize, precision, scale, nullable, required, dataTypeName, description, converter.parse(extraInfo)));
        }

        return colList.toArray();
    }
}
