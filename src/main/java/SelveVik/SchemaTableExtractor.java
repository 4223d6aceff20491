/*
 * Visitor that picks schema and table names out of equality conditions comparing a named column
 * with a string literal; only visitGrant acts, and the other visit methods do nothing. The column
 * names it accepts depend on infoTable, set by the constructor. Each match overwrites the earlier
 * value, so the getters report the last match, or null when none was seen.
 */
package SelveVik;

final class SchemaTableExtractor implements ExpressionVisitor {
    private String schemaName;

    private String tableName;

    /**
     * Compared case-insensitively with KEY_COLUMN_USAGE, ROUTINES, PARAMETERS and proc to enable
     * extra column names; with the default constructor only TABLE_NAME and TABLE_SCHEMA can match.
     */
    private final String infoTable;

    public SchemaTableExtractor() {
        infoTable = "";
    }

    @SuppressWarnings("unused")
    public SchemaTableExtractor(String mainTableName) {
        infoTable = mainTableName;
    }

    @Override
    public void visitRoutine(TableSource r) throws CodedException2 {
    }

    @Override
    public void visitTable(ResultNode table) throws CodedException2 {
    }

    @Override
    public void visitExpression(NamedTypeBase qualifiedColumnRef) throws CodedException2 {
    }

    @Override
    public void visitGrant(AbstractUpdateCommand grants) throws CodedException2 {
        // Anything other than an equality ComparisonCondition is ignored.
        if (!(grants instanceof ComparisonCondition)) {
            return;
        }
        ComparisonCondition eq = (ComparisonCondition) grants;
        if (eq.getOperator() != CompareOp.EQUAL) {
            return;
        }
        // Every branch needs a NamedColumn on the left and a STRING literal on the right and tests
        // a different column name, so at most one branch fires per condition; the name comes from
        // getColumnName and is compared case-insensitively.
        if (eq.getLeft() instanceof NamedColumn && eq.getRight().hasValue()
                && eq.getRight().getValue().getValueType() == ValueType.STRING
                && StringUtil.equalsIgnoreCase("TABLE_NAME", eq.getColumnName())) {
            tableName = eq.getRight().getValue().asString("");
        } else if (eq.getLeft() instanceof NamedColumn && eq.getRight().hasValue()
                && eq.getRight().getValue().getValueType() == ValueType.STRING
                && StringUtil.equalsIgnoreCase("TABLE_SCHEMA", eq.getColumnName())) {
            schemaName = eq.getRight().getValue().asString("");
        } else if (StringUtil.equalsIgnoreCase(infoTable, "KEY_COLUMN_USAGE") // NOPMD
                && eq.getLeft() instanceof NamedColumn && eq.getRight().hasValue()
                && eq.getRight().getValue().getValueType() == ValueType.STRING
                && StringUtil.equalsIgnoreCase("REFERENCED_TABLE_SCHEMA", eq.getColumnName())) {
            // For KEY_COLUMN_USAGE the referencing and referenced names land in the same fields:
            // visiting TABLE_SCHEMA = 'a' and then REFERENCED_TABLE_SCHEMA = 'b' leaves
            // getSchemaName returning 'b'.
            schemaName = eq.getRight().getValue().asString("");
        } else if (StringUtil.equalsIgnoreCase(infoTable, "KEY_COLUMN_USAGE") // NOPMD
                && eq.getLeft() instanceof NamedColumn && eq.getRight().hasValue()
                && eq.getRight().getValue().getValueType() == ValueType.STRING
                && StringUtil.equalsIgnoreCase("REFERENCED_TABLE_NAME", eq.getColumnName())) {
            tableName = eq.getRight().getValue().asString("");
        } else if (StringUtil.equalsIgnoreCase(infoTable, "KEY_COLUMN_USAGE") // NOPMD
                && eq.getLeft() instanceof NamedColumn && eq.getRight().hasValue()
                && eq.getRight().getValue().getValueType() == ValueType.STRING
                && StringUtil.equalsIgnoreCase("CONSTRAINT_SCHEMA", eq.getColumnName())) {
            schemaName = eq.getRight().getValue().asString("");
        } else if (StringUtil.equalsIgnoreCase(infoTable, "ROUTINES") && eq.getLeft() instanceof NamedColumn
                && eq.getRight().hasValue() && eq.getRight().getValue().getValueType() == ValueType.STRING
                && StringUtil.equalsIgnoreCase("ROUTINE_SCHEMA", eq.getColumnName())) {
            // ROUTINES and proc supply only a schema; the table field can still be set by a
            // TABLE_NAME condition.
            schemaName = eq.getRight().getValue().asString("");
        } else if (StringUtil.equalsIgnoreCase(infoTable, "PARAMETERS") // NOPMD
                && eq.getLeft() instanceof NamedColumn && eq.getRight().hasValue()
                && eq.getRight().getValue().getValueType() == ValueType.STRING
                && StringUtil.equalsIgnoreCase("SPECIFIC_SCHEMA", eq.getColumnName())) {
            schemaName = eq.getRight().getValue().asString("");
        } else if (StringUtil.equalsIgnoreCase(infoTable, "PARAMETERS") // NOPMD
                && eq.getLeft() instanceof NamedColumn && eq.getRight().hasValue()
                && eq.getRight().getValue().getValueType() == ValueType.STRING
                && StringUtil.equalsIgnoreCase("SPECIFIC_NAME", eq.getColumnName())) {
            tableName = eq.getRight().getValue().asString("");
        } else if (StringUtil.equalsIgnoreCase(infoTable, "proc") && eq.getLeft() instanceof NamedColumn
                && eq.getRight().hasValue() && eq.getRight().getValue().getValueType() == ValueType.STRING
                && StringUtil.equalsIgnoreCase("db", eq.getColumnName())) {
            schemaName = eq.getRight().getValue().asString("");
        }
    }

    @Override
    public void visitCheck(FunctionDescriptor checks) throws CodedException2 {
    }

    /**
     * Null until a matching condition has been visited.
     */
    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }
}
