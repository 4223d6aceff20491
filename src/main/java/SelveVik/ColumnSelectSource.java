/*
 * A select query node that carries one table source and one column reference alongside the state
 * held by SelectQuery, and clone and copyFrom together deep-copy both extra fields.
 */
package SelveVik;

public class ColumnSelectSource extends SelectQuery
{

  private TableSource table;
  private NamedValueRef column;

  public ColumnSelectSource(SqlNodeVisitor visitor)
  {
    super(visitor);
  }

  public ColumnSelectSource(TableSource table, NamedValueRef column, CloneableList<NamedTypeBase> expressions, AbstractUpdateCommand startCondition, AbstractUpdateCommand whereCondition,
      CloneableList<ResultColumn> selectItems, CloneableList<AbstractNode> orderItems, boolean distinct, CloneableList<TableSource> tables, CloneableList<NamedValueRef> columns, boolean execute,
      AbstractNode limit, AbstractNode offset, boolean readonly, SqlNodeVisitor visitor)
  {
    super(expressions, startCondition, whereCondition, selectItems, orderItems, distinct, tables, columns, execute, limit, offset, readonly, visitor);
    this.table = table;
    this.column = column;
  }

  public NamedValueRef getColumn()
  {
    return column;
  }

  public TableSource getTable()
  {
    return table;
  }

  @Override
  public Object clone()
  {
    // The clone starts with no visitor and gets all its state from copyFrom, so any new field must
    // be copied there to survive cloning.
    ColumnSelectSource clone = new ColumnSelectSource(null);
    clone.copyFrom(this);
    return clone;
  }

  @Override
  protected void copyFrom(ResultNode from)
  {
    super.copyFrom(from);
    // The cast throws ClassCastException unless from is a ColumnSelectSource.
    ColumnSelectSource typedFrom = (ColumnSelectSource) from;
    table = typedFrom.table == null ? null : (TableSource) typedFrom.table.clone();
    column = typedFrom.column == null ? null : (NamedValueRef) typedFrom.column.clone();
  }
}
