package SelveVik;

/**
 * Postgres dialect whose driver name is set in the constructor and also returned by the override;
 * newDialect builds the same type.
 */
class AlloyDbDriver extends PostgresDialect {
    public AlloyDbDriver() {
        super.setDriverClassName("cdata.jdbc.alloydb.AlloyDBDriver");
    }

    @Override
    public String getDriverClassName() {
        return "cdata.jdbc.alloydb.AlloyDBDriver";
    }

    @Override
    public Connection2 newDialect() {
        return new AlloyDbDriver();
    }
}
