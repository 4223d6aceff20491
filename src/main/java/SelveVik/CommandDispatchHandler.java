package SelveVik;

/**
 * Answers the commands that have no handler of their own: the ones that only keep the session
 * alive get an OK, every other one the "unknown command" error (1047).
 */
final class CommandDispatchHandler extends AbstractDatabaseResolver {

	public CommandDispatchHandler(SystemVariables connection, RemotingLogger catalog) {
		super(connection, catalog);
	}

	@Override
	public Deadline create(CommandPacket request) throws Exception {
		catalog.log(2, connection.getConnectionId(), CommandPacket.commandName(request.getCommand()));
		switch (request.getCommand()) {
		case 0x07: // COM_REFRESH
		case 0x0d: // COM_DEBUG
		case 0x0e: // COM_PING
		case 0x1b: // COM_SET_OPTION
		case 0x1f: // COM_RESET_CONNECTION
			return new EncryptedWriteTask(connection, sharedLock, false);
		default:
			String message = MessageCatalog.formatMessage("The command {0} is not supported.",
					new Object[] { CommandPacket.commandName(request.getCommand()) });
			catalog.log(0, connection.getConnectionId(), message);
			return new ChecksumStep(connection, MySqlErrorCode.serverGone.withMessage(message));
		}
	}
}
