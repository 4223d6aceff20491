/*
 * Presents several queries as one cursor and runs them one after another through the provider's
 * createCursor. Each run uses the same parameters, batch size, mode, label and options. The
 * constructor creates the first query's cursor, so queries needs at least one element. hasNext
 * swaps in the next query's cursor once the current one is exhausted. The other read methods
 * delegate to whichever cursor is current.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FailoverCursor implements ResultPageCursor
{
    private int index = 0;
    private StatementHandle context;
    private NamedHandle[] queries;
    private ResultPageCursor current;
    private AbstractDataProvider factory;
    private SqlParameterList params;
    private int batchSize;
    private int mode;
    private String label;
    private Hashtable options;
    
    public FailoverCursor(final AbstractDataProvider factory, final StatementHandle context, final NamedHandle[] queries, final SqlParameterList params, final int batchSize, final int mode, final String label, final Hashtable options) throws CodedException2 {
        this.label = label;
        this.context = context;
        this.queries = queries;
        this.factory = factory;
        this.batchSize = batchSize;
        this.mode = mode;
        this.options = options;
        this.params = params;
        this.current = this.factory.createCursor(this.context, this.queries[this.index], this.params, this.batchSize, this.mode, this.label, this.options);
    }
    
    /**
     * A CodedException2 with no cause, or one thrown while ThrowsKeyNotFound is set, is rethrown.
     * Otherwise getColumns is retried while hasNext reports more, and an empty list is returned
     * when nothing remains. An empty result also moves on to later queries for as long as hasNext
     * allows.
     */
    @Override
    public List<ResultRow> getColumns() throws Exception {
        List<ResultRow> columns;
        try {
            columns = this.current.getColumns();
        }
        catch (CodedException2 exception) {
            if (exception.getCause() == null || ((DatabaseMetaDataImpl)this.factory.getContext()).getBooleanSetting("ThrowsKeyNotFound", false)) {
                throw exception;
            }
            if (this.hasNext()) {
                columns = this.getColumns();
            }
            else {
                columns = new ArrayList<ResultRow>();
            }
        }
        while ((columns == null || columns.size() == 0) && this.hasNext()) {
            columns = this.current.getColumns();
        }
        return columns;
    }
    
    @Override
    public String readText() throws Exception {
        return this.current.readText();
    }
    
    @Override
    public List<ResultRow> getParameters() throws Exception {
        return this.current.getParameters();
    }
    
    @Override
    public ColumnList getStatement() throws Exception {
        return this.current.getStatement();
    }
    
    @Override
    public boolean hasNext() throws Exception {
        if (this.current.hasNext()) {
            return true;
        }
        if (this.index + 1 >= this.queries.length) {
            return false;
        }
        // The current cursor is exhausted: continue with the next query.
        ++this.index;
        final NamedHandle namedHandle = this.queries[this.index];
        // The exhausted cursor is advanced once before it is replaced.
        this.current.advance();
        this.current = this.factory.createCursor(this.context, namedHandle, this.params, this.batchSize, this.mode, this.label, this.options);
        // Checks the new cursor for rows, moving on again if it is empty.
        return this.hasNext();
    }
    
    @Override
    public void advance() throws Exception {
        this.current.advance();
    }
    
    @Override
    public Exception getError() {
        return this.current.getError();
    }
}
