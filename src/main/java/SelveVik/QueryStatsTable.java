/*
 * Serves a system table that lists registry entries for a connection and an entry id, one row per
 * entry with Id, Sql, StartTime, IsRunning and AffectedRows. init declares the five columns before
 * calling the base init, and getRows reads the Id and ConnectionId parameters from the select and
 * converts each TaskDescriptor found into a row.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class QueryStatsTable extends AbstractSystemTable
{
  public QueryStatsTable()
  {
    super("sys_querystats");
  }

  @Override
  public void init() throws Exception
  {
    columns = new ColumnDescriptor[5];

    columns[0] = stringColumn(0,"Id",255);
    columns[1] = stringColumn(1,"Sql",255);
    columns[2] = timestampColumn(2,"StartTime");
    columns[3] = booleanColumn(3,"IsRunning");
    columns[4] = longColumn(4,"AffectedRows");

    super.init();
  }

  @Override
  public List<ResultRow> getRows(ProviderConnection cxn, BoundedRowSet select, SqlParameterList cxt) throws Exception
  {
    String id = readStringParam(select, "Id", cxt);
    String connectionId = readStringParam(select, "ConnectionId", cxt);

    return queryStats(connectionId, id);
  }

  private List<ResultRow> queryStats(String connectionId, String id) throws Exception
  {
    List list = new ArrayList();
    TaskDescriptor[] entries = EntryRegistry.findEntries(connectionId, id);

    for(TaskDescriptor entry : entries)
      list.add(toRow(entry));

    return list;
  }

  private ResultRow toRow(TaskDescriptor entry) throws Exception
  {
    // Values are set at fixed positions 0 to 4, so they must follow the column order declared in
    // init.
    ColumnDescriptor[] requestedColumns = projectColumns(columns,null);
    HashMap attrs = buildNameIndex(requestedColumns);
    Vector values = new Vector(requestedColumns.length);
    values.setSize(requestedColumns.length);

    values.set(0, entry.id);
    values.set(1, entry.user);
    // A null entry.startTime leaves StartTime null instead of a formatted string.
    values.set(2, entry.startTime == null ? null : entry.startTime.format("yyyy-MM-dd HH:mm:ss"));
    // IsRunning is written as the text "true" or "false", and AffectedRows as its decimal text, so
    // 42 becomes "42".
    values.set(3, entry.running ? "true" : "false");
    values.set(4, entry.affectedRows+"");

    return new RssItemWrapper(new Attribute("",new ItemAttributes(false,attrs,values,null)),true);
  }
}
