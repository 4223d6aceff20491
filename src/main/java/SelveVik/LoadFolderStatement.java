/*
 * Parses and holds a LOADFOLDER statement: an optional INTO table name, which also becomes the
 * label, then an optional WITH list of name = expression options. Options are checked as they are
 * parsed. The Projection option's text is reparsed into a list of column mappings. setProjection
 * keeps that list and the option in step by regenerating the option from the list. clone gives the
 * copy its own cloned options, projection and joins lists through copyFrom.
 */
package SelveVik;

public class LoadFolderStatement
    extends ResultNode {

    /**
     * Options are kept in parse order, except that setProjection moves any Projection option to
     * the end.
     */
    private CloneableList<NamedExpression> options
        = new CloneableList<NamedExpression>();
        
    private CloneableList<NamedTypeBase> projection
        = new CloneableList<NamedTypeBase>();

    private CloneableList<DdlColumnDefinition> joins
        = new CloneableList<DdlColumnDefinition>();

    public LoadFolderStatement(SqlNodeVisitor parent) {
        super(parent);
    }

    /**
     * The reader must sit on the LOADFOLDER keyword. Tokens are then taken in order: the keyword,
     * an optional INTO with a table name, then one token tested for WITH.
     */
    public LoadFolderStatement(SqlTokenReader reader, SqlNodeVisitor parent)
        throws Exception {
        super(parent);

        // skip keyword
        reader.nextToken();

        Token token = reader.peekToken();
        // INTO and WITH are each optional; the INTO check only peeks, while the WITH check
        // consumes a token even when it does not match.
        if (token.matchesText("INTO")) {
            // skip INTO
            reader.nextToken();
            root = RoutineParser.parseTableName(reader, parent);
            label = root.getName();
        }

        token = reader.nextToken();
        if (token.matchesText("WITH")) {
            // skip [
            reader.nextToken();

            // The token after WITH is skipped without being checked, as the opening bracket,
            // before the first option name is read.
            parseOptions(options, reader);
        }
    }

    private void parseOptions(CloneableList<NamedExpression> optionList,
        SqlTokenReader reader)
        throws Exception {

        Token token = null;

        // Each pass reads one name = expression pair. The loop ends at the first peeked token that
        // is not a comma, and that token is left unread.
        do {
            // option name
            token = reader.nextToken();

            // =
            reader.skipToken("=");

            AbstractNode optionValue = RoutineParser.parseExpression(reader, this);

            // OnModified must evaluate to exactly APPEND or UPSERT, compared case-sensitively. The
            // value is cast to String, so it must evaluate to a string.
            if (token.text.equals("OnModified")) {
                String s = (String)optionValue.evaluate().getValue();

                if (! (
                        s.equals("APPEND") || 
                        s.equals("UPSERT"))) {

                    throw reader.syntaxError("Wrong value for OnModified: " + 
                        "'" + s + "'." + " Allowed values are " + 
                        "UPSERT" + " and " +
                        "APPEND");
                }
            }
            
            // The option is recorded before the Projection and unsupported-option checks below
            // run.
            optionList.add(new NamedExpression(token.text, optionValue));

            // The Projection value is parsed and set on the statement.
            if (token.text.equals("Projection")) {
                // setProjection removes the option just added and appends a regenerated one. The
                // stored Projection text is therefore the generated SQL for the parsed list, not
                // the source string.
                setProjection(parseProjection((String)optionValue.evaluate().getValue()));
            }

            // Some options are not implemented yet.
            // We prevent them from being added silently.
            if (token.text.equals("OnSuccess") ||
                    token.text.equals("OnError") ||
                    token.text.equals("OnSuccessFolder") ||
                    token.text.equals("OnErrorFolder")) {

                throw ErrorChainFactory.unsupported(
                        "Option " + token.text + " not supported yet.", "");
            }

            token = reader.peekToken();
            if (token.matchesText(",")) {
                // skip ,
                reader.nextToken();
            } else {
                break;
            }
        } while (true);
    }

    // Replaces the Projection option with one built from the given projection.
    public void setProjection(CloneableList<NamedTypeBase> projection)
        throws Exception {

        this.projection = projection;

        // remove the Projection option
        for (int i = 0; i < options.size(); i++) {
            // Only the first option named Projection, matched case-insensitively, is removed
            // before the loop breaks.
            NamedExpression namedNode = options.get(i);
            if (StringUtil.equalsIgnoreCase(namedNode.getName(),
                    "Projection")) {

                options.remove(namedNode);
                break;
            }
        }
        
        // recompute
        if (projection != null && projection.size() > 0) {
            NamedValueRef valueB
                = new NamedValueRef(ValueType.STRING,
                    DatabaseDriver.createDefault().getGeneratedSql(projection));
            
            NamedExpression projectionOption
                = new NamedExpression("Projection", valueB);

            options.add(projectionOption);
        }
    }

    /**
     * Each entry is read as three tokens: the first and third become a NamedColumn, and the middle
     * one is discarded unchecked. For example, tokens a, sep, b, comma, c, sep, d give columns (a,
     * b) and (c, d).
     */
    private CloneableList<NamedTypeBase> parseProjection(String projection)
        throws Exception {
        SqlTokenReader reader = new SqlTokenReader(projection);

        Token first = null;
        Token arrow = null;
        Token second = null;

        CloneableList<NamedTypeBase> projectionList
            = new CloneableList<NamedTypeBase>();

        do {
            first = reader.nextToken();
            arrow = reader.nextToken();
            second = reader.nextToken();

            projectionList.add(new NamedColumn(first.text, second.text));
            
            if (reader.peekToken().matchesText(",")) {
                // skip ,
                reader.nextToken();
            } else {
                break;
            }

        } while (true);
        
        return projectionList;
    }

    public CloneableList<NamedExpression> getOptions() {
        return this.options;
    }

    public String getName() {
        return "LOADFOLDER";
    }

    // Nothing to visit.
    @Override
    public void accept(ExpressionVisitor ev) throws Exception {}

    @Override
    public Object clone() {
        // The copy starts with no parent visitor, and copyFrom fills in the base state and the
        // three lists.
        LoadFolderStatement lfs = new LoadFolderStatement(null);
        lfs.copyFrom(this);
        return lfs;
    }

    @Override
    protected void copyFrom(ResultNode of) {
        super.copyFrom(of);
        LoadFolderStatement e = (LoadFolderStatement)of;

        // Each non-null list is replaced by its clone instead of being shared with the source, and
        // a null list stays null.
        this.joins = e.joins == null
            ? null
            : (CloneableList<DdlColumnDefinition>)e.joins.clone();

        this.projection = e.projection == null
            ? null
            : (CloneableList<NamedTypeBase>)e.projection.clone();

        this.options = e.options == null
            ? null
            : (CloneableList<NamedExpression>)e.options.clone();
    }
}
