package SelveVik;

/**
 * What the data providers ask of a query's main table before they run it.
 */
final class QueryUtils {

	private QueryUtils() {
	}

	/**
	 * True when the query's main table is in INFORMATION_SCHEMA (the schema part of the node, as
	 * InformationSchemaFilter reads it); a table without a schema is in the connection's current
	 * schema.
	 */
	static boolean isInformationSchemaQuery(NamedHandle query, DatabaseMetaDataImpl context) {
		if (query == null || query.getSource() == null || query.getSource().getTree() == null)
			return false;
		TableSource root = query.getSource().getTree().getRoot();
		if (root == null)
			return false;
		String schema = root.getTable();
		if (StringUtil.isEmpty(schema) && context != null)
			schema = context.currentSchema();
		return StringUtil.equalsIgnoreCase("INFORMATION_SCHEMA", schema);
	}

	/**
	 * Whether the request's rows are read whole from the first row: a request of kind 4 is a
	 * stored procedure call (see StatementBuilder), which has no OFFSET of its own to skip by.
	 */
	static boolean isUnlimited(int kind) {
		return kind == 4;
	}

	/**
	 * A copy of the query normalized with the given rules, as the providers do before they run a
	 * statement (ExecModel, SqlServerDialect); the caller's statement stays as it is. A query
	 * without a parse tree is returned unchanged.
	 */
	static NamedHandle prepare(NamedHandle query, NormalizeOptions options) throws Exception {
		if (query == null || query.getSource() == null || query.getSource().getTree() == null)
			return query;
		SqlStatement copy = (SqlStatement) query.getSource().clone();
		copy.applyNormalization(options, null);
		NamedHandle prepared = new NamedHandle(copy, query.getKind(), query.getName(), query.getAlias());
		prepared.setProperties(query.getProperties());
		return prepared;
	}

	/**
	 * True when the statement's main table is LastResultInfo, the results of the last statement.
	 */
	static boolean isLastResultQuery(ResultNode tree) {
		if (tree == null || tree.getRoot() == null)
			return false;
		return StringUtil.equalsIgnoreCase(BulkRowsManager.LAST_RESULT_INFO_TABLE.getName(), tree.getRoot().getName());
	}
}
