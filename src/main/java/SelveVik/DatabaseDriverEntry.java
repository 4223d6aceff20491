package SelveVik;

/**
 * This record class associates a name with an
 * <code>AbstractDatabaseDriver</code>.
 */
final class DatabaseDriverEntry {
    /**
     * <code>name</code> is the name.
     */
    public String name;
    /**
     * <code>dataType</code> is the associated value.
     */
    public AbstractDatabaseDriver dataType;
}
