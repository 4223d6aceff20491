/*
 * Prints and parses SQL Server forms of ALTER TABLE column actions (ADD, ALTER COLUMN, DROP
 * COLUMN), column definitions, primary-key clauses, @@ variables and NEGATE calls. visitLimit and
 * visitTable build command and DdlColumnDefinition objects, and printLimit, printTable and
 * printTables turn them back into SQL text, with every column name going through quoteName.
 * Anything these overrides do not recognise goes to the base visitor, except printExpression,
 * which returns null for it.
 */
package SelveVik;

import java.util.Iterator;

/**
 * MSSQL-specific SQL node visitor.<p>
 */
public class NativeSqlServerDialect extends SqlNodeVisitor {
	/**
	 * Shared SQL Server options: quoteName uses them to quote identifiers, and printExpression
	 * gives them to the driver it builds for NEGATE.
	 */
	private static final DatabaseInfo quoter = DatabaseInfo.SQL_SERVER;

	@Override
	public String printJoined(String str, String sLeft, String sRight) {
		// Null or empty input comes back unchanged, and an empty delimiter on either side turns
		// escaping off.
		if (StringUtil.isEmpty(str))
			return str;
		if (sLeft != null && 0 == sLeft.length() || sRight != null && 0 == sRight.length())
			return str;
	
		// default to mssql
		if (null == sLeft || null == sRight) {
			// When either delimiter is null, both fall back to square brackets, so ']' becomes the
			// character that is doubled below.
			sLeft = "[";
			sRight = "]";			
		}
	
		char chF = sLeft.charAt(0);
		char chL = sRight.charAt(0);
	
		StringBuilder sbSql = new StringBuilder();
	
		// Double every closing quote character
		for (int i = 0 ; i < str.length() ; i++) {
			char ch = str.charAt(i);
			// Only the closing delimiter is doubled: with brackets, 'a]b' becomes 'a]]b', while an
			// opening '[' is copied once.
			if (ch == chL)
				sbSql.append(ch);
			sbSql.append(ch);
		}
	
		return sbSql.toString();
	}

	@Override
	public String printLimit(AbstractPayload query) throws Exception {
		// Only query blocks whose source is ADD_COLUMN, ALTER_COLUMN or DROP_COLUMN are printed
		// here, and each needs exactly one column definition or a CodedException2 is thrown.
		if (query instanceof AbstractQueryBlock) {
			AbstractQueryBlock action = (AbstractQueryBlock) query;

			CloneableList columns = action.getItems();

			if (action.getSource() == CommandType.ADD_COLUMN) {
				if (columns.size() != 1)
					throw new CodedException2("SqlServerDialect", "Add column action must have one column definition.");
				
				StringBuffer bfr = new StringBuffer();
				bfr.append(" ADD ");
				// The full column definition, with type, collation, constraints and default, is
				// written after ADD by printTable.
				bfr.append(printTable((DdlColumnDefinition) columns.get(0)));
				
				return bfr.toString();
			}

			if (action.getSource() == CommandType.ALTER_COLUMN) {
				if (columns.size() != 1)
					throw new CodedException2("SqlServerDialect", "Alter column action must have one column definition.");
				
				StringBuffer bfr = new StringBuffer();
				bfr.append(" ALTER COLUMN");
				
				DdlColumnDefinition column = (DdlColumnDefinition) columns.get(0);
				
				bfr.append(" ").append(quoteName(column.name));
				// ALTER COLUMN writes only the name and the type with its length and scale;
				// nullability, defaults and the other flags are not printed.
				bfr.append(" ").append(DdlSupport.formatCall(column.sqlType, column.length, column.scale));
				
				return bfr.toString();
			}

			if (action.getSource() == CommandType.DROP_COLUMN) {
				if (columns.size() != 1)
					throw new CodedException2("SqlServerDialect", "Drop column action must have one column definition.");
				
				StringBuffer bfr = new StringBuffer();
				bfr.append(" DROP COLUMN");
				
				DdlColumnDefinition column = (DdlColumnDefinition) columns.get(0);
				
				bfr.append(" ").append(quoteName(column.name));
				
				return bfr.toString();
			}
		}
		
		return super.printLimit(query);
	}
	
