package SelveVik;

/**
 * An abstract class that handles the re-writing of system tables/views to known queries.
 */
abstract class SystemQueryRewriter implements SqlTextRewriter {

    private static final String[] SYSTEM_QUERIES = new String[] {
        // Database Table/View/Routine collection
        "SELECT * FROM ASYS_TABLES",
        "SELECT * FROM ASYS_VIEWS",
        "SELECT * FROM ASYS_TABLECOLUMNS",
        "SELECT * FROM ASYS_VIEWCOLUMNS",
        "SELECT * FROM ASYS_PROCEDURES",
        "SELECT * FROM ASYS_FUNCTIONS",
        "SELECT * FROM ASYS_PROCEDUREPARAMETERS",
        "SELECT * FROM ASYS_FUNCTIONPARAMETERS",

        // ASYS_CONSTRAINTS Table: Collection
        "SELECT * FROM ASYS_CONSTRAINTS",
        "SELECT * FROM ASYS_CHECKCONSTRAINTS",
        "SELECT * FROM ASYS_CONSTRAINTCOLUMNS",
        "SELECT * FROM ASYS_FOREIGNKEYCONSTRAINTS",
        "SELECT * FROM ASYS_FOREIGNKEYS",
        "SELECT * FROM ASYS_VIEWCONSTRAINTS",
        "SELECT * FROM ASYS_VIEWCONSTRAINTCOLUMNS",
        "SELECT * FROM ASYS_VIEWFOREIGNKEYS"
    };

    protected DatabaseMetaDataImpl context;

    public SystemQueryRewriter(DatabaseMetaDataImpl context) {
        this.context = context;
    }

    /**
     * Replaces each system query found in the SQL with its replacement.
     */
    @Override
    public String rewrite(String currentSql) {
        // Match system queries
        for(int t = 0; t < SYSTEM_QUERIES.length; t++) {
            // The true argument is passed to both the search and, via the same pattern, governs
            // matching of these exact strings.
            if(StringUtil.contains(currentSql,
                        SYSTEM_QUERIES[t], true)) {
                String newQuery = replacementFor(SYSTEM_QUERIES[t]);

                // Replace the text
                currentSql = StringUtil.replace(currentSql,
                        SYSTEM_QUERIES[t],
                        newQuery);
            }
        }

        return currentSql;
    }

    /**
     * Returns the replacement query
     */
    abstract protected String replacementFor(String originalQuery);

    /**
     * Utility method that joins an array of strings, each quoted
     */
    protected static String joinQuoted(String[] data) {
        StringBuilder result = null;

        // Null or empty input returns null rather than an empty string; otherwise values are
        // quoted and comma-separated, as in "'a', 'b'".
        if(data != null && data.length != 0) {
            result = new StringBuilder();

            // Format with types
            for(int t = 0; t < data.length; t++) {
                if(result.length() > 0) {
                    result.append(", ");
                }

                // Values are wrapped in single quotes as given; quotes inside a value are not
                // escaped.
                result.append("'").append(data[t]).append("'");
            }
        }

        return result == null ? null : result.toString();
    }

}
