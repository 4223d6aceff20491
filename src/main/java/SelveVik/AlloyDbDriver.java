package SelveVik;

/**
 * Postgres dialect whose driver name is set in the constructor and also returned by the override;
 * createDialect builds the same type.
 */
class AlloyDbDriver extends PostgresDialect {
    public AlloyDbDriver() {
        super.setDriverName("cdata.jdbc.alloydb.AlloyDBDriver");
    }

    @Override
    public String getDriverClassName() {
        return "cdata.jdbc.alloydb.AlloyDBDriver";
    }

    @Override
    public SqlValue createDialect() {
        return new AlloyDbDriver();
    }
}
