package SelveVik;

/**
 * A Connection2 backed by a fixed label and DatabaseInfo; the flag getters all come from info, so
 * info must not be null.
 */
class TypeWrapper extends Connection2 {
    private String label;
    private DatabaseInfo info;

    @Override
    public String getLabel() {
        return this.label;
    }

    @Override
    public boolean isOptional() {
        return this.info.isOptional();
    }

    @Override
    public boolean isUnique() {
        return this.info.isUnique();
    }

    @Override
    public boolean isKey() {
        return this.info.isKey();
    }

    @Override
    public boolean isIndexed() {
        return this.info.isIndexed();
    }

    @Override
    public boolean isTemporary() {
        return this.info.isTemporary();
    }

    @Override
    public DatabaseInfo getInfo() {
        return this.info;
    }

    @Override
    public Connection2 copy() {
        // The copy shares the same DatabaseInfo instance.
        return new TypeWrapper(this.label, this.info);
    }

    public TypeWrapper(String label, DatabaseInfo info) {
        this.label = label;
        this.info = info;
    }
}
