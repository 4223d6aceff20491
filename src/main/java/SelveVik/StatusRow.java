package SelveVik;

/**
 * One row of a replication status table: its columns, values, the REPLICATE criteria it belongs to
 * and the status table that reads its fields.
 */
class StatusRow {
    protected ColumnDescriptor[] parameters;
    protected Object[] values;
    private SyncCriteria context;
    private AbstractDbCommand resolver;

    public StatusRow(ColumnDescriptor[] parameters, Object[] values) {
        this.parameters = parameters;
        this.values = values;
    }
    public void setContext(SyncCriteria context) {
        this.context = context;
    }

    public SyncCriteria getContext() {
        return this.context;
    }

    public void setResolver(AbstractDbCommand resolver) {
        this.resolver = resolver;
    }

    /**
     * setResolver must be called first. The resolver receives this call so it can read parameters,
     * values and context.
     */
    public Object evaluate(String cast) throws Exception {
        return this.resolver.execute(cast, this);
    }

    // The names the status tables use.

    public void setCriteria(SyncCriteria criteria) { setContext(criteria); }

    public SyncCriteria getCriteria() { return getContext(); }

    public void setHandler(AbstractDbCommand handler) { setResolver(handler); }

    public void setCommand(AbstractDbCommand handler) { setResolver(handler); }

    public Object getValue(String column) throws Exception { return evaluate(column); }
}
