package SelveVik;

/**
 * Handles a request on a prepared statement.
 */
final class StatementPreparer extends AbstractDatabaseResolver {

    /**
     * The cache of live statements.
     */
    private final HandleRegistry statementCache;

    /**
     * Constructs the preparer.
     */
    public StatementPreparer(
        SystemVariables connection,
        RemotingLogger tracer,
        HandleRegistry statementCache) {
        super(connection, tracer);
        this.statementCache = statementCache;
    }

    @Override
    public Deadline create(
        CommandPacket request) throws Exception {
        // trace the statement
        catalog.log(
            2,
            connection.getSessionId(),
            CommandPacket.commandName(request.getCommand()) + " " + request
                .getStatementId());

        // the handle
        SchemaEntry entry = statementCache
            .lookup(request.getStatementId());
        // An unknown statement id is reported as an SQL error, not as a null dereference.
        if (entry == null)
            throw SqlExceptions.wrap(new ErrorDetails(MessageCatalog
                .formatMessage("No prepared SQL statement.")));

        // size the output values
        entry.values = new Object[entry.outputs.length];

        // the result task
        return new EncryptedWriteTask(connection,
            sharedLock, false);
    }
}
