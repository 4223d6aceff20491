package SelveVik;

class LocalViewStatement extends BaseStatement
{
  /**
   * Runs the base statement first. In verbose mode it then logs the kind of statement, checking
   * create, then alter, then a drop named "LOCAL VIEW".
   */
  @Override
  public void runStatement()
    throws Exception
  {
    super.runStatement();
    if (verbose)
    {
      // Stays "Unknown" when no clause matches, including a drop of some other object.
      String statementKind = "Unknown";
      if (statement.getCreateClause() != null)
        statementKind = "CREATE LOCAL VIEW";
      else if (statement.getAlterClause() != null)
        statementKind = "ALTER LOCAL VIEW";
      else if ((statement.getDropClause() != null) && (StringUtil.equalsIgnoreCase2(statement.getDropClause().getName(), "LOCAL VIEW")))
        statementKind = "DROP LOCAL VIEW";
      logger.logMessage(4096, statementKind);
    }
  }
  
  /**
   * Prepares the statement through a fresh context and returns the rows it fetches with the
   * current params and options.
   */
  @Override
  public ResultCursor3 executeQuery()
    throws Exception
  {
    NamedHandle handle = new NamedHandle(statement, queryText, null, null);
    MetadataConnection2 connection = createContext();
    preparedStatement = connection.prepareStatement(handle);
    return connection.fetchRows(preparedStatement, params, options);
  }
}
