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
     * <code>driver</code> is the driver of the database of that name.
     */
    public AbstractDatabaseDriver driver;
}
