/*
 * Runs each MySQL command packet through an OpcodeDispatcher and turns any exception into a
 * ChecksumStep that carries a general error with the exception's message.
 */
package SelveVik;

class ErrorHandlingExecutor extends MySqlConnectionHandler {
   private OpcodeDispatcher dispatcher;
   private final ConnectionProvider session;

   public ErrorHandlingExecutor(MySqlServer server, String name, RemotingLogger logger, ConnectionProvider session) {
      super(server, name, logger);
      this.session = session;
   }

   @Override
   protected Deadline executeQuery(CommandPacket request) {
      // Created on the first query rather than in the constructor, then reused.
      if (null == this.dispatcher) {
         this.dispatcher = new OpcodeDispatcher(this.databaseHandler, this.errorSink);
      }

      // Cuts the packet's sequence id to a byte before it reaches the database handler.
      this.databaseHandler.setCounter((byte) request.getSequenceId());

      try {
         return this.dispatcher.create(request);
      } catch (RuntimeException e) {
         MySqlErrorCode error = MySqlErrorCode.generalError.withMessage(CodedException.messageOf(e));
         // Runtime exceptions log the full stack trace; checked ones below log only the message.
         this.errorSink.log(0, this.connectionName, DatedFileLogger.getStackTraceText(e));
         return new ChecksumStep(this.databaseHandler, error);
      } catch (Exception e) {
         MySqlErrorCode error = MySqlErrorCode.generalError.withMessage(CodedException.messageOf(e));
         this.errorSink.log(0, this.connectionName, error.getMessage());
         return new ChecksumStep(this.databaseHandler, error);
      }
   }
}
