package SelveVik;

/**
 * The default data source
 */
public
class DefaultSource extends CacheConnectionBase {
    /**
     * Set with setDialect; until then, createDefaultContext passes null to ExecModel.
     */
    private ProviderConnection dialect;

    public DefaultSource(String name) {
        super(name);
    }

    public void setDialect(ProviderConnection dialect) {
        this.dialect = dialect;
    }

    @Override
    public ColumnResolver createResolver() {
        return new StatementBuilder();
    }

    @Override
    public ProviderConnection createDefaultContext() {
        // Each call builds a new mediator and a new store around the current dialect.
        ExecModel mediator = new ExecModel(this, dialect);
        return new DelegatingStore(this, mediator);
    }
}
