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
     * Returns a fresh driver with default options rather than copying the state of this one.
     */
    @Override
    public DatabaseDriver copy() {
        return new OracleDatabaseDriver();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
