package SelveVik;

/**
 * A literal that always reports itself as quoted text and never as numeric.
 */
class QuotedLiteral extends Connection2 {
    private SqlNodeVisitor cachedNode;
    
    public QuotedLiteral(String content) {
        setValue(content);
    }

    @Override
    public boolean isQuoted() {
        return true;
    }

    @Override
    public boolean isNumeric() {
        return false;
    }

    @Override
    public boolean isText() {
        return true;
    }

    @Override
    public String getQuoteFormat() {
        return "\"%s\"";
    }

    @Override
    public String quote(String text) {
        // Both escape characters come from the format's ends, which here are both the double
        // quote, so the escaped text is wrapped in double quotes.
        String tmpl = getQuoteFormat();
        // Escape using the opening and closing quote characters of the format.
        String p1 = NameResolver.escape(text, tmpl.charAt(0) + "", tmpl.charAt(tmpl.length() - 1) + "");
        return String.format(tmpl, p1);
    }

    @Override
    public SqlNodeVisitor getVisitor() {
        // The visitor is built once and reused, so later changes to the data type do not reach an
        // already cached visitor.
        if (cachedNode == null) {
            ColumnDefinitionBuilder VisitorTarget = new ColumnDefinitionBuilder();
            VisitorTarget.setDataType(getDataType());
            cachedNode = VisitorTarget;
        }
        return cachedNode;
    }

    @Override
    public String getText() {
        return getValue();
    }

    @Override
    public Connection2 copy() {
        // Copies only the value; the copy builds its own visitor lazily.
        return new QuotedLiteral(getValue());
    }
}
