package SelveVik;

/**
 * Connection contract for preparing, running and closing statements and reading their results.
 */
public interface DataAccessModel extends ProviderConnection
{
	ReliableChannel openReader(ResultNode dc, QueryExecutionContext conn, TableSource tb, JoinType joinType) throws Exception;
	ResultRowCursor fetchRows(SchemaSource rdm, int metaInfo, boolean lazyPrepare) throws Exception;
	ProviderContext getMetaData();
	RequestContext prepareStatement(SessionHandle2 h) throws Exception;
	TopLevelExecutor getStatistics();
	/**
	 * Takes the same handle returned by prepareStatement.
	 */
	void closeStatement(SessionHandle2 h);
	QueryOptions getConfig();
	SchemaSource createRequest(SessionHandle2 h, SqlStatement stmt, SqlParameterList args, TreeWalker walker);
	ResultRowCursor readResult(SessionHandle2 h, SqlParameterList args, int args2) throws Exception;
	/** Runs the statement through the top data access of the chain. */
	ResultRowCursor pushUpdate(SessionHandle2 h, SqlParameterList args, int fetchSize) throws Exception;
}
