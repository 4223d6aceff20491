/*
 * A SqliteDialect variant that reports the Databricks JDBC driver class and quotes identifiers
 * with backticks; createDialect yields a new instance.
 */
package SelveVik;

class DatabricksDialect extends SqliteDialect {
    public DatabricksDialect() {
        super("cdata.jdbc.databricks.DatabricksDriver");
    }

    public DatabricksDialect(String typePrefix) {
        super("cdata.jdbc.databricks.DatabricksDriver");
    }
    
    @Override
    public String getDriverClassName() {
    	return "cdata.jdbc.databricks.DatabricksDriver";
    }
    
    @Override
    public SqlValue createDialect() {
        return new DatabricksDialect("cdata.jdbc.databricks.DatabricksDriver");
    }
    
    @Override
    public String getQuoteFormat() {
    	// A format pattern: a name x is quoted as `x`.
    	return "`%s`";
    }
    
}
