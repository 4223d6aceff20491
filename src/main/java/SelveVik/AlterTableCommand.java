/*
 * Runs a statement through the metadata connection and returns the fetched rows. Validation adds
 * an ALTER permission check only when caching is enabled.
 */
package SelveVik;

class AlterTableCommand extends BaseStatement
{

    @Override
    public void validateStatement() throws Exception {
        super.validateStatement();
        if(cacheEnabled)
            checkPermission(1, "ALTER");
    }

    @Override
    public ResultRowCursor executeQuery() throws Exception
    {
        NamedHandle qry = new NamedHandle(statement, rootLevel, null, null);
        ProviderConnection mdc = getMetaConnection();
        prepared = createSession(mdc, qry);
        ResultRowCursor ret = mdc.fetchRows(
                prepared, params, flags);

        // Rows are fetched before the cache reset, and a failed reset is only logged, so the
        // caller still gets the cursor.
        if(connection.getBoolean(DriverProperty.ResetSchemaCacheOnDDL, false)) {
            try {
                resetSchemaCache();
            }
            catch (Exception ex) {
                connection.log(3, Messages.LOG_CATEGORY, "Resetting cache in ALTER TABLE statement is failed. Error: " + StringUtil.getMessage(ex));
            }
        }
        return ret;
    }
}
