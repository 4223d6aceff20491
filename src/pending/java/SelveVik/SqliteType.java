package SelveVik;

class SqliteType extends DialectBase {

    public SqliteType() {
        super(null);

        setOptions(DialectKind.DEFAULT.getOptions());
    }

    @Override
    public String getDriverName() {
        return "Sqlite";
    }

    @Override
    public DialectBase copy() {
        // Returns a new instance with default options rather than copying this one's state.
        return new SqliteType();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
