/*
 * Turns an incoming command packet into the next step of a session: it parses and schema-resolves
 * the SQL, checks the current user's privilege for the statement type, and then either returns an
 * error step or prepares the statement and registers its handle.
 */
package SelveVik;

final class AccessCheckingCommand extends AbstractDatabaseResolver {
   private final HandleRegistry handles;

   public AccessCheckingCommand(SystemVariables systemVariables, RemotingLogger logger, HandleRegistry handles) {
      super(systemVariables, logger);
      this.handles = handles;
   }

   @Override
   public Deadline create(CommandPacket serverStatement) throws Exception {
      // Every command is logged at level 2 before parsing; a denial below is logged at level 0.
      this.catalog.log(2, this.connection.getConnectionId(), CommandPacket.commandName(serverStatement.getCommand()) + " " + serverStatement.getSql());
      SqlStatement statement = SqlStatement.parse(serverStatement.getSql(), CommandParserFactory.getInstance());
      ParsedStatement info = ParsedStatement.of(statement.getText(), statement.getTree());
      String originalSql = this.metadataCache.withRequest(info).resolveSchema();
      Endpoint parseResult = this.connection.getWriter().find(originalSql);
      PrivilegeChecker checker = PrivilegeChecker.create(this.connection.getWriter(), parseResult);
      // The user checked is the second element of the connection's column pair, and the statement
      // type comes from the parsed statement.
      if (!checker.isAllowed(this.connection.getColumnPair().second.getName(), info.getType())) {
         String message = RemotingMessages.format("Access denied for user '{0}'@'{1}'. {2}", new Object[]{this.connection.getColumnPair().second.getName(), this.connection.getColumnPair().second.getHost(), RemotingMessages.format("The user {0} does not have the permission for {1}", new Object[]{this.connection.getColumnPair().second.getName(), statement.getText()})});
         this.catalog.log(0, this.connection.getConnectionId(), message);
         MySqlErrorCode error = MySqlErrorCode.accessDenied.withMessage(message);
         return new ChecksumStep(this.connection, error);
      } else {
         // This variable holds the charset index, which becomes the first argument of the handle
         // registration.
         int connectionId = this.connection.getCharsetIndex();
         // Functions are rewritten before the column names are gathered and the database filter is
         // added, so prepare sees the statement after both changes.
         if (statement.getTree() != null) {
            MysqlFunctionRewriter rewriter = new MysqlFunctionRewriter(this.connection.getConnectionId());
            rewriter.rewrite(statement);
         }

         UniqueColumnNames aliasSet = new UniqueColumnNames(statement);
         AbstractDatabaseDriver driver = this.getDatabaseFor(aliasSet.getNames());
         this.addDatabaseFilter(statement, aliasSet.getNames());
         OperationContext commandContext = driver.prepare(statement);
         SchemaEntry entry = this.handles.register(connectionId, originalSql, commandContext);
         // The registered handle is narrowed to int for the column set.
         ColumnSet columnSet = new ColumnSet((int)entry.handle, entry.inputs, entry.outputs);
         return new BlockCipherTask(this.connection, columnSet);
      }
   }
}
