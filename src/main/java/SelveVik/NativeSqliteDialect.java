/*
 * SQLite-specific dialect that overrides how column actions, quoted identifiers, NEGATE calls and
 * selects are printed and parsed. Adding one column is the only supported column action; the alter
 * and drop actions throw FunctionException both when printing and when parsing. NEGATE calls and
 * selects are rendered by a new DatabaseDriver configured with DEFAULT_FORMAT. Anything else falls
 * through to the superclass.
 */
package SelveVik;

/**
 * A dailect for the Sqlite.
 * 
 * 
 */
public class NativeSqliteDialect extends SqlNodeVisitor
{
    /**
     * Shared formatting options, used to build column definitions and to configure each
     * DatabaseDriver created here.
     */
    private static final DatabaseInfo DEFAULT_FORMAT = DatabaseInfo.DEFAULT;

    /**
     * Constructs
     */
    public NativeSqliteDialect()
    {
    }

    @Override
    public String printLimit(AbstractPayload cmd) throws Exception
    {
        if (cmd instanceof AbstractQueryBlock)
        {
            AbstractQueryBlock bc = (AbstractQueryBlock) cmd;
            CloneableList<DdlColumnDefinition> ips = bc.getItems();

            // ADD_COLUMN is printed here and ALTER_COLUMN and DROP_COLUMN are rejected; other
            // block kinds and non-block payloads go to the superclass.
            if (bc.getSource() == CommandType.ADD_COLUMN)
            {
                StringBuffer buff = new StringBuffer();

                buff.append(" ADD");
                // Exactly one definition is required, so a block with two items throws before any
                // SQL text is returned.
                if (ips.size() != 1)
                    throw new FunctionException("NativeSqliteDialect", //$NON-NLS-1$
                            "Add column action must have one column definition.");
                DdlColumnDefinition dc = ips.get(0);
                String sql = DdlSupport.buildColumnDefinition(dc, DEFAULT_FORMAT);
                // The definition is appended right after " ADD", so any separating space must come
                // from the built definition.
                buff.append(sql);

                return buff.toString();
            }

            if (bc.getSource() == CommandType.ALTER_COLUMN)
            {
                throw new FunctionException("NativeSqliteDialect", //$NON-NLS-1$
                        "The Sqlite does not support alter column action.");
            }
            if (bc.getSource() == CommandType.DROP_COLUMN)
            {
                throw new FunctionException("NativeSqliteDialect", //$NON-NLS-1$
                        "The Sqlite does not support drop column action.");
            }
        }

        return super.printLimit(cmd);
    }

    @Override
    public AbstractPayload visitLimit(SqlTokenReader reader) throws Exception
    {
        // The token is peeked, not consumed, so the superclass still reads it when no keyword
        // below matches.
        Token tok = reader.peekToken();

        if (tok.matchesText("ADD"))
        {
            AddColumnCommand ac = null;
            // Consumes the ADD keyword so that the column definition is read from the column name.
            reader.nextToken();

            CloneableList<DdlColumnDefinition> ips = new CloneableList<DdlColumnDefinition>();
            // Exactly one column definition is parsed, matching the one-item rule enforced when
            // printing.
            ips.add(DdlSupport.parseColumnDefinition(reader, null, this));
            ac = new AddColumnCommand(ips, false, false);
            return ac;
        }
        else if (tok.matchesText("ALTER"))
        {
            throw new FunctionException("NativeSqliteDialect", //$NON-NLS-1$
                    "The Sqlite does not support alter column action.");
        }
        else if (tok.matchesText("DROP"))
        {
            throw new FunctionException("NativeSqliteDialect", //$NON-NLS-1$
                    "The Sqlite does not support drop column action.");
        }

        return super.visitLimit(reader);
    }

    @Override
    public String printJoined(String idstr, String aqc, String qc)
    {
        if (StringUtil.isEmpty(idstr))
        {
            return idstr;
        }

        // An empty quote string on either side turns escaping off, and the identifier is returned
        // unchanged.
        if (((aqc != null && 0 == aqc.length()) || (qc != null && 0 == qc.length())))
        {
            return idstr;
        }

        // If either quote is null, both default to a double quote.
        if (null == aqc || null == qc)
        {
            aqc = "\"";
            qc = "\"";
        }
        char cl = aqc.charAt(0);
        char cr = qc.charAt(0);

        // Double every closing quote character found in the identifier.
        StringBuilder sb = new StringBuilder();
        int sz = idstr.length();
        // Example: with a closing quote of ", the identifier a"b becomes a""b.
        for (int i = 0; i < sz; i++)
        {
            char c = idstr.charAt(i);
            if (c == cr)
            {
                sb.append(c);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public String printExpression(AbstractNode node) throws Exception
    {
        if (node instanceof FunctionCallExpr)
        {
            FunctionCallExpr f = (FunctionCallExpr) node;
            // The name is matched case-insensitively, and a fresh driver is built for each call.
            if (StringUtil.equalsIgnoreCase(f.getFunctionName(), "NEGATE"))
            {
                DatabaseDriver so = DatabaseDriver.create(this);
                so.setOptions(DEFAULT_FORMAT);
                return DdlSupport.formatDescendingColumns(f, so);
            }
        }

        return super.printExpression(node);
    }

    @Override
    public String printSelect(BoundedRowSet select) throws Exception
    {
        DatabaseDriver so = DatabaseDriver.create(this);
        so.setOptions(DEFAULT_FORMAT);
        // The select must also be a ResultNode, otherwise the cast throws ClassCastException.
        so.applyCommand((ResultNode) select);
        return so.getGeneratedSql();
    }

}
