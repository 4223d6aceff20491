package SelveVik;

/**
 * Creates the connection on the first call and returns the cached one afterwards.
 */
final class LazySessionProvider implements ConnectionFactory {

	private ServerConnection cachedSession;

	private final ServerContext context;

	private final MessageLogger2 logger;

	public LazySessionProvider(ServerContext context, MessageLogger2 logger) {
		this.context = context;
		this.logger = logger;
	}

	/**
	 * The arguments are ignored; every call after the first returns the same connection. Two
	 * concurrent first calls may each create one.
	 */
	@Override
	public ConnectionAdapter createKeyBundle(String url, String user, String password, String connectionString) throws Exception {
		if (cachedSession != null) {
			return cachedSession;
		}
		cachedSession = new ServerConnection(context, new ConnectionSettings(), null, logger);
		return cachedSession;
	}
}
