package SelveVik;

class OracleDatabaseDriver extends DatabaseDriver {
    public OracleDatabaseDriver() {
        super(new OracleDialect());
        setOptions(DatabaseInfo.ORACLE.getOptions());
    }

    @Override
    public String getDriverName() {
        return "Oracle";
    }

    /**
     * Returns a new driver that carries a copy of this one's options.
     */
    @Override
    public DatabaseDriver copy() {
        DatabaseDriver copy = new OracleDatabaseDriver();
        copy.setOptions(getOptions().copy());
        return copy;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
