package SelveVik;

final class FieldListCommand
  extends AbstractDatabaseResolver
{
  public FieldListCommand(SystemVariables paramSystemVariables, MessageLogger2 paramMessageLogger2)
  {
    super(paramSystemVariables, paramMessageLogger2);
  }
  
  @Override
  public Deadline create(CommandPacket paramCommandPacket)
    throws Exception
  {
    Log.a(2, connection.m(), CommandPacket.a(paramCommandPacket.a()) + " " + paramCommandPacket.c());
    // Without a current database, the field list is resolved against INFORMATION_SCHEMA.
    String str1 = "INFORMATION_SCHEMA";
    if (connection.e().a != null) {
      str1 = connection.e().a.d();
    }
    String str2 = paramCommandPacket.c();
    // The synthetic statement text exists only so the privilege check and the denial message have
    // a command to name.
    ParsedStatement localParsedStatement = new ParsedStatement("COM_FIELD_LIST " + paramCommandPacket.c(), CommandType.COM_FIELD_LIST);
    LoginAuthenticator localLoginAuthenticator = PrivilegeChecker.create(connection.f().f, connection.f().f.a(str1));
    // The check runs before any column metadata is built, so a denied user gets only the
    // access-denied error packet.
    if (!localLoginAuthenticator.isAllowed(connection.e().b.c(), localParsedStatement.c()))
    {
      String str3 = MessageFormatter3.a("Access denied for user '{0}'@'{1}'. {2}", new Object[] { connection.e().b.c(), connection.e().b.b(), MessageFormatter3.a("The user {0} does not have the permission for {1}", new Object[] { connection.e().b.c(), localParsedStatement.a() }) });
      Log.a(0, connection.m(), str3);
      return new ChecksumStep(connection, ErrorCode2.accessDenied.withMessage(str3));
    }
    ColumnListBuilder localColumnListBuilder = new ColumnListBuilder(connection);
    localColumnListBuilder.a(str1);
    localColumnListBuilder.b(str2);
    // Columns come from the schema str1, not from the table name passed in the packet.
    localColumnListBuilder.a(connection.k().a(str1).g());
    return new BlobWriteTask(connection, (ColumnListPacket)localColumnListBuilder.a());
  }
}
