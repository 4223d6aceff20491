/*
 * Adapts generic SQL handling to SQLite. It converts JDBC values for binding, quotes identifiers
 * in brackets and renders statements through a DatabaseDriver built from a shared type mapping.
 * Before rendering, buildCreateTableSql turns an identity column of a CREATE TABLE into an integer
 * PRIMARY KEY AUTOINCREMENT column. It also replaces unlabelled boolean literals with 1 or 0
 * through the inner rewriter and, when asked, turns DATEPART select columns into strftime calls.
 * The rewriter calls mapSqlType and convertValue, so those two methods decide how boolean literals
 * look in generated SQL.
 */
package SelveVik;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.sql.Types;

class SqliteJdbcDialect extends SqlValue
{
	/**
	 * One instance is shared by all dialect objects, and buildCreateTableSql builds its driver
	 * from it.
	 */
	private static final SqlNodeVisitor typeMap = new NativeSqliteDialect();
	SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	public SqliteJdbcDialect()
	{

	}

	@Override
	public String getDriverClassName()
	{
		return "org.sqlite.JDBC";
	}

	@Override
	public SqlNodeVisitor getTypeMapping()
	{
		return typeMap;
	}

	@Override
	public int mapSqlType(int jdbcType)
	{
		// Only BOOLEAN is remapped, to INTEGER; every other type code passes through unchanged.
		switch (jdbcType)
		{
			case Types.BOOLEAN:
				return Types.INTEGER;
		}
		return jdbcType;
	}

	@Override
	public Object convertValue(Object value, int jdbcType) throws SQLException
	{
		if (value == null)
			return null;
		// Only Timestamp and Time objects become text here. A Boolean becomes 1 or 0 but still
		// goes through the base conversion with the BOOLEAN type, as does every other value.
		if ((jdbcType == Types.TIMESTAMP || jdbcType == Types.DATE) && (value instanceof Timestamp))
		{
			return timestampFormat.format(value);
		}
		else if (jdbcType == Types.TIME && (value instanceof Time))
		{
			return timeFormat.format(value);
		}
		else if (jdbcType==Types.BOOLEAN && (value instanceof Boolean))
		{
			value = ((Boolean)value) ? 1 : 0;
		}
		return super.convertValue(value, jdbcType);
	}

	@Override
	public boolean supportsSequences()
	{
		return false;
	}

	public String getIntegerTypeName()
	{
		return "integer";
	}

	@Override
	public String getQuoteFormat()
	{
		return "[%s]";
	}

	@Override
	public SqlValue createDialect()
	{
		return new SqliteJdbcDialect();
	}

	protected String buildCreateTableSql(SqlStatement query, boolean fixFunctions) throws Exception
	{
		DatabaseDriver driver = DatabaseDriver.create(getTypeMapping());
		driver.setOptions(getDialectKind());
		CloneableList columns = null;
		// The replacement column list is built before the boolean rewriter walks the statement and
		// is attached only after that walk.
		if (fixFunctions && query.asSelect() != null)
		{
			columns = new CloneableList();
			for (NamedTypeBase iNamedColumn : query.asSelect().getColumns())
			{
				if (iNamedColumn instanceof FunctionCallExpr)
					columns.add(rewriteFunction((FunctionCallExpr)iNamedColumn));
				else
					columns.add(iNamedColumn);
			}
		}
		if (query.asCreate() != null)
		{
			// check auto increment column when creating table
			DdlColumnDefinition autoIncrementColumn = null;
			int autoIncrementColumnsCount = 0;
			// autoIncrementColumnsCount counts every primary key column, identity or not. The
			// checks run in this order: identity on a non-key column raises 406, a second identity
			// column 407, and a non-integer type 408.
			for (DdlColumnDefinition column : query.asCreate().getColumns())
			{
				// A non-empty identity clause is treated as the auto-increment marker; it must be on an
				// integer primary key column and on only one column.
				if (column.identityClause != null && column.identityClause.length() > 0)
				{
					if (!column.primaryKey)
						throw ErrorMessages.createException(406);
					if (autoIncrementColumn != null)
						throw ErrorMessages.createException(407);
					String type = column.sqlType;
					if (type.equalsIgnoreCase("INTEGER") || type.equalsIgnoreCase("INT") || type.equalsIgnoreCase("BIGINT"))
						autoIncrementColumn = column;
					else
						throw ErrorMessages.createException(408);
				}
				if (column.primaryKey)
					autoIncrementColumnsCount++;
			}
			if (autoIncrementColumn != null)
			{
				// An identity column inside a composite key is refused: e.g. id INT identity
				// primary key plus code primary key gives a count of 2 and error 409.
				if (autoIncrementColumnsCount > 1)
					throw ErrorMessages.createException(409);
				// The flag is cleared because the clause is emitted through the identity clause;
				// SQLite allows AUTOINCREMENT only on an INTEGER PRIMARY KEY.
				autoIncrementColumn.primaryKey = false;
				autoIncrementColumn.identityClause = "PRIMARY KEY AUTOINCREMENT";
				// Every accepted spelling, BIGINT included, is emitted with the integer type name.
				autoIncrementColumn.sqlType = getIntegerTypeName();
			}
		}
		new BooleanLiteralRewriter(this).walkStatement(query);
		if (columns != null)
			query.asSelect().attachEntries(columns);
		driver.applyCommand(query.getTree());
		return driver.getGeneratedSql();
	}

