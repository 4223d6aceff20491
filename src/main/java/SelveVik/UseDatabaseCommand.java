/*
 * Handles a database-switch command packet. It logs the command, asks the connection to select the
 * named database, and answers with an OK packet on success or with an error packet carrying 1049
 * and SQL state 42000 otherwise.
 */
package SelveVik;

final class UseDatabaseCommand extends AbstractDatabaseResolver {

    public UseDatabaseCommand(SystemVariables systemVariables, RemotingLogger catalog) {
        super(systemVariables, catalog);
    }

    @Override
    public Deadline create(CommandPacket sql) throws Exception {
        catalog.log(2, connection.getConnectionId(), CommandPacket.commandName(sql.getCommand()) + " " + sql.getArgument());
        // Switches the session's current database only when the connection's registry knows it.
        if (connection.selectDatabase(sql.getArgument())) {
            return new EncryptedWriteTask(connection, 
                    new OkPacketInfo(0, 0, 0, MessageCatalog.formatMessage("Database Changed.")), false);
        } else {
            // The unknown name is put into the message, and the message is also logged before the
            // error packet is returned.
            String errorMsg = MessageCatalog.formatMessage("Unknown database '{0}'.", new Object[]{sql.getArgument()});
            catalog.log(0, connection.getConnectionId(), errorMsg);
            return new ChecksumStep(connection, new MySqlErrorCode(1049, "42000", errorMsg));
        }
    }
}
