/*
 * Picks the schema name a parsed statement should run against; withRequest must be called before
 * resolveSchema. A missing parse tree or kind OTHERS uses the session default or
 * INFORMATION_SCHEMA. DESCRIBE uses the root's table, and SHOW uses its target or the default.
 * Root-less and DUAL statements get INFORMATION_SCHEMA. All others take the schema, or else the
 * table, of the first simple table found by FirstTableVisitor.
 */
package SelveVik;

final class SchemaNameResolver {
	private final AbstractHandle session;
	private ParsedStatement request;

	public SchemaNameResolver(AbstractHandle session) {
		this.session = session;
	}

	public SchemaNameResolver withRequest(ParsedStatement request) {
		this.request = request;
		return this;
	}

	public String resolveSchema() {
		ResultNode stmt = request.getStatement();

		// The default counts only when it is non-null and non-empty.
		if (stmt == null || request.getType() == StatementKind.OTHERS)
				return (session.getDefaultSchema() != null && session.getDefaultSchema().length() > 0)
				? session.getDefaultSchema() : "INFORMATION_SCHEMA";

		if (request.getType() == StatementKind.DESCRIBE) {
			return (stmt.getRoot().getTable() != null) ? stmt.getRoot().getTable() :
				(session.getDefaultSchema() != null && session.getDefaultSchema().length() > 0)
				? session.getDefaultSchema() : "INFORMATION_SCHEMA";
		}

		if (stmt instanceof ShowStatement) {
			if (((ShowStatement) stmt).getTarget() != null) {
				return ((ShowStatement) stmt).getTarget();
			} else {
				// A SHOW with no target and no default schema falls through to the general checks
				// below.
				if (session.hasDefaultSchema())
					return session.getDefaultSchema();
			}
		}

		if (stmt.getRoot() == null) {
			return "INFORMATION_SCHEMA";
		}

		if (StringUtil.equalsIgnoreCase("DUAL", stmt.getLabel()))
			return "INFORMATION_SCHEMA";

		CloneableList refs = new CloneableList();

		// Traversal errors are ignored; refs then stays empty and the default schema is used.
		try {
			refs = SqlTypes.collectStatementsWith(stmt, new FirstTableVisitor());
		} catch (Exception e) {
			
		}

		if (refs.size() == 0) {
			// Unlike the earlier checks, here a non-null but empty default is still returned.
			return (session.getDefaultSchema() != null) ? session.getDefaultSchema() :
				"INFORMATION_SCHEMA";
		} else {
			return (((TableSource) refs.get(0)).getSchema() != null) ? ((TableSource) refs.get(0)).getSchema() :
				((TableSource) refs.get(0)).getTable();
		}
	}

	/**
	 * Records the first simple table reached; once it is set, isAllowed and isVisible return false
	 * for every later node.
	 */
	class FirstTableVisitor implements TableSourceFilter {
		private TableSource firstTable;

		@Override
		public TableSource transform(TableSource node, TableSourceType kind) {
			TableSource r = TableSource.builderOf(node.getSchema(), node.getTable(), node.getName())
				.setAlias(node.getAlias()).build();

			if (firstTable == null)
				firstTable = r;

			return r;
		}

		@Override
		public boolean isAllowed(TableSource node, TableSourceType kind) {
			if (firstTable != null)
				return false;

			// Only simple tables that name a table or schema are collected; nested queries are
			// visible but are not collected themselves.
			if (TableSourceType.SimpleTable == kind && (node.getTable() != null || node.getSchema() != null))
				return true;

			return false;
		}

		@Override
		public boolean isVisible(TableSource node, TableSourceType kind) {
			if (firstTable != null)
				return false;

			if (TableSourceType.NestedQuery == kind)
				return true;

			if (TableSourceType.SimpleTable == kind)
				return true;

			return false;
		}
	}
}
