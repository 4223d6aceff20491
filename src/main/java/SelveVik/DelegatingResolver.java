package SelveVik;

/**
 * A table scanner that resolves its handle and enabled state through a delegate.
 */
class DelegatingResolver extends AbstractTableScanner
{
	// fields
	private AbstractStatementMocker delegate;

	/**
	 * Initializes a new instance of the {@link DelegatingResolver} class.
	 */
	public DelegatingResolver(AbstractStatementMocker delegate, SchemaSource source, ResultReader programmatic)
	{
		super(source, programmatic);
		this.delegate = delegate;
	}

	/**
	 * Resolves the handle through the delegate.
	 * @param source The schema reference from which to build the statement
	 * @return The resolved handle.
	 * @throws Exception
	 */
	@Override
	protected BoundedRowSet resolveHandle(SchemaSource source) throws Exception
	{
		return delegate.getStatement(source);
	}

	@Override
	protected MockQueryRunner buildResult(DataAccessModel session, SchemaSource source, boolean passThrough) throws Exception
	{
		// The passThrough flag from the caller is ignored. The delegate's enabled state is used
		// instead.
		return super.buildResult(session, source, delegate.isEnabled());
	}
}