	@Override
	public String renderSql(SqlStatement query) throws Exception
	{
		return buildCreateTableSql(query, false);
	}

	private FunctionCallExpr rewriteFunction(FunctionCallExpr func2)
	{
		if (StringUtil.equalsIgnoreCase(func2.getName(), "DATEPART"))
			return rewriteDatePart(func2);
		return func2;
	}

	/**
	 * DATEPART('unit',datePart) -> strftime(['%Y','%m','%d' ....],datePart)
	 */
	private FunctionCallExpr rewriteDatePart(FunctionCallExpr func2)
	{
		// parameter list are: unit + datePart
		if (func2.getArguments().size() != 2)
			return func2;
		// The unit is matched in lower case, so DATEPART(MI, col) and DATEPART(mi, col) both
		// become strftime('%M', col) under the original alias; an unknown unit returns the call
		// unchanged.
		String unit = func2.getArguments().get(0).toString().toLowerCase();
		AbstractNode datePart = (func2.getArguments().get(1));
		String format = "";
		// @formatter:off
		if (unit.equals("year") || unit.equals("yy") || unit.equals("yyyy"))
			format = "%Y";
		else if (unit.equals("month") || unit.equals("mm") || unit.equals("m"))
			format = "%m";
		else if (unit.equals("day") || unit.equals("dd") || unit.equals("d"))
			// day of month:  (01-31)
			format = "%d";
		else if (unit.equals("hour") || unit.equals("hh"))
			format = "%H";
		else if (unit.equals("minute") || unit.equals("mi") || unit.equals("n"))
			format = "%M";
		else if (unit.equals("second") || unit.equals("ss") || unit.equals("s"))
			format = "%S";
		else if (unit.equals("week") || unit.equals("wk") || unit.equals("ww"))
			format = "%W";
		else if (unit.equals("weekday") || unit.equals("dw"))
			format = "%w"; // day of week:  (0-6)
		// @formatter:on
		if (format.equals(""))
			return func2;
		CloneableList sList = new CloneableList();
		sList.add(new NamedValueRef(ValueType.STRING, format));
		sList.add(datePart);
		return new FunctionCallExpr("strftime", func2.getAlias(), sList);
	}

	public boolean supportsAlterTable()
	{
		return true;
	}

	@Override
	public boolean supportsCatalogs()
	{
		return false;
	}

	@Override
	public boolean supportsLimitOffset()
	{
		return true;
	}

	@Override
	public String quoteIdentifier(String identifier)
	{
		// Bracket quoting cannot hold a bracket, so such names are double-quoted with embedded
		// double quotes doubled, e.g. a]b becomes "a]b"; any other name goes into the [%s] format.
		if (!StringUtil.isEmpty(identifier)
				&& ((identifier.indexOf('[') != -1) || (identifier.indexOf(']') != -1)))
		{
			String escaped = StringUtil.replace(identifier, "\"", "\"\"");
			return "\"" + escaped + "\"";
		}
		else
		{
			return String.format(getQuoteFormat(), identifier);
		}
	}

	/**
	 * Replaces a value reference that holds a value and has no label with an INTEGER literal when
	 * its type is BOOLEAN; any other operand goes to the base rewriter.
	 */
	class BooleanLiteralRewriter extends StatementRewriter
	{
		private SqliteJdbcDialect dialect;

		public BooleanLiteralRewriter(SqliteJdbcDialect dialect)
		{
			this.dialect = dialect;
		}

		@Override
		protected AbstractNode rewriteOperand(AbstractNode operand) throws Exception
		{
			if (operand instanceof NamedValueRef)
			{
				NamedValueRef ref = (NamedValueRef)operand;
				if (ref.hasValue() && !ref.hasLabel())
				{
					int paramJdbcType;
					Object paramValue = null;
					TypedValue value = ref.getValue();
					paramJdbcType = dialect.mapSqlType(TypeCodes.toJdbcType(value.getSqlType()));
					if (paramJdbcType == TypeCodes.toJdbcType(Types.INTEGER) && value.getSqlType() == Types.BOOLEAN) //Integer && BOOL
					{
						Boolean boolValue = value.asBoolean(false);
						// convertValue turns the Boolean into 1 or 0, and the new reference
						// carries the mapped INTEGER type.
						paramValue = dialect.convertValue(boolValue, TypeCodes.toJdbcType(value.getSqlType()));
						NamedValueRef newParam = new NamedValueRef(new TypedValue(paramJdbcType, paramValue, null));
						return newParam;
					}
				}
			}
			return super.rewriteOperand(operand);
		}
	}
}
