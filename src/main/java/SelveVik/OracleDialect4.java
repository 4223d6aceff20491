package SelveVik;

class OracleDialect4 extends DatabaseDriver {
    public OracleDialect4() {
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
        return new OracleDialect4();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
