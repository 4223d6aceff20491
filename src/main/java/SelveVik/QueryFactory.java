/*
 * Builds a ResultPageCursor from a session, metadata, statement, bindings and hints.
 */
package SelveVik;

import java.util.Hashtable;

public interface QueryFactory
{
	public ResultPageCursor create(AbstractDataProvider session, DatabaseMetaDataImpl pool,
			ScriptContext res, Hashtable hints, StatementHandle sqlStmt, NamedHandle parsedQuery,
			Object bindings, int progressInfo) throws CodedException2;

}
