package SelveVik;

import java.util.List;

/**
 * A cursor over the pages of rows a query returns: hasNext moves to the next page, getColumns
 * gives its rows, getParameters the schema rows sent before them, getStatement the column
 * metadata, readText the text of the request that produced the page.
 */
public interface ResultPageCursor {

	List<ResultRow> getColumns() throws Exception;

	List<ResultRow> getParameters() throws Exception;

	ColumnList getStatement() throws Exception;

	String readText() throws Exception;

	boolean hasNext() throws Exception;

	void advance() throws Exception;

	Exception getError();

	/** Cursors that hold a worker or a queue release it here; the others have nothing open. */
	default void close() throws Exception {
	}
}
