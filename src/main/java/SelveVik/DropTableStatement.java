/*
 * Runs a DROP TABLE through the metadata connection and returns its rows. When the
 * ResetSchemaCacheOnDDL property is true (it defaults to false), it then resets the schema cache;
 * a failed reset is logged and swallowed, so the drop result is still returned. Validation adds a
 * DROP permission check only while caching is enabled.
 */
package SelveVik;

class DropTableStatement extends BaseStatement {
	@Override
	public ResultRowCursor executeQuery() throws Exception {
		NamedHandle queryContext = new NamedHandle(statement, rootLevel, null, null);
		ProviderConnection context = getMetaConnection();
		prepared = createSession(context, queryContext);
		ResultRowCursor result = context.fetchRows(prepared, params, flags);
		if (connection.getBoolean(DriverProperty.ResetSchemaCacheOnDDL, false)) {
			try {
				resetSchemaCache();
			} catch (Exception e) {
				connection.log(3, Messages.GENERAL, "Resetting cache in DROP TABLE statement is failed. Error: " + StringUtil.getMessage(e));
			}
		}
		return result;
	}

	@Override
	public void validateStatement() throws Exception {
		super.validateStatement();
		if (cacheEnabled)
			checkPermission(1, "DROP");
	}
}
