package SelveVik;

public class DeleteCommand
extends UpdateCommand {
	private CloneableList<NamedTypeBase> cachedParams;

	public DeleteCommand() {
		this.optimizationBehavior = DriverProperty.DeleteOptimizationBehavior;
	}

	@Override
	public void validateStatement() throws Exception {
		super.validateStatement();
		if (this.batchEnabled && this.owner.getFilter() != null) {
			this.registerOperation(16, "DELETE");
		}
	}

	@Override
	protected int tryFastDelete(MetadataSource4 metadataSource, ResultNode baseCommand) throws Exception {
		if (this.owner.getTableInfo().getFallback() == null && this.properties.getBoolean(DriverProperty.SupportDeleteAll, false)) {
			return 0;
		}
		return super.tryFastDelete(metadataSource, baseCommand);
	}

	@Override
	protected boolean hasTarget() {
		return this.owner != null && this.owner.getFilter() != null && this.owner.getFilter().getSource() != null;
	}

	@Override
	protected QueryNode2 getTargetTable() {
		if (this.owner != null && this.owner.getFilter() != null && this.owner.getFilter().getSource() != null) {
			return this.owner.getFilter().getSource().getRoot();
		}
		return null;
	}

	@Override
	protected String buildTempTableSql(CloneableList<NamedTypeBase> rows, ColumnInfo2[] columns) throws Exception {
		CloneableList namedColumns = new CloneableList<>();
		for (ColumnInfo2 columnInfo : columns) {
			namedColumns.add(new NamedColumn(!StringUtil.isEmpty(columnInfo.getAlias()) ? columnInfo.getAlias() : columnInfo.getName()));
		}
		SelectQuery selectSource = new SelectQuery(null);
		String tempTableName = this.targetTable.getName() + "#Temp";
		selectSource.setRoot(QueryNode2.builderOf(this.targetTable.getCatalog(), this.targetTable.getSchema(), tempTableName).build());
		selectSource.attachEntries(namedColumns);
		DeleteStatement deleteStatement = new DeleteStatement(null);
		deleteStatement.setTarget(this.targetTable);
		deleteStatement.setSource(selectSource);
		DatabaseDriver databaseDriver = DatabaseDriver.createDefault();
		databaseDriver.generate(deleteStatement);
		return databaseDriver.getGeneratedSql();
	}

	@Override
	protected String buildColumnsFromRows(CloneableList<NamedTypeBase> rows) throws Exception {
		String tableName = DatabaseDriver.createDefault().formatIdentifier(this.targetTable);
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("DELETE FROM ").append(tableName);
		return stringBuilder.toString();
	}

	@Override
	protected boolean useBulkDelete() {
		return StringUtil.equalsIgnoreCase2("General", this.properties.getString(DriverProperty.BatchOperationMode)) || StringUtil.acquireLock(this.properties.getTableOption(this.owner.getTableInfo()), "BULK_DELETE");
	}

	@Override
	protected int getBatchSize() {
		return this.batchSize;
	}

	@Override
	protected CloneableList<NamedTypeBase> loadKeyColumns() throws Exception {
		if (this.cachedParams == null) {
			this.cachedParams = ((QueryExecutor2) this.context.getService(QueryExecutor2.class)).execute(this.context, this.getCommandTarget(), this.getQueryInfo().getParameters());
		}
		return this.cachedParams;
	}
}
