/*
 * Runs a memory query: it prepares a SELECT named after the query on a newly opened session and
 * then fetches its rows.
 */
package SelveVik;

/**
 * Process a query that returns a memory-based data result.
 */
class MemoryQueryStatement extends BaseStatement
{
	@Override
	public void validateStatement() throws Exception
	{
		super.validateStatement();

		// The permission check runs only when caching is enabled, and only after the base
		// validation has passed.
		if ( cacheEnabled )
			checkPermission( 128, "MEMORYQUERY" );
	}

	@Override
	public ResultRowCursor executeQuery() throws Exception
	{
		ProviderConnection m = session.openSession( false );
		prepared = m.prepareStatement( new NamedHandle(
				new SqlStatement( statement.asMemoryQuery().getName(), null,
								 OpType.SELECT ), 1 ) );
		return m.fetchRows( prepared, params, 0 );
	}
}
