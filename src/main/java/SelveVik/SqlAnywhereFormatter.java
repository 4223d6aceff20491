/*
 * printLimit renders four table alteration kinds itself, wrapping identifiers in brackets through
 * bracketOptions, and hands every other payload to the superclass. printBinaryExpression builds
 * the row limit prefix, and formatTableName renders a table through a default driver set to the
 * same bracket options.
 */
package SelveVik;

/**
 * SQL Anywhere specific formatting of ALTER TABLE actions and of the
 * TOP / START AT clause.
 */
class SqlAnywhereFormatter extends SqlNodeVisitor {

    /**
     * Shared by every method here; its "[%s]" pattern is what puts column and table names in
     * square brackets.
     */
    public static final DatabaseInfo bracketOptions = new DatabaseInfo("[%s]", "?", false, true, false, false, false);

    @Override
    public String printLimit(AbstractPayload expr) throws Exception {
        if (expr instanceof AbstractQueryBlock) {
            AbstractQueryBlock modifyOp = (AbstractQueryBlock) expr;
            CommandType op = modifyOp.getSource();
            CloneableList<DdlColumnDefinition> columns = ((AbstractQueryBlock) expr).getItems();
            if (modifyOp.getSource() == CommandType.ALTER_COLUMN) {
                // ALTER and DROP accept exactly one column definition; zero or several raise a
                // CodedException2.
                if (columns.size() != 1) {
                    throw new CodedException2("SQLAnywhere", "Alter column action must have one column definition.");
                }
                StringBuffer clause = new StringBuffer();
                clause.append(" ALTER");
                DdlColumnDefinition colDef = columns.get(0);
                // The name is resolved against the bracket options before quoting, and the type
                // text from formatCall with length and scale follows, giving " ALTER [col]
                // <type>".
                clause.append(" ").append(bracketOptions.quote(NameResolver.resolve(colDef.name, bracketOptions)));
                clause.append(" ").append(DdlSupport.formatCall(colDef.sqlType, colDef.length, colDef.scale));
                return clause.toString();
            } else if (op == CommandType.DROP_COLUMN) {
                if (columns.size() != 1) {
                    throw new CodedException2("SQLAnywhere", "Drop column action must have one column definition.");
                }
                StringBuffer clause = new StringBuffer();
                clause.append(" DROP");
                DdlColumnDefinition colDef = columns.get(0);
                clause.append(" ").append(bracketOptions.quote(NameResolver.resolve(colDef.name, bracketOptions)));
                return clause.toString();
            } else if (op == CommandType.RENAME_TABLE) {
                // The cast assumes a RENAME_TABLE block is a RenameTableCommand.
                RenameTableCommand preview = (RenameTableCommand) modifyOp;
                StringBuffer clause = new StringBuffer();
                clause.append(" RENAME ");
                clause.append(this.formatTableName(preview.getTarget()));
                return clause.toString();
            } else if (op == CommandType.RENAME_COLUMN) {
                RenameColumnOp preview = (RenameColumnOp) modifyOp;
                StringBuffer clause = new StringBuffer();
                clause.append(" RENAME");
                clause.append(" ").append(bracketOptions.quote(NameResolver.resolve(preview.getFrom().getName(), bracketOptions)));
                clause.append(" TO ").append(bracketOptions.quote(NameResolver.resolve(preview.getTo().getName(), bracketOptions)));
                return clause.toString();
            }
        }
        // Payloads that are not query blocks, and any other command type, use the superclass
        // formatting.
        return super.printLimit(expr);
    }

    @Override
    public String printBinaryExpression(AbstractNode limitClause, AbstractNode offsetClause) throws Exception {
        StringBuilder buf = new StringBuilder();
        // With no limit nothing is written, even when an offset is present.
        if (limitClause != null) {
            buf.append("TOP ").append(limitClause.getValue().asString(""));
            if (offsetClause != null) {
                // An unparsable offset counts as 0; START AT is one-based, so limit 5 with offset
                // 10 gives "TOP 5 START AT 11 ", while offset 0 gives just "TOP 5".
                int offset = StringUtil.parseInt(offsetClause.getValue().asString(""), 0);
                if (offset > 0) {
                    buf.append(" START AT ").append(offset + 1).append(" ");
                }
            }
        }
        return buf.toString();
    }

    private String formatTableName(TableSource t) throws Exception {
        // A new default driver is created for each table name, and the shared options are applied
        // to it every time.
        DatabaseDriver dialect = DatabaseDriver.createDefault();
        dialect.setOptions(bracketOptions);
        return dialect.toSql(t);
    }

}
