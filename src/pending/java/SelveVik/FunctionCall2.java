package SelveVik;

class FunctionCall2 {
    protected ColumnInfo2[] parameters;
    protected Object[] values;
    private SyncCriteria context;
    private AbstractDbCommand resolver;

    public FunctionCall2(ColumnInfo2[] parameters, Object[] values) {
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
}
