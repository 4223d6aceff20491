/*
 * Defines no-op defaults for parsing SQL tokens into nodes and printing nodes back to text; a
 * subclass can override any instance method. Most defaults return null. The WithContext variants
 * instead hand back their context argument or, for printOrderItemWithContext, call printOrderItem.
 * getDefaultOptions returns SqlSyntaxOptions.DEFAULT, and visitSelectBody does nothing.
 * convertStatement is the only static member and forwards to RoutineParser.convert.
 */
package SelveVik;

public abstract class SqlNodeVisitor
{
	/**
	 * A caller using this default gets null rather than an exception, so an unsupported feature
	 * shows up as a null result.
	 */
	public ResultNode readStatement(SqlTokenReader reader) throws Exception
	{
		return null;
	}

	/**
	 * Being static, it cannot be overridden: conversion goes through RoutineParser whatever the
	 * visitor.
	 */
	public static AbstractNode convertStatement(SqlTokenReader reader, ResultNode rawQuery) throws Exception
	{
		return RoutineParser.convert(reader, rawQuery);
	}

	public String printStatement(ResultNode q) throws Exception
	{
		return null;
	}

	public DdlColumnDefinition visitTable(SqlTokenReader reader) throws Exception
	{
		return null;
	}

	public String printTable(DdlColumnDefinition table) throws Exception
	{
		return null;
	}

	public String printTableWithAlias(DdlColumnDefinition table, String keyword, String alias) throws Exception
	{
		return null;
	}

	public String printJoined(String joinType, java.lang.String l, java.lang.String r) throws Exception
	{
		return null;
	}
	
	public String printTables(CloneableList<DdlColumnDefinition> tables) throws Exception
	{
		return null;
	}

	public AbstractNode visitFilter(SqlTokenReader reader) throws Exception
	{
		return null;
	}

	public String printFilter(AbstractNode filter) throws Exception
	{
		return null;
	}

	public TableSource visitColumn(SqlTokenReader reader) throws Exception
	{
		return null;
	}

	/**
	 * Passes the given column through unchanged rather than returning null.
	 */
	public TableSource visitColumnWithContext(SqlTokenReader reader, TableSource column) throws Exception
	{
		return column;
	}

	public AbstractPayload visitLimit(SqlTokenReader reader) throws Exception
	{
		return null;
	}

	public String printLimit(AbstractPayload limit) throws Exception
	{
		return null;
	}

	public AbstractNode visitExpression(SqlTokenReader reader) throws Exception
	{
		return null;
	}

	public AbstractNode visitExpressionWithContext(AbstractNode conditionContext, SqlTokenReader reader) throws Exception
	{
		return conditionContext;
	}

	public AbstractNode visitWrappedExpression(SqlTokenReader reader, AbstractNode left) throws Exception
	{
		return null;
	}

	public AbstractUpdateCommand visitComparison(SqlTokenReader reader, AbstractNode left, CompareOp cop, ResultNode subquery) throws Exception
	{
		return null;
	}

	/**
	 * Unlike the WithContext defaults, it returns null instead of the column passed in.
	 */
	public TableSource visitResolvedColumn(TableSource column, SelectQuery querySpec, SqlTokenReader reader) throws Exception
	{
		return null;
	}

	public String quoteIdentifier(String param) throws Exception
	{
		return null;
	}

	public String printColumn(TableSource column) throws Exception
	{
		return null;
	}

	public String printOrderItem(Token token) throws Exception
	{
		return null;
	}

	/**
	 * Ignores the reader and calls printOrderItem, so overriding printOrderItem alone also covers
	 * this call.
	 */
	public String printOrderItemWithContext(SqlTokenReader reader, Token token) throws Exception
	{
		return printOrderItem(token);
	}

	public String printOrderKey(Token token) throws Exception
	{
		return null;
	}

	/**
	 * Declares no checked exceptions, as do printFunction, getKeywords, createDialect and
	 * getDefaultOptions, so overrides of these cannot throw them.
	 */
	public String printStatementType(ResultNode q)
	{
		return null;
	}

	public String printComparison(ComparisonCondition binaryExpression) throws Exception
	{
		return null;
	}

	public String printBinaryExpression(AbstractNode left, AbstractNode right) throws Exception
	{
		return null;
	}

	public String printSelect(BoundedRowSet query) throws Exception
	{
		return null;
	}

	/**
	 * Empty: by default the body stays exactly as the caller built it.
	 */
	public void visitSelectBody(SqlTokenReader reader, BoundedRowSet body) throws Exception
	{
	}

	public String printSelectItem(NamedTypeBase selectItem) throws Exception
	{
		return null;
	}

	public String printColumnAlias(TableSource sa) throws Exception
	{
		return null;
	}

	public String printConditionColumn(RoutineInfo condition, TableSource dataValueInfo2) throws Exception
	{
		return null;
	}

	public String printCondition(RoutineInfo q) throws Exception
	{
		return null;
	}

	public String printFunction(NamedValueRef item)
	{
		return null;
	}

	public String[] getKeywords()
	{
		return null;
	}

	public DatabaseInfo createDialect()
	{
		return null;
	}

	/**
	 * The only default that returns a fixed non-null object.
	 */
	public SqlSyntaxOptions getDefaultOptions()
	{
		return SqlSyntaxOptions.DEFAULT;
	}

	public String printExpression(AbstractNode expression) throws Exception
	{
		return null;
	}

	public String visitTableName(SqlTokenReader reader) throws Exception
	{
		return null;
	}
}
