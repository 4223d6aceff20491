/*
 * Hands out one shared driver built from the registry context and logger: the first
 * createKeyBundle call builds it and later calls return the same instance, whatever url, user,
 * password or connection string they pass.
 */
package SelveVik;

/**
 * Creates the connection on the first call and returns the cached one afterwards.
 */
final class LazySessionProvider implements KeyBundleFactory {

	private MySqlInfoSchemaProvider cachedSession;

	private final AbstractEndpointRegistry context;

	private final RemotingLogger logger;

	public LazySessionProvider(AbstractEndpointRegistry context, RemotingLogger logger) {
		this.context = context;
		this.logger = logger;
	}

	@Override
	public AbstractDatabaseDriver createKeyBundle(String url, String user, String password, String connectionString) throws Exception {
		if (cachedSession != null) {
			return cachedSession;
		}
		cachedSession = new MySqlInfoSchemaProvider(context, new DatabaseDriverRegistry(), null, logger);
		return cachedSession;
	}
}
