/*
 * Runs a CREATE SCHEMA statement through the meta connection. When ResetSchemaCacheOnDDL is set,
 * it also resets the schema cache, logging a failure at level 3 and still returning the rows.
 */
package SelveVik;

class CreateSchemaCommand extends BaseStatement {
  @Override
  public ResultRowCursor executeQuery() throws Exception {
    prepared = createSession(getMetaConnection(), new NamedHandle(statement, rootLevel, null, null));
    ResultRowCursor result = getMetaConnection().fetchRows(prepared, params, flags);

    if (connection.getBoolean(DriverProperty.ResetSchemaCacheOnDDL, false)) {
      try {
        resetSchemaCache();
      } catch (Exception x) {
        connection.log(3, Messages.LOG_CATEGORY, "Resetting cache in CREATE SCHEMA statement is failed. Error: " + StringUtil.getMessage(x));
      }
    }

    return result;
  }

  @Override
  public void validateStatement() throws Exception {
    super.validateStatement();
    // The permission check runs only while caching is enabled.
    if (cacheEnabled) {
      checkPermission(1, "CREATE SCHEMA");
    }
  }
}
