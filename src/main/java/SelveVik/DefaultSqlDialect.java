package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * The default SQL visitor dialect.
 */
public class DefaultSqlDialect extends SqlNodeVisitor {
    /**
     * Identifiers are wrapped using the "\"%s\"" pattern of this DatabaseInfo.
     */
    private DatabaseInfo identifierQuoter =
            new DatabaseInfo("\"%s\"", "?", false, true, false, false, false);

    /**
     * Translate the SQL statement.
     *
     * @param stmt The statement.
     * @return The string that represents the statement, or {@code null} if it is not a table rename.
     * @throws Exception
     */
    @Override
    public String printStatement(ResultNode stmt) throws Exception {
        ResultNode smt = stmt;
        if (smt instanceof AlterTableStatement) {
            AbstractQueryBlock action = ((AlterTableStatement) smt).getAction();
            if (action instanceof RenameTableCommand) {
                RenameTableCommand rename = (RenameTableCommand) action;
                StringBuilder builder = new StringBuilder();
                builder.append("RENAME TABLE ");
                // With no root node the output has nothing between "RENAME TABLE" and " TO ".
                if (smt.getRoot() != null) {
                    builder.append(buildQualifiedName(smt.getRoot()));
                }
                builder.append(" TO ");
                builder.append(buildQualifiedName(rename.getTarget()));
                return builder.toString();
            }
        }
        return null;
    }

    /**
     * Translate a column definition.
     *
     * @param column The table column.
     * @return The translated string.
     * @throws Exception
     */
    @Override
    public String printTable(DdlColumnDefinition column) throws Exception {
        StringBuilder builder = new StringBuilder();
        builder.append(quoteEscaped(column.name));
        builder.append(" ").append(DdlSupport.formatCall(column.sqlType, column.length, column.scale));
        // A column gets NOT NULL when it is not nullable or is a primary key, so primary key
        // columns are always non-null.
        if (!column.nullable || column.primaryKey) {
            builder.append(" NOT NULL");
        }
        if (column.unique) {
            builder.append(" UNIQUE");
        }
        if (!StringUtil.isEmpty(column.identityClause)) {
            builder.append(" IDENTITY");
        }
        if (!StringUtil.isEmpty(column.defaultValue)) {
            builder.append(" DEFAULT ").append(column.defaultValue);
        }
        return builder.toString();
    }

    /**
     * Translate the primary key clause of the columns.
     *
     * @param columns The table columns.
     * @return The translated string.
     * @throws Exception
     */
    @Override
    public String printTables(CloneableList<DdlColumnDefinition> columns) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (DdlColumnDefinition column : columns) {
            // Auto-increment columns form the primary key list; with none, the base class output
            // is used.
            if (column.primaryKey) {
                if (builder.length() > 0) builder.append(", ");
                builder.append(quoteEscaped(column.name));
            }
        }
        if (builder.length() > 0) {
            builder.insert(0, "PRIMARY KEY(");
            builder.append(")");
            return builder.toString();
        } else {
            return super.printTables(columns);
        }
    }

    /**
     * Translate a column rename action.
     *
     * @param expr The action.
     * @return The translated string, or {@code null} if it is not a column rename.
     * @throws Exception
     */
    @Override
    public String printLimit(AbstractPayload expr) throws Exception {
        if (expr instanceof AbstractQueryBlock) {
            AbstractQueryBlock action = (AbstractQueryBlock) expr;
            // The cast to RenameColumnOp relies on the RENAME_COLUMN source only ever coming with
            // that type.
            if (CommandType.RENAME_COLUMN == action.getSource()) {
                StringBuilder builder = new StringBuilder();
                builder.append(" RENAME ");
                RenameColumnOp rename = (RenameColumnOp) expr;
                builder.append(quoteEscaped(rename.getFrom().getName()));
                builder.append(" TO ");
                builder.append(quoteEscaped(rename.getTo().getName()));
                return builder.toString();
            }
        }
        return null;
    }

    /**
     * Builds a new escaped string.
     *
     * @param input The input string.
     * @param begin The beginning quotation.
     * @param end   The ending quotation.
     * @return The escaped string.
     */
    @Override
    public String printJoined(String input, String begin, String end) {
        if (StringUtil.isEmpty(input)) return input;
        // An empty quote string turns escaping off; a null quote falls back to double quotes.
        if ((begin != null && 0 == begin.length())
                || (end != null && 0 == end.length())) return input;
        if (null == begin || null == end) {
            begin = "\"";
            end = "\"";
        }
        char quoteBegin = begin.charAt(0);
        char quoteEnd = end.charAt(0);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char currentChar = input.charAt(i);
            // Each end-quote character is doubled, e.g. a"b becomes a""b; the begin quote is not
            // doubled and no quotes are added here.
            if (currentChar == quoteEnd) builder.append(currentChar);
            builder.append(currentChar);
        }
        return builder.toString();
    }

    /**
     * Returns the identifier quoting settings of this dialect.
     *
     * @return The dialect.
     */
    @Override
    public DatabaseInfo createDialect() {
        return identifierQuoter;
    }

    private String buildQualifiedName(TableSource node) {
        List<String> s = new ArrayList<String>();
        String[] all = node.getColumns();
        for (int i = 0; i < all.length; i++) {
            if (all[i] != null) {
                String elem = quoteEscaped(all[i]);
                // The first three name parts keep their order; any later part is inserted before
                // them at index i - 3, so a fourth part ends up first.
                if (i < 3) {
                    s.add(elem);
                } else {
                    s.add(i - 3, elem);
                }
            }
        }
        return StringUtil.join(Token.DOT.text, s);
    }

    private String quoteEscaped(String input) {
        // Inner quotes are doubled before the dialect wraps the name, so an identifier with quotes
        // stays one token.
        return identifierQuoter.quote(printJoined(input, "\"", "\""));
    }
}
