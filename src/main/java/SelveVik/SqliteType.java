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
        // Returns a new instance that carries a copy of this one's options.
        DatabaseDriver copy = new SqliteType();
        copy.setOptions(getOptions().copy());
        return copy;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
