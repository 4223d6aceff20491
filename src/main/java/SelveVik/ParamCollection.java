package SelveVik;

/**
 * The parameters of one stored procedure, in declaration order, looked up by parameter name.
 */
public class ParamCollection extends ColumnCollection {
    public ParamCollection(ProcedureColumn[] items) {
        super(items);
    }

    public ParamCollection() {
        this(new ProcedureColumn[0]);
    }

    /**
     * A copy of the rows, so callers may remove parameters while walking it.
     */
    public ProcedureColumn[] getItems() {
        return rows.toArray(new ProcedureColumn[rows.size()]);
    }

    @Override
    protected String getKey(Object item) {
        return ((ProcedureColumn) item).getNonce();
    }

    @Override
    public int compare(Object a, Object b) {
        return compareKeys(getKey(a), getKey(b));
    }
}
