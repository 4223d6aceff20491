package SelveVik;

// This Connection can be used to connect to Google BigQuery
class GoogleBigQueryDialect extends SqliteDialect {
    /**
     * Both constructors pass the same driver class name to the Sqlite-based dialect.
     */
    public GoogleBigQueryDialect() {
        super("cdata.jdbc.googlebigquery.GoogleBigQueryDriver");
    }

    /**
     * The driverName argument is ignored; the fixed BigQuery driver name is always used.
     */
    public GoogleBigQueryDialect(String driverName) {
        super("cdata.jdbc.googlebigquery.GoogleBigQueryDriver");
    }

    @Override
    public String getDriverClassName() {
        return "cdata.jdbc.googlebigquery.GoogleBigQueryDriver";
    }

    @Override
    public SqlValue createDialect() {
        return new GoogleBigQueryDialect("cdata.jdbc.googlebigquery.GoogleBigQueryDriver");
    }

    @Override
    public String getQuoteFormat() {
    	// identifiers are quoted with backticks
    	return "`%s`";
    }
}
