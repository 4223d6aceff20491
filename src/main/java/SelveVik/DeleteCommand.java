/*
 * Specialises UpdateCommand for delete statements. It swaps in the delete optimisation property,
 * adds a DELETE permission check and enables a batch path tied to the delete's query. For that
 * path it renders the SQL as a DELETE whose source selects the row columns from a table named
 * after rootNode plus "#Temp". Key columns come from the session's KeyColumnProvider service on
 * first use and are cached.
 */
package SelveVik;

public class DeleteCommand
extends UpdateCommand {
	private CloneableList<NamedTypeBase> cachedParams;

	public DeleteCommand() {
		this.insertOptimization = DriverProperty.DeleteOptimizationBehavior;
	}

	@Override
	public void validateStatement() throws Exception {
		super.validateStatement();
		// Runs only after the base checks pass, and only when caching is on and the statement is a
		// delete.
		if (this.cacheEnabled && this.statement.asDelete() != null) {
			this.checkPermission(16, "DELETE");
		}
	}

	@Override
	protected int chooseBatchStrategy(SchemaLookup metadataSource, ResultNode baseCommand) throws Exception {
		// Strategy 0 is returned without consulting the base class when the tree has no fallback
		// and SupportDeleteAll is set; the setting defaults to false.
		if (this.statement.getTree().getFallback() == null && this.session.getBoolean(DriverProperty.SupportDeleteAll, false)) {
			return 0;
		}
		return super.chooseBatchStrategy(metadataSource, baseCommand);
	}

	@Override
	protected boolean isBatchMode() {
		// True only when the statement is a delete that carries a query; getBatchSource applies
		// the same test and returns that query's root, or null.
		return this.statement != null && this.statement.asDelete() != null && this.statement.asDelete().getQuery() != null;
	}

	@Override
	protected TableSource getBatchSource() {
		if (this.statement != null && this.statement.asDelete() != null && this.statement.asDelete().getQuery() != null) {
			return this.statement.asDelete().getQuery().getRoot();
		}
		return null;
	}

	@Override
	protected String buildInsertSql(CloneableList<NamedTypeBase> rows, ColumnDescriptor[] columns) throws Exception {
		CloneableList namedColumns = new CloneableList<>();
		for (ColumnDescriptor columnInfo : columns) {
			// Each column is named by its alias when that is not empty, otherwise by its name.
			namedColumns.add(new NamedColumn(!StringUtil.isEmpty(columnInfo.getAlias()) ? columnInfo.getAlias() : columnInfo.getName()));
		}
		SelectQuery selectSource = new SelectQuery(null);
		// Example: a rootNode named Orders gives Orders#Temp, which is passed to the builder
		// together with rootNode's schema and table.
		String tempTableName = this.rootNode.getName() + "#Temp";
		selectSource.setRoot(TableSource.builderOf(this.rootNode.getSchema(), this.rootNode.getTable(), tempTableName).build());
		selectSource.attachEntries(namedColumns);
		DeleteStatement deleteStatement = new DeleteStatement(null);
		deleteStatement.setTarget(this.rootNode);
		deleteStatement.setSource(selectSource);
		// A fresh default driver renders the statement, and the SQL text is read back only after
		// generate has run.
		DatabaseDriver databaseDriver = DatabaseDriver.createDefault();
		databaseDriver.generate(deleteStatement);
		return databaseDriver.getGeneratedSql();
	}

	@Override
	protected String buildColumnsFromRows(CloneableList<NamedTypeBase> rows) throws Exception {
		String tableName = DatabaseDriver.createDefault().toTableSql(this.rootNode);
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("DELETE FROM ").append(tableName);
		return stringBuilder.toString();
	}

	@Override
	protected boolean isBulkInsert() {
		// True when BatchOperationMode equals "General" in any letter case, or when containsLike
		// finds "BULK_DELETE" in the session's bulk operations for this tree.
		return StringUtil.equalsIgnoreCase("General", this.session.getStringSetting(DriverProperty.BatchOperationMode)) || StringUtil.containsLike(this.session.resolveBulkOperations(this.statement.getTree()), "BULK_DELETE");
	}

	@Override
	protected int getBatchSize() {
		return this.batchSize;
	}

	@Override
	protected CloneableList<NamedTypeBase> loadKeyColumns() throws Exception {
		// cachedParams is assigned only while it is null, so every later call returns the list
		// fetched first.
		if (this.cachedParams == null) {
			this.cachedParams = ((KeyColumnProvider) this.session.getService(KeyColumnProvider.class)).execute(this.session, this.getMetadataSource(), this.statement.getTree());
		}
		return this.cachedParams;
	}
}
