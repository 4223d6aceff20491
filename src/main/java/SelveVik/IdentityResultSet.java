/*
 * Exposes a "sys_identity" system table with four string columns (Id, Batch, Operation, Message)
 * that reports the per-row outcome of the source connection's current result. getRows builds one
 * output row for each raw result entry when the result holds them. Otherwise it reads rows from a
 * "LastResultInfo" table through the connection's bulk-rows manager. In both cases Batch is the
 * result's text and Operation comes from the statement kind. Message is filled only for failed
 * rows that carry an error message. With no current result, the list comes back empty.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.sql.Types;

class IdentityResultSet extends AbstractSystemTable
{
  public IdentityResultSet()
  {
    super("sys_identity");
  }

  @Override
  public void init() throws Exception
  {
    // Each column is created with size 255, and the columns must be assigned before super.init
    // runs.
    this.columns = new ColumnDescriptor[4];
    this.columns[0] = createColumn(0, "Id", 255);
    this.columns[1] = createColumn(1, "Batch", 255);
    this.columns[2] = createColumn(2, "Operation", 255);
    this.columns[3] = createColumn(3, "Message", 255);
    super.init();
  }

  @Override
  public List<ResultRow> getRows(
      ProviderConnection meta,
      BoundedRowSet q,
      SqlParameterList ctx) throws Exception
  {
    // The casts require meta to be a MetadataConnection whose source is a CacheConnectionBase.
    CacheConnectionBase conn = (CacheConnectionBase)
        ((MetadataConnection) meta).getSourceConnection();
    Result results = conn.getCurrentResult();

    List<ResultRow> entries = new ArrayList<ResultRow>();
    ColumnDescriptor[] cols = this.selectColumns(this.columns, null);
    HashMap<String, Integer> fm = this.buildColumnMap(cols);

    if (results != null)
    {
      // This is the first key column of the current target table, or "" when there is none or the
      // lookup fails.
      String idColumn = findColumnValue(
          results.getCurrentRef(),
          conn);

      List<ResultRow> batchResults = results.getResults();
      String batchName = results.getText();
      SqlStatement stmt = results.getCurrentParams();
      // Operation stays UNKNOWN when there is no statement or its kind is none of the four listed.
      String operation = "UNKNOWN";
      if(stmt != null)
      {
        if(stmt.getKind() == OpType.INSERT)
          operation = "INSERTED";
        else if(stmt.getKind() == OpType.UPDATE)
          operation = "UPDATED";
        else if(stmt.getKind() == OpType.DELETE)
          operation = "DELETED";
        else if(stmt.getKind() == OpType.UPSERT)
          operation = "UPSERTED";
      }

      if(batchResults != null) // use the raw results
      {
        for(ResultRow item : batchResults)
        {
          Vector obj = new Vector(cols.length); // Id, Batch, Operation, Message
          obj.setSize(cols.length);
          // Without a key column, the raw entry's "Id" field is used instead.
          obj.set(0, item.getField(StringUtil.isEmpty(idColumn)
              ? "Id" : idColumn));
          obj.set(1, batchName);
          obj.set(2, operation);

          // Success is parsed strictly with a default of false, so a missing or unparsable value
          // marks the row as failed.
          boolean successful = StringUtil.parseBooleanStrict(
              item.getField("Success"),
              false);

          if(!successful)
          {
            String message = item.getField("ErrorMessage");
            String errorCode = item.getField("ErrorStatusCode");

            if(!StringUtil.isEmpty(message))
            {
              // With no error code, the text is replaced by "FAILED"; with code "400" and message
              // "Bad", the result is "400:Bad". An empty message leaves Message null.
              message = StringUtil.isEmpty(errorCode)
                  ? "FAILED" : errorCode + ":" + message;

              obj.set(3, message);
            }
          }

          Attribute record = new Attribute("",
              new ItemAttributes(false, fm, obj, null));
          entries.add(new RssItemWrapper(record, true));
        }
      }

      else // read the LastResultInfo table
      {
        BulkRowsManager bulkRows = conn.getBulkRowsManager();
        ResultRowCursor rows = null;
        StatementHandle bstmt = null;
        ColumnList colMap;
        try
        {
          TableSource name = TableSource.builder(
              "LastResultInfo").build();

          bstmt = bulkRows.selectAllRows(name);
          ProviderConnection tbl = bulkRows.getTableInfo(name);
          rows = tbl.fetchRows(bstmt,null,0);
          colMap = new ColumnList(rows.getColumns());
        }
        catch(Exception error)
        {
          // If the table cannot be opened, whatever was acquired is released and the empty list is
          // returned, with no error raised.
          if(rows != null)
            rows.close();

          if(bstmt != null)
            bstmt.reset();

          return entries;
        }

        try
        {
          int successIdx = colMap.indexOfColumn("Success", null);
          int errorCodeIdx = colMap.indexOfColumn("ErrorStatusCode", null);
          int errorMsgIdx = colMap.indexOfColumn("ErrorMessage", null);
          // Unlike the raw branch, there is no fallback to "Id" here: with no key column the index
          // is -1 and the Id column stays null.
          int idIdx = StringUtil.isEmpty(idColumn)
              ? -1 : colMap.indexOfColumn(idColumn, null);

          while(rows.isAfterLast())
          {
            Vector obj = new Vector(cols.length); // Id, Batch, Operation, Message
            obj.setSize(cols.length);

            if(idIdx > -1)
              obj.set(0, (String)rows.getValueAt(idIdx, Types.VARCHAR));

            obj.set(1, batchName);
            obj.set(2, operation);

            // The Success column is read as a Boolean object and unboxed.
            boolean successful = ((Boolean)rows.getValueAt(successIdx, Types.BOOLEAN)).booleanValue();
            if(!successful)
            {
              String message = (String)rows.getValueAt(errorMsgIdx, Types.VARCHAR);
              String errorCode = (String)rows.getValueAt(errorCodeIdx, Types.VARCHAR);

              if(!StringUtil.isEmpty(message))
              {
                message = StringUtil.isEmpty(errorCode)
                    ? "FAILED" : errorCode + ":" + message;

                obj.set(3, message);
              }
            }

            Attribute record = new Attribute("",
                new ItemAttributes(false, fm, obj, null));
            entries.add(new RssItemWrapper(record, true));
          }
        }
        finally
        {
          try
          {
            rows.close();
          }
          catch (Exception ignore) { }
        }
      }
    }

    return entries;
  }

  /**
   * Looks up the columns of the named table through source and returns the name of the first key
   * column. A null name, no key column or any exception gives "".
   */
  public static String findColumnValue(TableSource name,
      ConnectionView source)
  {
    String col = "";
    try
    {
      if (name != null)
      {
        ColumnDescriptor[] idxInfo =  source.findColumns(
            name.getSchema(), name.getTable(), name.getName());

        for(ColumnDescriptor info : idxInfo)
        {
          if(info.isKey())
            return info.getColumnName();
        }
      }
    }
    catch (Exception e) { /* intentionally empty */ }

    return col;
  }
}
