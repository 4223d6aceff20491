/*
 * Holds one current result cursor and grows a chain of wrappers around it. Each apply method
 * checks that cursor, wraps it in a paging buffer, an evaluator or a mapped set, stores the
 * wrapper back and returns the builder for chaining. Each fetch method instead replaces the cursor
 * with a fresh array-backed set. The two create methods build standalone in-memory row sets over
 * given rows and leave the current cursor untouched.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A builder utility to build a chain of ResultSet wrappers in sequence.
 */
public class ResultSetBuilder
{
    private DatabaseMetaDataImpl connection;
    /**
     * The outermost cursor so far; each apply or fetch method replaces it, and getResultSet
     * returns whatever it holds last.
     */
    private ResultRowCursor resultSet;
    
    public ResultSetBuilder(DatabaseMetaDataImpl conn, ResultRowCursor rs)
    {
        connection = conn;
        resultSet = rs;
    }
    
    /**
     * @param rs - to provide the paginated rows
     * @param fetchSize - row per fetch
     * @return this builder, its rows now fetched with pagination
     */
    public ResultSetBuilder applyPaging(ResultPageCursor rs, int fetchSize) throws Exception
    {
        // Every apply method refuses to wrap a null cursor, so a builder made with a null rs must
        // first get rows from a fetch method.
        if (resultSet == null)
            throw ErrorBuilder.create(ErrorCategory.CORE, "Result set is not ready.");
        
        // Only AbstractRowSet cursors can be buffered: rs supplies the pages (MemoryModeCursor is
        // one such ResultPageCursor), while the current cursor becomes the underlying row set.
        if (resultSet instanceof AbstractRowSet) {
            BufferedRowCursor rsp = new BufferedRowCursor(connection, rs, (AbstractRowSet)resultSet);
            rsp.enableBuffer(fetchSize);
            resultSet = rsp;
        }
        else {
            throw ErrorBuilder.create(ErrorCategory.CORE, "The paging is not supported for this type of ResultSet." );
        }
        
        return this;
    }
    
    /**
     * To apply transformations on a ResultSet with a column mapper
     *
     * @return this builder over the transformation
     */
    public ResultSetBuilder applyTransform(ExpressionConverter mapper, ResultNode sql, boolean runTimeTransform) throws Exception {
        if (resultSet == null)
            throw ErrorBuilder.create(ErrorCategory.CORE, "Result set is not ready.");
        
        // set the filter
        TableSchemaResolver filter = new TableSchemaResolver(resultSet.getColumns());
        // One flag drives both strict column resolution and label use.
        filter.setStrict(runTimeTransform);
        
        CachingEvaluator map = new CachingEvaluator(connection, sql, resultSet);
        map.setColumnMapper(mapper);
        map.setFieldFactory(filter);
        map.setUseLabel(runTimeTransform);
        map.initialize();
        resultSet = map;
        return this;
    }
    
    /**
     * To apply the reverse transformation with a column mapper
     */
    public ResultSetBuilder applyReverseTransform(ExpressionConverter mapper, ResultNode st, boolean useLabel) throws Exception {
        if (resultSet == null)
            throw ErrorBuilder.create(ErrorCategory.CORE, "Result set is not ready.");

        // set the filter
        TableSchemaResolver filter = new TableSchemaResolver(resultSet.getColumns());
        filter.setStrict(useLabel);

        MappedResultSet ms = new MappedResultSet(connection, st, resultSet);
        ms.setColumnMapper(mapper);
        ms.setFieldFactory(filter);
        ms.setUseLabel(useLabel);
        ms.initialize();
        resultSet = ms;
        return this;
    }
    /**
     * To apply joins on this resultSet with given resolver
     */
    public ResultSetBuilder applyJoin(ExpressionConverter mapper, CriteriaResolver resolver, ResultNode sql, boolean l) throws Exception {
        if (resultSet == null)
            throw ErrorBuilder.create(ErrorCategory.CORE, "Result set is not ready.");

        // Unlike applyTransform, no TableSchemaResolver is built here; the caller's resolver takes
        // the field-factory role.
        CachingEvaluator map = new CachingEvaluator(connection, sql, resultSet);
        map.setColumnMapper(mapper);
        map.setFieldFactory(resolver);
        map.setUseLabel(l);
        map.initialize();
        resultSet = map;
        return this;
    }
    
    /**
     * Refresh all results
     */
    public ResultSetBuilder fetchAll() throws Exception
    {
        // Discards the current cursor without reading it; the new set is built from the connection
        // alone, with -2 passed where fetchLimit passes its limit.
        ArrayResultSet ars = new ArrayResultSet(connection, -2);
        ars.refresh();
        resultSet = ars;
        return this;
    }
    
    /**
     * Refresh the given limit number of results
     */
    public ResultSetBuilder fetchLimit(int limit) throws Exception 
    {
        ArrayResultSet ars = new ArrayResultSet(connection, limit);
        ars.refresh();
        resultSet = ars;
        return this;
    }
    
    public ResultSetBuilder fetchRows(ColumnDescriptor[] cols, Vector<Vector> row) throws Exception
    {
        ArrayResultSet ars = new ArrayResultSet(connection, cols, row);
        ars.refresh();
        resultSet = ars;
        return this;
    }
    
    public ResultSetBuilder fetchRow(ColumnDescriptor[] cols, Vector row) throws Exception
    {
        // Wraps the single row in a one-element Vector so that fetchRows treats it as a one-row
        // table.
        Vector rows = new Vector();
        rows.add(row);
        return fetchRows(cols, rows);
    }
    
    /**
     * Create a linked resultSet
     */
    public ResultRowCursor createLinkedResult(SqlStatement tsql, ColumnList idx, List<ResultRow> values, TableSource table) throws Exception
    {
        ResultNode st = tsql.getTree();
        ColumnDescriptor[] columns = idx.buildIndex();
        // The row set's tree comes from the schema mapped to the table's name; tsql's own tree is
        // only an input to that mapping.
        ResultNode org = TableSchemaResolver.tableSchemaWithMapping(idx, table.getName(), false, st).getTree();
        MemoryRowSet ars = new MemoryRowSet(connection, org, values);    
        ars.discard(new IndexedLookup(org.createEntries(), idx.buildIndex()));
        // Initialized with no table index, unlike createResult.
        ars.initialize((Hashtable)null);
        return ars;
    }

    public ResultRowCursor createResult(ColumnList idx, List<ResultRow> values, TableSource table) throws Exception
    {
        // Keyed by the lower-cased table name, so "Orders" is stored under "orders"; the same map
        // goes to both the router and initialize.
        Hashtable tableIndex = new Hashtable();
        tableIndex.put(table.getName().toLowerCase(), idx);
        ResultNode ctx = TableSchemaResolver.tableSchema(idx, table.getName(), false).getTree();
        RequestRouter cols = new RequestRouter(connection, ctx, tableIndex, false);
        MemoryRowSet res = new MemoryRowSet(connection, ctx, values);
        res.discard(cols);
        res.initialize(tableIndex);
        // Returns a new row set; the builder's own cursor is not changed.
        return res;
    }
    /**
     * @return - the wrapped ResultSet
     */
    public ResultRowCursor getResultSet()
    {
        return resultSet;
    }
}
