package SelveVik;

/**
 * Logs the given request and creates an {@link EncryptedWriteTask} for it.
 */
final class RowSourceFactory extends AbstractDatabaseResolver
{

    /**
     * Both values are passed to the base resolver, which supplies the connection and sharedLock
     * fields used below.
     */
    public RowSourceFactory(SystemVariables rawMap, RemotingLogger dsInstantieerder)
    {
        super(rawMap, dsInstantieerder);
    }

    @Override
    public Deadline create(CommandPacket aanmeldVerzoekBericht) throws Exception
    {
        // The request type is logged at level 2 before the task is built.
        catalog.log(2, connection.getName(), CommandPacket.commandName(aanmeldVerzoekBericht.getCommandType()));
        
        // Each call returns a new task on the shared connection and lock, with the flag set to
        // false.
        return new EncryptedWriteTask(connection, sharedLock, false);
    }

}
