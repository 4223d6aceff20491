package SelveVik;

/**
 * Extends the {@link AbstractDatabaseResolver} to log each report
 * sent by the server and pass its text to the handle registry.
 */
final class ErrorReportingVisitor extends AbstractDatabaseResolver {
	/**
	 * The handle registry receiving the report text.
	 */
	private final HandleRegistry registry;


	/**
	 * Creates a new instance.
	 *
	 * @param setup  the resolver settings.
	 * @param core   the database abstraction layer core instance.
	 * @param registry  the registry receiving the report text.
	 */
	public ErrorReportingVisitor(SystemVariables setup, RemotingLogger core, HandleRegistry registry) {
		super(setup, core);
		this.registry = registry;
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p><strong>Implementation {@link AbstractDatabaseResolver}:</strong><br>
	 * Logs the statement id with severity 2, drops it from the
	 * registry and returns an empty stream (COM_STMT_CLOSE has no reply).</p>
	 */
	@Override
	public Deadline create(CommandPacket report) throws Exception {
		// COM_STMT_CLOSE: the statement id is logged first and then dropped from the registry.
		catalog.log(2, connection.getName(), CommandPacket.commandName(report.getCommandType()) + " " + report.getStatementId());
		registry.unregister(report.getStatementId());
		// An empty stream is returned, so the report produces no data.
		return new NullStream();
	}
}
