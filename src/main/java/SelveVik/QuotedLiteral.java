package SelveVik;

/**
 * The dialect of a JDBC driver that has no dialect of its own: identifiers in double quotes, SQL
 * written by a plain column definition builder.
 */
class QuotedLiteral extends SqlValue {
    private SqlNodeVisitor cachedNode;

    /** The driver class name. */
    private String driverClassName;

    public QuotedLiteral(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    @Override
    public boolean supportsLimitOffset() {
        return true;
    }

    @Override
    public boolean supportsSequences() {
        return false;
    }

    @Override
    public boolean supportsCatalogs() {
        return true;
    }

    @Override
    public String getQuoteFormat() {
        return "\"%s\"";
    }

    @Override
    public String quoteIdentifier(String text) {
        // Both escape characters come from the format's ends, which here are both the double
        // quote, so the escaped text is wrapped in double quotes.
        String tmpl = getQuoteFormat();
        // Escape using the opening and closing quote characters of the format.
        String p1 = NameResolver.escape(text, tmpl.charAt(0) + "", tmpl.charAt(tmpl.length() - 1) + "");
        return String.format(tmpl, p1);
    }

    @Override
    public SqlNodeVisitor getTypeMapping() {
        // The visitor is built once and reused, so later changes to the dialect options do not
        // reach an already cached visitor.
        if (cachedNode == null) {
            ColumnDefinitionBuilder VisitorTarget = new ColumnDefinitionBuilder();
            VisitorTarget.setDialect(getDialectKind());
            cachedNode = VisitorTarget;
        }
        return cachedNode;
    }

    @Override
    public String getDriverClassName() {
        return driverClassName;
    }

    @Override
    public SqlValue createDialect() {
        // Copies only the driver name; the copy builds its own visitor lazily.
        return new QuotedLiteral(driverClassName);
    }
}
