/*
 * Answers a field-list command packet. It logs the command and takes the connection's current
 * database name, or INFORMATION_SCHEMA when none is selected. It then checks whether the user may
 * run a COM_FIELD_LIST statement there. A denied user gets a logged access-denied error step.
 * Otherwise a task is returned that sends the column list of the table named by the packet
 * argument.
 */
package SelveVik;

final class FieldListCommand
  extends AbstractDatabaseResolver
{
  public FieldListCommand(SystemVariables paramSystemVariables, RemotingLogger paramMessageLogger2)
  {
    super(paramSystemVariables, paramMessageLogger2);
  }
  
  @Override
  public Deadline create(CommandPacket paramCommandPacket)
    throws Exception
  {
    catalog.log(2, connection.getConnectionId(), CommandPacket.commandName(paramCommandPacket.getCommand()) + " " + paramCommandPacket.getArgument());
    // This fallback gives the privilege lookup and the column query a schema even when no database
    // is selected.
    String str1 = "INFORMATION_SCHEMA";
    if (connection.getDatabase() != null) {
      str1 = connection.getDatabase().getName();
    }
    String str2 = paramCommandPacket.getArgument();
    ParsedStatement localParsedStatement = ParsedStatement.of("COM_FIELD_LIST " + paramCommandPacket.getArgument(), StatementKind.COM_FIELD_LIST);
    PrivilegeChecker localLoginAuthenticator = PrivilegeChecker.create(connection.getScope().writer, connection.getScope().writer.find(str1));
    // On denial, the message is logged at level 0 and returned as an error step; no column data is
    // built.
    if (!localLoginAuthenticator.isAllowed(connection.getColumnPair().second.getName(), localParsedStatement.getType()))
    {
      String str3 = RemotingMessages.format("Access denied for user '{0}'@'{1}'. {2}", new Object[] { connection.getColumnPair().second.getName(), connection.getColumnPair().second.getHost(), RemotingMessages.format("The user {0} does not have the permission for {1}", new Object[] { connection.getColumnPair().second.getName(), localParsedStatement.getSql() }) });
      catalog.log(0, connection.getConnectionId(), str3);
      return new ChecksumStep(connection, MySqlErrorCode.accessDenied.withMessage(str3));
    }
    ColumnListBuilder localColumnListBuilder = new ColumnListBuilder(connection);
    // The schema name goes in as the pattern, and the raw packet argument is used unchanged as the
    // table name.
    localColumnListBuilder.setPattern(str1);
    localColumnListBuilder.setTableName(str2);
    localColumnListBuilder.setConnection(connection.getWriter().find(str1).getDriver());
    return new BlobWriteTask(connection, (ParameterList)localColumnListBuilder.buildColumns());
  }
}
