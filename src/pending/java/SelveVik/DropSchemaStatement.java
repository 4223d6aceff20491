package SelveVik;

class DropSchemaStatement extends BaseStatement {

  @Override
 public ResultCursor3 execute() throws Exception {
    query = resolveTarget(getProvider(), new
          QueryContext(catalog, schema, null, null));
    final ResultCursor3 result = getProvider().executeQuery(query, session, callOptions);
    // A failed cache reset is only logged; the DROP result is still returned.
    if (context.getBoolean(DriverProperty.ResetSchemaCacheOnDDL, false))
      try {
        resetSchemaCache();
      } catch (Exception e) {
        context.log(3, Messages.SCHEMA_CACHE,"Resetting cache in DROP SCHEMA statement is failed. Error: "+StringUtil.getMessage( e ));
      }

    return result;
  }

  @Override
 public void prepare() throws Exception {
    super.prepare();
    if (logEnabled)
      logStatement(1, "DROP SCHEMA");
  }
}
