/*
 * Base for metadata query providers that describe one root table and build SQL statement trees
 * against it. A subclass calls init with the table and an expected option count, which stores the
 * table, makes the column definition list and builds the lookup and filter statements that
 * getJoinResult and getFilterResult wrap with empty parameter lists. The build helpers produce
 * select, where-only and insert trees whose conditions are equality tests joined by AND. The
 * option readers pull typed values from a result row with defaults, and collectFilter picks the
 * connection properties named by a statement's conditions.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;
import java.sql.Types;

abstract class AbstractQueryProvider 
{
  protected final String version;
  protected final String edition;

  protected TableSource rootTable;
  protected CloneableList<DdlColumnDefinition> columnList;
  protected DeleteStatement filterQuery;
  protected CreateTableStatement joinQuery;
  protected long cacheMaxAge;

  /**
   * Version and edition are read once from the driver properties when the provider is built.
   */
  protected AbstractQueryProvider() 
  {
    version = DriverInfo2.getProperty("Version");
    edition = DriverInfo2.getProperty("Edition");
  }

  public void setCacheAge(long age) 
  {
    cacheMaxAge = age;
  }

  public TableSource getRootTable() 
  {
    return rootTable;
  }

  /**
   * Requires init to have run, since joinQuery is null before that. Each call wraps the same
   * stored statement in a new SqlStatement with no parameters.
   */
  public PreparedQuery getJoinResult() 
  {
    SqlStatement jobj = new SqlStatement(joinQuery);
    return new PreparedQuery(jobj, new SqlParameterList());
  }

  public PreparedQuery getFilterResult() 
  {
    SqlStatement jobj = new SqlStatement(filterQuery);
    return new PreparedQuery(jobj, new SqlParameterList());
  }

  /**
   * Column and value arrays are matched by index, so where_expr_list must be at least as long as
   * where_column_list. A String value becomes a string literal, an AbstractNode is used as the
   * right-hand side as is, and any other value, null included, adds no condition. For example
   * columns {"name","type"} with values {"t1", 5} yield only name = 't1'. Order columns are all
   * ascending.
   */
  protected SelectQuery buildSelect(String[] select_expr_list,String[] where_column_list,Object[] where_expr_list,String[] order_column_list) 
  {
    SelectQuery sq = new SelectQuery(null);
    sq.setRoot(rootTable);

    CloneableList columns = new CloneableList(select_expr_list.length);
    for (int i = 0; i < select_expr_list.length; i++)
    {
      columns.add(new NamedColumn(select_expr_list[i]));
    }

    sq.attachEntries(columns);

    if ((where_column_list != null) && (where_column_list.length > 0)) 
    {
      List list = new ArrayList();
      for (int i = 0; i < where_column_list.length; i++)
      {
        Object column_value = where_expr_list[i];
        if ((column_value instanceof String)) 
        {
          ComparisonCondition condition = new ComparisonCondition(new NamedColumn(where_column_list[i]), CompareOp.EQUAL,new NamedValueRef(ValueType.STRING, (String)column_value));
          list.add(condition);
        } 
        else if ((column_value instanceof AbstractNode)) 
        {
          ComparisonCondition condition = new ComparisonCondition(new NamedColumn(where_column_list[i]), CompareOp.EQUAL,(AbstractNode)column_value);
          list.add(condition);
        }
      }

      // All collected equality tests are chained with AND and attached to the query as its
      // condition.
      AbstractUpdateCommand where_clause = SqlTypes.combineChain(list,LogicalOp.And);
      sq.attachFallback(where_clause);
    }

    if ((order_column_list != null) && (order_column_list.length > 0)) 
    {
      CloneableList rows = new CloneableList();
      for (int i = 0; i < order_column_list.length; i++)
      {
        ResultColumn rc = new ResultColumn(new NamedColumn(order_column_list[i]), SortOrder.Asc, false, false);
        rows.add(rc);
      }
      sq.setRows(rows);
    }

    return sq;
  }

  /**
   * Builds conditions the same way as buildSelect, on a statement holding only the root table;
   * with no expressions the statement gets no condition.
   */
  protected DeleteStatement buildWhere(String[] expr_list,Object[] value_list) 
  {
    DeleteStatement dq = new DeleteStatement(null);
    dq.setRoot(rootTable);

    if ((expr_list != null) && (expr_list.length > 0)) 
    {
      List list = new ArrayList();
      for (int i = 0; i < expr_list.length; i++)
      {
        Object column_value = value_list[i];

        if ((column_value instanceof String)) 
        {
          ComparisonCondition condition = new ComparisonCondition(new NamedColumn(expr_list[i]), CompareOp.EQUAL,new NamedValueRef(ValueType.STRING, (String)column_value));
          list.add(condition);
        } 
        else if ((column_value instanceof AbstractNode)) 
        {
          ComparisonCondition condition = new ComparisonCondition(new NamedColumn(expr_list[i]), CompareOp.EQUAL,(AbstractNode)column_value);
          list.add(condition);
        }
      }

      AbstractUpdateCommand where_clause = SqlTypes.combineChain(list,LogicalOp.And);
      dq.attachFallback(where_clause);
    }

    return dq;
  }

  /**
   * Pairs names and values by index: null becomes a SQL null value, a String a string literal, and
   * a NamedValueRef is used directly. A value of any other type adds no column, so that column is
   * left out of the insert.
   */
  protected InsertStatement buildInsert(String[] column_list,Object[] value_list) 
  {
    InsertStatement iq = new InsertStatement(null);

    iq.setRoot(rootTable);

    CloneableList columns = new CloneableList(column_list.length);

    for (int i = 0; i < column_list.length; i++) 
    {
      Object column_value = value_list[i];

      if (column_value == null) 
      {
        columns.add(new NamedColumn(column_list[i], new NamedValueRef(TypedValue.nullValue())));
      } 
      else if ((column_value instanceof String)) 
      {
        columns.add(new NamedColumn(column_list[i], new NamedValueRef(ValueType.STRING, (String)column_value)));
      } 
      else if ((column_value instanceof NamedValueRef)) 
      {
        columns.add(new NamedColumn(column_list[i], (NamedValueRef)column_value));
      }
    }
    iq.attachEntries(columns);
    return iq;
  }

  /**
   * Only name, type and the length field are filled; the third argument is stored in length as
   * given.
   */
  protected DdlColumnDefinition newColumnDef(String column_name,String column_type,String column_label) 
  {
    DdlColumnDefinition col_def = new DdlColumnDefinition();

    col_def.name = column_name;
    col_def.sqlType = column_type;

    col_def.length = column_label;

    return col_def;
  }

  /**
   * Each reader asks the cursor for the value at row_index as the named JDBC type and falls back
   * to the default on null; a value of another class makes the cast throw ClassCastException.
   */
  protected String getStringOption(ResultRowCursor data_reader, int row_index,String default_value) throws Exception 
  {
    String value = (String)data_reader.getValueAt(row_index, Types.VARCHAR);

    return value == null ? default_value : value;
  }

  protected boolean getBooleanOption(ResultRowCursor data_reader, int row_index,boolean default_value) throws Exception 
  {
    Object value = data_reader.getValueAt(row_index, Types.BOOLEAN);

    return value == null ? default_value : ((Boolean)value).booleanValue();
  }

  protected int getIntOption(ResultRowCursor data_reader, int row_index,int default_value) throws Exception 
  {
    Object value = data_reader.getValueAt(row_index, Types.INTEGER);

    return value == null ? default_value : ((Integer)value).intValue();
  }

  /**
   * A max age of zero or less turns expiry off. Only DateTime values are checked: with cacheMaxAge
   * 500 and a last update at 1000 ms, a current time of 1600 ms gives 1500 < 1600 and a metadata
   * error is thrown. Values of any other type never expire.
   */
  protected void checkExpired(Object last_updated_value) throws CodedException2 
  {
    if (cacheMaxAge <= 0L) 
    {
      return;
    }

    if ((last_updated_value instanceof DateTime)) 
    {
      long now = DateTime.now().getUnixMillis();

      if (((DateTime)last_updated_value).getUnixMillis() + cacheMaxAge < now) 
      {
        ErrorDetails details = new ErrorDetails(ErrorCategory.METADATA, "Cache is expired");
        throw SqlErrorHelper.wrapError(details);
      }
    }
  }

  /**
   * Returns an empty list when there is no statement or it has no condition; otherwise walks the
   * condition with collectMatches.
   */
  protected SqlParameterList collectFilter(ResultNode stmt,SqlParameterList conn_props) 
  {
    if ((stmt == null) || (stmt.getFallback() == null))
    {
      return new SqlParameterList(0);
    }
    SqlParameterList result = new SqlParameterList();
    collectMatches(stmt.getFallback(), conn_props, result);
    return result;
  }

  /**
   * Only AND nodes and comparisons are visited, so terms under any other logical node are not
   * collected. A comparison contributes when its right side is a named value, or a sequence of
   * them, whose label names a connection property.
   */
  protected void collectMatches(AbstractNode expr_node,SqlParameterList conn_props,SqlParameterList result) 
  {
    if ((expr_node instanceof AndCondition)) 
    {
      AndCondition lg_expr = (AndCondition)expr_node;

      collectMatches(lg_expr.getLeft(), conn_props, result);
      collectMatches(lg_expr.getRight(), conn_props, result);
    } 
    else if ((expr_node instanceof ComparisonCondition)) 
    {
      ComparisonCondition lc_expr = (ComparisonCondition)expr_node;

      if ((lc_expr.getRightOperand() instanceof NamedValueRef)) 
      {
        String param_name = ((NamedValueRef)lc_expr.getRightOperand()).getLabel();

        // A leading '@' is dropped and names compare case-insensitively, so label "@Schema"
        // matches property "schema". Only the first matching property is added per label, but the
        // same property can be added again for another label.
        if ((!StringUtil.isEmpty(param_name)) && (param_name.charAt(0) == '@'))
        {
          param_name = param_name.substring(1);
        }

        for (int i = 0; i < conn_props.size(); i++) 
        {
          SqlParameter prop_def = conn_props.get(i);
          if (StringUtil.equalsIgnoreCase(param_name, prop_def.getName())) 
          {
            result.add(conn_props.get(i));
            break;
          }
        }
      } 
      else if ((lc_expr.getRightOperand() instanceof NodeSequence)) 
      {
        AbstractNode[] set_value = ((NodeSequence)lc_expr.getRightOperand()).getItems();
        for (int j = 0; j < set_value.length; j++)
        {
          AbstractNode expr = set_value[j];

          if ((expr instanceof NamedValueRef)) 
          {
            String param_name = ((NamedValueRef)expr).getLabel();

            if ((!StringUtil.isEmpty(param_name)) && (param_name.charAt(0) == '@'))
            {
              param_name = param_name.substring(1);
            }

            for (int i = 0; i < conn_props.size(); i++) 
            {
              SqlParameter prop_def = conn_props.get(i);
              if (StringUtil.equalsIgnoreCase(param_name, prop_def.getName())) 
              {
                result.add(conn_props.get(i));
                break;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Must be called by the subclass before the result getters or buildSelect are used, since it
   * sets rootTable and creates both stored statements.
   */
  protected final void init(TableSource table, int option_count) 
  {
    rootTable = table;
    columnList = new CloneableList(option_count);

    joinQuery = newLookupQuery();
    filterQuery = newFilterQuery();
  }

  /**
   * The lookup statement is given the columnList created in init.
   */
  private CreateTableStatement newLookupQuery() 
  {
    CreateTableStatement so = new CreateTableStatement(null);
    so.setRoot(rootTable);
    so.setColumns(columnList);

    return so;
  }

  private DeleteStatement newFilterQuery() 
  {
    DeleteStatement dq = new DeleteStatement(null);
    dq.setRoot(rootTable);

    return dq;
  }
}
