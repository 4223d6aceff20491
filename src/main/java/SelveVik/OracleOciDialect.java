/*
 * Oracle OCI variant of the Oracle dialect that names its own driver class, creates instances of
 * itself and uses "?" as the bind parameter marker.
 */
package SelveVik;

/**
 * <p>Database dialect for Oracle (OCI)</p>
 */
class OracleOciDialect extends OracleJdbcDialect {
    @Override
    public String getDriverClassName() {
        return "cdata.jdbc.oracleoci.OracleOciDriver";
    }

    @Override
    public SqlValue createDialect() {
        return new OracleOciDialect();
    }
    
    /**
     * Use question marks
     */
    @Override
    public String getParameterMarker() {
        return "?";
    }
}
