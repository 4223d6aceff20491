package SelveVik;

/**
 * Prepares statements on the metadata connection of a database session, the one its statements use
 * (with the user-defined views layered on): a parsed statement as a top-level query (kind 1), raw
 * SQL text unparsed under the kind the caller gives.
 */
class StatementProcessor
{
	public StatementHandle prepare(CacheConnectionBase connection, SqlStatement stmt) throws Exception
	{
		return new StatementHandle(connection.getMetadataConnection(), stmt, 1);
	}

	public StatementHandle prepareSql(CacheConnectionBase connection, int kind, String sql) throws Exception
	{
		SqlStatement raw = new SqlStatement(sql, new TextNode2(new SqlTokenReader(sql), null), OpType.UNPARSED);
		return new StatementHandle(connection.getMetadataConnection(), raw, kind);
	}
}
