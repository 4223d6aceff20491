/*
 * Composite filter node whose equality is decided by compareWith under its execution context, with
 * a hash that follows the context's case rule. setEnd goes to the parent when there is one, so a
 * nested node updates its enclosing expression instead of itself.
 */
package SelveVik;

class RowValueExpression extends AbstractCompositeFilter {
    public static String ROW_VALUE_NAME = "ROWVALUE";
    private QueryExecutionContext context;

    public RowValueExpression(String str, SqlExpression cursorContext, QueryExecutionContext execContext) {
        super(str, cursorContext);
        this.context = execContext;
    }

    public RowValueExpression(QueryExecutionContext execContext) {
        this("", null, execContext);
    }

    @Override
    public void setEnd(int i) {
        if (getParent() != null) {
            getParent().setEnd(i);
        } else {
            super.setEnd(i);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return compareWith((TreeNode2) obj, this.context) == 0;
    }

    @Override
    public int hashCode() {
        // Under case-insensitive comparison, String data is lowercased first, so children 'Ab' and
        // 'aB' hash alike and equal nodes keep equal hashes. Null children are skipped, and null
        // data only multiplies by 31.
        if (!this.context.isCaseInsensitive()) {
            return super.hashCode();
        }
        int i = 1;
        for (Object item : this) {
            TreeNode2 node = (TreeNode2) item;
            if (node == null) {
                continue;
            }
            Object data = node.getData();
            if (data == null) {
                i *= 31;
            } else {
                if (data instanceof String) {
                    data = ((String) data).toLowerCase();
                }
                i = (i * 31) + data.hashCode();
            }
        }
        return i;
    }
}
