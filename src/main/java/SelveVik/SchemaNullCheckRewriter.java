package SelveVik;

/*
 * An expression rewriter to handle some null check.
 */
public class SchemaNullCheckRewriter extends StatementRewriter {
    /**
     * Only read through hasRequiredColumn; the lookup is what decides whether an IS NULL test can
     * be folded away.
     */
    private SchemaLookup schemaLookup;
    
    public SchemaNullCheckRewriter(SchemaLookup schemaLookup) {
        this.schemaLookup = schemaLookup;
    }

    @Override
    protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand condition) throws Exception {
        if (condition instanceof ComparisonCondition) {
            ComparisonCondition binaryNode = (ComparisonCondition)condition;
            if (binaryNode.getOperator() == CompareOp.IS && binaryNode.getRight().getValue().isNull()) {
                if (binaryNode.getLeft() instanceof NamedColumn) {
                    // A match folds the whole comparison to the constant ComparisonCondition.TRUE, so the
                    // column is never read at run time.
                    if (isSchemaNullCheck((NamedColumn)binaryNode.getLeft())) {
                        // the column is auto-increment without a default value: replace the null check.
                        return ComparisonCondition.TRUE;
                    }
                }
            }
            return condition;
        } else {
            return super.rewriteCondition(condition);
        }
    }
    
    /**
     * Checks the column's own table first, then the root of the current element, and each table at
     * most once.
     */
    private boolean isSchemaNullCheck(NamedColumn column) {
        String name = column.getColumnName();
        TableSource tableName = column.getTableRef();
        // try the column's own table.
        if (this.hasRequiredColumn(tableName, name)) {
            return true;
        }
        
        // With no root there is no second table to try, so the answer is false.
        TableSource root = this.currentElement.getRoot();
        if (root == null) {
            return false;
        }

        // root table already checked if tableName is the same.
        if (tableName != null && StringUtil.equalsIgnoreCase(root.getSchema(), tableName.getSchema())
                && StringUtil.equalsIgnoreCase(root.getTable(), tableName.getTable())
                && StringUtil.equalsIgnoreCase(root.getName(), tableName.getName())) {
            return false;
        }
        
        // check root table.
        if (this.hasRequiredColumn(root, name)) {
            return true;
        }

        return false;
    }
    
    /**
     * Returns true only when a column with this name, compared ignoring case, is auto-increment
     * and has no default value. A null or non-simple table, a failed lookup, or an empty column
     * list all give false.
     */
    private boolean hasRequiredColumn(TableSource tableName, String name) {
        // only check simple table.
        if (tableName != null && tableName.isSimple()) {
            ColumnDescriptor[] columns = null;
            // Any lookup failure is swallowed and leaves columns null, so a missing table reads as
            // "not required" and does not fail the rewrite.
            try {
                columns = this.schemaLookup.getColumns(tableName.getSchema(), tableName.getTable(), tableName.getName());
            } catch (Exception e) {
            }
            if (columns != null && columns.length > 0) {
                for (int i = 0; i < columns.length; i++) {
                    // The first column whose name matches decides the result; later columns with
                    // the same name are never looked at.
                    if (StringUtil.equalsIgnoreCase(name, columns[i].getColumnName())) {
                        // found the column.
                        return columns[i].isAutoIncrement() && StringUtil.isEmpty(columns[i].getDefaultValue());
                    }
                }
            }
        }
        return false;
    }
}
