/*
 * Presents a one-column system table named sys_querymetrics whose single row holds the RowsRead
 * value from the source connection's LongCounter.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class SysQueryMetricsTable extends AbstractSystemTable {

    public SysQueryMetricsTable() {
        super("sys_querymetrics");
    }

    @Override
    public void init() throws Exception {
        columns = new ColumnDescriptor[1];
        columns[0] = longColumn(0, "RowsRead");
        super.init();
    }

    @Override
    public List<ResultRow> getRows(
            ProviderConnection connection,
            BoundedRowSet props, SqlParameterList sets) throws Exception {

        // The casts need a MetadataConnection whose source connection is a CacheConnectionBase;
        // any other connection throws ClassCastException.
        LongCounter counter = ((CacheConnectionBase)((MetadataConnection) connection).
                getSourceConnection()).getCounter();

        ColumnDescriptor[] columns = resolveColumns(this.columns, null);

        List<ResultRow> result = new ArrayList<ResultRow>();
        HashMap<String, Integer> metaData = buildColumnMap(columns);

        Vector<String> params = new Vector<String>(columns.length);
        // Sizing the vector first lets set(0) succeed, since set on an empty Vector throws.
        params.setSize(columns.length);
        // The count is stored as text.
        params.set(0, counter.get() + "");

        RssItemWrapper reader = new RssItemWrapper(
                new Attribute("",new ItemAttributes(false, metaData, params, null)), true);

        result.add(reader);

        return result;
    } // getRows
}
