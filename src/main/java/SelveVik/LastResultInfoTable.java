package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns the last result of the connection.
 *
 * <p/>
 * Note that this is a dynamic table - the column definitions change
 * with the result state.   Therefore, the column information is fetched
 * from the connection for each invocation of the table.
 *
 */
class LastResultInfoTable extends AbstractSystemTable {
  public LastResultInfoTable() throws Exception {
    super("sys_lastresultinfo");
  }

  @Override
  public void init() throws Exception {
  }


  @Override
  public ColumnDescriptor[] getColumns(ProviderConnection executor) {
    // The columns are read again on every call, because the last result can change between calls.
    List<ColumnDescriptor> fields1 = ((DatabaseMetaDataImpl) ((MetadataConnection) executor).getSourceConnection()).getBulkRows().getResultColumns();
    return fields1.toArray(new ColumnDescriptor[fields1.size()]);
  }

  @Override
  public List<ResultRow> getRows(ProviderConnection executor,
                                         BoundedRowSet tableReference,
                                         SqlParameterList expressions) throws Exception {

    Result rs = ((DatabaseMetaDataImpl) ((MetadataConnection) executor).getSourceConnection()).getResultState();
    List rows;
    // Which loader is used depends on the flag. A null result becomes an empty list, so callers
    // never get null.
    if(rs.isFlagged()) {
      rows = rs.loadLastResults();
    } else {
      rows = rs.fetchResults();
    }
    if(rows == null) {
      return new ArrayList<>();
    }
    return rows;
  }


}
