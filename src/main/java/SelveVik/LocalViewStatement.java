package SelveVik;

class LocalViewStatement extends BaseStatement
{
  /**
   * Runs the base validation first. When the command check is on, it then checks the permission
   * for the kind of statement, checking create, then alter, then a drop named "LOCAL VIEW".
   */
  @Override
  public void validateStatement()
    throws Exception
  {
    super.validateStatement();
    if (cacheEnabled)
    {
      // Stays "Unknown" when no clause matches, including a drop of some other object.
      String statementKind = "Unknown";
      // An ALTER VIEW is parsed as a view definition too, so it is told apart first.
      if (statement.asCreateView() != null && statement.asPrepare() == null)
        statementKind = "CREATE LOCAL VIEW";
      else if (statement.asPrepare() != null)
        statementKind = "ALTER LOCAL VIEW";
      else if ((statement.asDrop() != null) && (StringUtil.equalsIgnoreCase(statement.asDrop().getTableType(), "LOCAL VIEW")))
        statementKind = "DROP LOCAL VIEW";
      checkPermission(4096, statementKind);
    }
  }
  
  /**
   * Prepares the statement through a fresh context and returns the rows it fetches with the
   * current params and options.
   */
  @Override
  public ResultRowCursor executeQuery()
    throws Exception
  {
    NamedHandle handle = new NamedHandle(statement, rootLevel, null, null);
    ProviderConnection connection = getMetaConnection();
    prepared = connection.prepareStatement(handle);
    return connection.fetchRows(prepared, params, flags);
  }
}
