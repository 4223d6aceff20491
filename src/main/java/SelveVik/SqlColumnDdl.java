/*
 * Parses and prints column definitions for DDL statements. visitTable reads a name, a data type
 * and optional PRIMARY KEY and NOT NULL tokens into a DdlColumnDefinition. The print methods turn
 * such definitions back into column clauses, ALTER COLUMN clauses and a PRIMARY KEY constraint.
 * Every column name goes through printJoined and the shared quoteOptions, and NEGATE calls are
 * formatted by DdlSupport with those same options.
 */
package SelveVik;

public class SqlColumnDdl extends SqlNodeVisitor
{
	class AlterOptions
	{
		public CommandType action;
	}


    /**
     * Shared by every instance; it supplies the quote markers and the quoting applied to each
     * column name printed here.
     */
    private static final DatabaseInfo quoteOptions = new DatabaseInfo("\"%s\"", "@{0}", true, false, true, true, false);
	
	public SqlColumnDdl()
	{
	}
	
    @Override
    public String printJoined(String value, String name, String end)
    {
        if (StringUtil.isEmpty(value))
            return value;

        // An empty marker turns escaping off and returns the name unchanged, while a missing
        // marker falls back to double quotes.
        if ((name != null && 0 == name.length()) || (end != null && 0 == end.length()))
        	return value;
        
        if (null == name || null == end)
        {
        	name = "\"";
        	end = "\"";
        }
        
        char symbologyName = end.charAt(0);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++)
        {
            char current = value.charAt(i);
            // Each occurrence of the closing marker's first character is doubled, so with double
            // quotes a"b becomes a""b. The opening marker only matters for the empty and null
            // checks.
            if (current == symbologyName)
                builder.append(current);
            builder.append(current);
        }
        return builder.toString();
    }

    @Override
    public String printLimit(AbstractPayload limit) throws Exception
	{
        AbstractQueryBlock block = (AbstractQueryBlock)limit;
        if (CommandType.ALTER_COLUMN == block.getSource())
        {
            StringBuilder builder = new StringBuilder();
            
            AlterOptions alterOptions = new AlterOptions();
            alterOptions.action = CommandType.ALTER_COLUMN;
            
            builder.append(" ALTER COLUMN");
            // Only the first item of the block is printed; for any other source, null is returned.
            DdlColumnDefinition columnSchema = block.getItems().get(0);
            String temp = columnSql(columnSchema,  alterOptions);
            builder.append(temp);
            return builder.toString();
        }
        
        return null;
	}

	@Override
	public String printTable(DdlColumnDefinition web) throws Exception
	{
		return columnSql(web, null);
	}
	
	private String columnSql(DdlColumnDefinition column, AlterOptions alterOptions) throws Exception
	{
		String[] markers = quoteOptions.getQuoteMarkers();
		
		StringBuilder builder = new StringBuilder();
        builder.append(" ").append(quoteOptions.quote(this.printJoined(column.name, markers[0], markers[1])));
        builder.append((alterOptions != null && alterOptions.action == CommandType.ALTER_COLUMN) ? " SET DATA TYPE" : "");
		builder.append(" ").append(DdlSupport.formatCall(column.sqlType, column.length, column.scale));
		// A primary key column is always printed as NOT NULL, even when nullable is set.
		if (!column.nullable || column.primaryKey)
			builder.append(" NOT NULL");
		// The identity clause must not be null; an empty one is left out.
		if (!column.identityClause.equals(""))
			builder.append(" ").append(column.identityClause);
		// The defaultValue field is written out as the DEFAULT clause.
		if (!StringUtil.isEmpty(column.defaultValue))
			builder.append(" DEFAULT ").append(column.defaultValue);

		return builder.toString();
	}
	
	@Override
	public DdlColumnDefinition visitTable(SqlTokenReader source) throws Exception
	{
		Token currentToken = source.nextToken();

		DdlColumnDefinition column = new DdlColumnDefinition();
		column.name = currentToken.text;
		if (true)
		{
			NamedStringArray typeDefinition = DdlSupport.parseDataType(source, null);
			column.sqlType = typeDefinition.getName();
			// The first type value is taken as the length and the second as the scale; when a
			// value is absent, the field keeps its default.
			if (typeDefinition.getValues().length >= 1)
				column.length = typeDefinition.getValues()[0];
			if (typeDefinition.getValues().length >= 2)
				column.scale = typeDefinition.getValues()[1];
		}

		// PRIMARY KEY is kept in primaryKey, and NOT NULL is kept as nullable = false.
		if (source.peekToken().matchesText("PRIMARY"))
		{
			source.nextToken();
			source.skipToken("KEY");
	
			column.primaryKey = true;
		}

		// PRIMARY KEY is only recognised before NOT NULL, since each is checked once in this
		// order.
		if (source.peekToken().matchesText("NOT"))
		{
			source.nextToken();
			source.skipToken("NULL");
	
			column.nullable = false;
		}

		return column;
	}

	@Override
	public String printTables(CloneableList<DdlColumnDefinition> columnList) throws Exception
	{
		String[] markers = quoteOptions.getQuoteMarkers();
		
		StringBuilder builder = new StringBuilder();
		for (DdlColumnDefinition subject : columnList)
		{
			if (subject.primaryKey)
			{
				if (builder.length() > 0)
					builder.append(", ");
				
				builder.append(quoteOptions.quote(this.printJoined(subject.name, markers[0], markers[1])));
			}
		}
		// Example: when columns id and code are marked primary key among others, the result is
		// PRIMARY KEY( followed by both quoted names and a closing parenthesis. With no key
		// column, the base class decides.
		if (builder.length() > 0)
		{
			builder.insert(0, "PRIMARY KEY(");
			builder.append(")");
			return builder.toString();
		}
		
		return super.printTables(columnList);
	}
	
	@Override
	public String printExpression(AbstractNode node) throws Exception
    {
        if (node instanceof FunctionCallExpr)
        {
            FunctionCallExpr function = (FunctionCallExpr)node;
            if (StringUtil.equalsIgnoreCase(function.getFunctionName(), "NEGATE"))
            {
                DatabaseDriver value = DatabaseDriver.create(this);
                value.setOptions(quoteOptions);
                return DdlSupport.formatDescendingColumns(function, value);
            }
        }

		return super.printExpression(node);
    }
}
