package SelveVik;

class DropSchemaStatement extends BaseStatement {

  @Override
 public ResultCursor3 executeQuery() throws Exception {
    session = createSession(getMetaConnection(), new
          NamedHandle(statement, rootLevel, null, null));
    final ResultCursor3 result = getMetaConnection().fetchRows(session, params, flags);
    // A failed cache reset is only logged; the DROP result is still returned.
    if (connection.getBoolean(DriverProperty.ResetSchemaCacheOnDDL, false))
      try {
        resetSchemaCache();
      } catch (Exception e) {
        connection.log(3, Messages.SCHEMA_CACHE,"Resetting cache in DROP SCHEMA statement is failed. Error: "+StringUtil.getMessage( e ));
      }

    return result;
  }

  @Override
 public void validateStatement() throws Exception {
    super.validateStatement();
    if (logEnabled)
      checkPermission(1, "DROP SCHEMA");
  }
}
