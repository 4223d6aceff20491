package SelveVik;

class SqliteType extends DatabaseDriver {

    public SqliteType() {
        super(null);

        setOptions(DatabaseInfo.DEFAULT.getOptions());
    }

    @Override
    public String getDriverName() {
        return "Sqlite";
    }

    @Override
    public DatabaseDriver copy() {
        // Returns a new instance with default options rather than copying this one's state.
        return new SqliteType();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
