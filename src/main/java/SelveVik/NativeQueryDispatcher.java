package SelveVik;

/**
 * <p>
 * The implementation of system stored procedure dispatcher.
 * </p>
 */
public class NativeQueryDispatcher extends DelegatingStore {
	/**
	 * Native query name array.
	 */
	public static final String[] NATIVE_QUERY_NAMES = { "ExecSp", "NativeQuery" };

	/**
	 * Create the dispatcher.
	 * @param source [in] Metadata source.
	 * @param connection [in] Metadata connection.
	 */
	public NativeQueryDispatcher(ConnectionView source, ProviderConnection connection) {
		super(source, connection);
	}

	/**
	 * Fetch result packet.
	 * @param session [in] SessionHandle.
	 * @param options [in] Options.
	 * @param limit [in] Limit.
	 * @return ResultRowCursor.
	 * @throws Exception
	 */
	@Override
	public ResultRowCursor fetchRows(StatementHandle session, SqlParameterList options, int limit)
			throws Exception {
		// QueryPassthrough sends every query to the base provider.
		if (StringUtil.parseBooleanStrict(this.context
				.getProperty("QueryPassthrough"), false)) {
			return super.fetchRows(session, options, limit);
		}

		NamedHandle context = session.getStatistics();

		TableSource domain = null;
		if (context.getSource().getTree() != null) {
			domain = context.getSource().getTree().getFrom();
		}
        // ExecSp runs as a table function; NativeQuery and derived VALUES tables go to the base
        // provider.
        if (domain != null && domain.hasValue()) {
            String name = domain.getName();

            if (StringUtil.equalsIgnoreCase(name, "ExecSp")) {
                AbstractFetcher fetcher = new ExecSpTableFunction(
                        (DatabaseMetaDataImpl) this.context);
                fetcher.setListener(context);
                fetcher.setHandler(options);
                return fetcher.nextPacket(limit);

            } else if (StringUtil.equalsIgnoreCase(name, "NativeQuery")
                    || StringUtil.equalsIgnoreCase(name, "VALUES_DERIVED_TABLE")) {
                return super.fetchRows(session, options, limit);
            }
        }

        // Any other source runs as a statement in mode 1, and options are applied only when given.
        PassThroughStatement entry = new PassThroughStatement();

		entry.setConnBase((CacheConnectionBase) this.context);
		entry.setQuery(context.getSource());
		entry.setRootLevel(1);

		if (options != null) {
			entry.setParams(options);
		}
		return entry.execute(entry.getParams());
	}

	/**
	 * Is the domain name of native query.
	 * @param domain [in] TableSource.
	 * @return Is native query?
	 */
	public static boolean isNativeQuery(TableSource domain) {
		// Checks the domain name against NATIVE_QUERY_NAMES through containsLike;
		// VALUES_DERIVED_TABLE is not included.
		return (domain != null && domain.hasValue() && StringUtil.containsLike(NATIVE_QUERY_NAMES, domain.getName()));
	}

}
