package SelveVik;

class DropTableStatement extends BaseStatement {
	@Override
	public ResultCursor3 executeQuery() throws Exception {
		QueryContext queryContext = new QueryContext(owner, names, null, null);
		MetadataConnection2 context = createContext();
		statementText = buildStatement(context, queryContext);
		ResultCursor3 result = context.getPrimaryKeys2(statementText, catalog, schema);
		if (config.getBoolean(DriverProperty.ResetSchemaCacheOnDDL, false)) {
			try {
				resetSchemaCache();
			} catch (Exception e) {
				config.log(3, Messages.D, "Resetting cache in DROP TABLE statement is failed. Error: " + StringUtil.getMessage(e));
			}
		}
		return result;
	}

	@Override
	public void validateStatement() throws Exception {
		super.validateStatement();
		if (dropLogged)
			checkPermission(1, "DROP");
	}
}
