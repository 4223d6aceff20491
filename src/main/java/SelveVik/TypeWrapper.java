/*
 * Serves SqlValue dialect queries by passing each capability and quote-format question to a
 * DatabaseInfo, while a fixed label is returned as the driver class name. createDialect builds a
 * new wrapper over the same label and info.
 */
package SelveVik;

/**
 * A SqlValue dialect backed by a fixed label and DatabaseInfo; the flag getters all come from info, so
 * info must not be null.
 */
class TypeWrapper extends SqlValue {
    /**
     * Returned unchanged as the driver class name.
     */
    private String label;
    private DatabaseInfo info;

    @Override
    public String getDriverClassName() {
        return this.label;
    }

    @Override
    public boolean supportsLimitOffset() {
        return this.info.supportsLimitOffset();
    }

    @Override
    public boolean supportsSequences() {
        return this.info.supportsSequences();
    }

    @Override
    public boolean supportsCatalogs() {
        return this.info.supportsCatalogs();
    }

    @Override
    public boolean supportsGeneratedKeys() {
        return this.info.supportsGeneratedKeys();
    }

    @Override
    public boolean supportsUpsert() {
        return this.info.supportsUpsert();
    }

    @Override
    public String getQuoteFormat() {
        return this.info.getQuoteFormat();
    }

    @Override
    public DatabaseInfo getDialectKind() {
        return this.info;
    }

    /**
     * The copy shares the same DatabaseInfo instance instead of duplicating it.
     */
    @Override
    public SqlValue createDialect() {
        return new TypeWrapper(this.label, this.info);
    }

    public TypeWrapper(String label, DatabaseInfo info) {
        this.label = label;
        this.info = info;
    }
}
