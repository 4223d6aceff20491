package SelveVik;

/**
 * The default data source
 */
public
class DefaultSource extends DatabaseMetaDataImpl {
    /**
     * Set with setDialect; until then, createDialect2 passes null to ExecModel.
     */
    private MetadataConnection2 dialect;

    public DefaultSource(String name) {
        super(name);
    }

    public void setDialect(MetadataConnection2 dialect) {
        this.dialect = dialect;
    }

    @Override
    public ColumnResolver createBinder() {
        return new StatementBuilder();
    }

    @Override
    public MetadataConnection2 createDialect2() {
        // Each call builds a new mediator and a new store around the current dialect.
        ExecModel mediator = new ExecModel(this, dialect);
        return new DelegatingStore(this, mediator);
    }
}