	@Override
	public AbstractPayload visitLimit(SqlTokenReader reader) throws Exception {
		// The token is only peeked, so when it is not ADD, ALTER or DROP the base visitor still
		// sees it.
		Token token = reader.peekToken();
		
		if (token.matchesText("ADD")) {
			reader.nextToken();
			
			CloneableList cols = new CloneableList();
			cols.add(visitTable(reader));

			return new AddColumnCommand(cols, false, false);
		}
		
		if (token.matchesText("ALTER")) {
			CloneableList cols = new CloneableList();
			
			reader.nextToken();
			
			reader.skipToken("COLUMN");
			
			Token nameToken = reader.nextToken();
			
			DdlColumnDefinition col = new DdlColumnDefinition();
			col.name = DdlSupport.resolveName(nameToken, this);
			
			
			NamedStringArray result = DdlSupport.parseDataType(reader, null);
			col.sqlType = result.getName();
			
			// The first type argument is kept as the length and the second as the scale.
			if (result.getValues().length >= 1)
				col.length = result.getValues()[0];
			if (result.getValues().length >= 2)
				col.scale = result.getValues()[1];

		    cols.add(col);
			
		    return new AlterColumnCommand(cols);
		}
		
		if (token.matchesText("DROP")) {
			
			CloneableList cols = new CloneableList();
			
			reader.nextToken();
			
			reader.skipToken("COLUMN");
			
			Token nameToken = reader.nextToken();
			
			DdlColumnDefinition col = new DdlColumnDefinition();
			col.name = DdlSupport.resolveName(nameToken, this);
			cols.add(col);
			
		    return new DropColumnAction(cols, false);
		}

		return super.visitLimit(reader);
	}

	@Override
	public String printTable(DdlColumnDefinition column) throws Exception {
		StringBuilder sbQuery = new StringBuilder();

		// Clauses are appended in a fixed order: name, type, COLLATE, NOT NULL, UNIQUE, IDENTITY,
		// DEFAULT.
		sbQuery.append(quoteName(column.name));
		sbQuery.append(" ").append(DdlSupport.formatCall(column.sqlType, column.length, column.scale));

		if (!StringUtil.isEmpty(column.collation))
			sbQuery.append(" COLLATE ").append(column.collation).append(" ");

		// A column that is not nullable is written as NOT NULL.
		if (!column.nullable)
			sbQuery.append(" NOT NULL");

		if (column.unique)
			sbQuery.append(" UNIQUE");

		if (!StringUtil.isEmpty(column.identityClause))
			sbQuery.append(" IDENTITY");

		if (!StringUtil.isEmpty(column.defaultValue))
			sbQuery.append(" DEFAULT ").append(column.defaultValue);

		return sbQuery.toString();
	}

	@Override
	public DdlColumnDefinition visitTable(SqlTokenReader reader) throws Exception {
		return DdlSupport.parseColumnDefinition(reader, null, this);
	}

	@Override
	public String printTables(CloneableList<DdlColumnDefinition> cols) throws Exception {
		// Construct a 'PRIMARY KEY' clause for these columns
		StringBuilder sbQuery = new StringBuilder();
		Iterator<DdlColumnDefinition> it = cols.iterator();
		while (it.hasNext()) {
			DdlColumnDefinition column = it.next();
			// Columns flagged primaryKey make up the key list; when none are flagged the base
			// class decides the clause.
			if (column.primaryKey) {
				if (sbQuery.length() > 0)
					sbQuery.append(", ");
				sbQuery.append(quoteName(column.name));
			}
		}
		
		// Example: if id and code are flagged primaryKey and name is not, the result is 'PRIMARY
		// KEY(' + quoted id + ', ' + quoted code + ')'.
		if (sbQuery.length() > 0) {
			sbQuery.insert(0, "PRIMARY KEY(");
			sbQuery.append(")");
			return sbQuery.toString();
		}
		
		return super.printTables(cols);
	}

	@Override
	public String printExpression(AbstractNode expr) throws Exception {
		if (expr instanceof ExpressionWrapper) {
			ExpressionWrapper cv = (ExpressionWrapper) expr;
			if (cv.getOwnerType() instanceof NamedValueRef) {
				NamedValueRef vr = (NamedValueRef) cv.getOwnerType();
				// System variables whose label starts with '@@' are printed as the bare label,
				// without quoting.
				if (vr.hasLabel() && vr.getLabel().startsWith("@@"))
					return vr.getLabel();
			}
		} else if (expr instanceof FunctionCallExpr) {
			FunctionCallExpr sear = (FunctionCallExpr) expr;
			if (StringUtil.equalsIgnoreCase(sear.getName(), "NEGATE")) {
				// NEGATE calls are formatted through a driver created for this visitor and set up
				// with the SQL Server options.
				DatabaseDriver driver = DatabaseDriver.create(this);
				driver.setOptions(quoter);
				return DdlSupport.formatDescendingColumns(sear, driver);
			}
		}
		
		// Null comes back for every other expression, including ExpressionWrappers without an '@@'
		// label.
		return null;
	}

	/**
	 * Quotes the identifier using the quoting rules for MSSQL. These use the square brackets, [...], but also handle the case of embedded square
	 * brackets.
	 * 
	 * @param str the string to quote.
	 * @return the SQL expression quoted for MSSQL.
	 */
	private String quoteName(String str) {
		// printJoined doubles the closing brackets first, and the escaped text is then passed to
		// the SQL Server quote routine.
		return quoter.quote(printJoined(str, "[", "]"));
	}
}
