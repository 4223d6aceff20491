package SelveVik;

class AlterTableStatement2 extends BaseStatement
{

    @Override
    public void validateStatement() throws Exception {
        super.validateStatement();
        // Base preparation runs first, and the unsupported clause is reported only after it.
        if(unsupportedClause)
            checkPermission(1, "ALTER");
    }

    @Override
    public ResultCursor3 executeQuery() throws Exception
    {
        QueryContext qry = new QueryContext(owner, params, null, null);
        MetadataConnection2 mdc = getMetaConnection();
        statementPlan = buildStatement(mdc, qry);
        ResultCursor3 ret = mdc.executeDdl(
                statementPlan, tableName, statementOptions);

        // The schema cache is reset only when the property is enabled. A failure is logged at
        // level 3 and not rethrown, because the DDL has already run and its result is still
        // returned.
        if(driverContext.isEnabled(DriverProperty.ResetSchemaCacheOnDDL, false)) {
            try {
                resetSchemaCache();
            }
            catch (Exception ex) {
                driverContext.log(3, Messages.LOG_CATEGORY, "Resetting cache in ALTER TABLE statement is failed. Error: " + StringUtil.getMessage(ex));
            }
        }
        return ret;
    }
}
