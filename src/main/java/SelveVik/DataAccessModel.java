/*
 * Declares the operations a data access layer offers on top of a provider connection. These cover
 * opening readers and row cursors, preparing, creating, running and closing statements, and
 * exposing metadata, statistics and configuration.
 */
package SelveVik;

public interface DataAccessModel extends ProviderConnection
{
	ReliableChannel openReader(ResultNode dc, QueryExecutionContext conn, TableSource tb, JoinType joinType) throws Exception;
	ResultRowCursor fetchRows(SchemaSource rdm, int metaInfo, boolean lazyPrepare) throws Exception;
	ProviderContext getMetaData();
	RequestContext prepareStatement(StatementHandle h) throws Exception;
	TopLevelExecutor getStatistics();
	void closeStatement(StatementHandle h);
	QueryOptions getConfig();
	/**
	 * Unlike the other statement calls, it declares no checked exception.
	 */
	SchemaSource createRequest(StatementHandle h, SqlStatement stmt, SqlParameterList args, TreeWalker walker);
	ResultRowCursor readResult(StatementHandle h, SqlParameterList args, int args2) throws Exception;
	/** Runs the statement through the top data access of the chain. */
	ResultRowCursor pushUpdate(StatementHandle h, SqlParameterList args, int fetchSize) throws Exception;
}
