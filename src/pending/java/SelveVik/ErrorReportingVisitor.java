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
	public ErrorReportingVisitor(SystemVariables setup, DbOptions core, HandleRegistry registry) {
		super(setup, core);
		this.registry = registry;
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p><strong>Implementation {@link AbstractDatabaseResolver}:</strong><br>
	 * Logs the report with severity 2, passes its text to the
	 * registry and returns an empty stream.</p>
	 */
	@Override
	public Deadline handleReport(ServerReport report) throws Exception {
		// The report text is logged first and then passed to the registry.
		catalog.log(2, connection.getName(), ServerReport.describeCode(report.getCode()) + " " + report.getText());
		registry.report(report.getText());
		// An empty stream is returned, so the report produces no data.
		return new NullStream();
	}
}
