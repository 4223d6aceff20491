/*
 * Runs a DROP SCHEMA statement through the meta connection and, when the ResetSchemaCacheOnDDL
 * property is on, clears the schema cache afterwards.
 */
package SelveVik;

class DropSchemaStatement extends BaseStatement {

  @Override
 public ResultRowCursor executeQuery() throws Exception {
    prepared = createSession(getMetaConnection(), new
          NamedHandle(statement, rootLevel, null, null));
    final ResultRowCursor result = getMetaConnection().fetchRows(prepared, params, flags);
    if (connection.getBoolean(DriverProperty.ResetSchemaCacheOnDDL, false))
      try {
        resetSchemaCache();
      } catch (Exception e) {
        // A failed cache reset is only logged; the drop's result is still returned.
        connection.log(3, Messages.GENERAL,"Resetting cache in DROP SCHEMA statement is failed. Error: "+StringUtil.getMessage( e ));
      }

    return result;
  }

  @Override
 public void validateStatement() throws Exception {
    super.validateStatement();
    if (cacheEnabled)
      checkPermission(1, "DROP SCHEMA");
  }
}
