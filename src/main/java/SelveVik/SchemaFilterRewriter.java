/*
 * Pipeline step that runs an InformationSchemaFilter over the statement tree. When the filter
 * reports itself complete, every join argument the walk visits is restricted to the table name and
 * schema name it found. The statement then goes on to the parent processor, or is returned when
 * there is no parent.
 */
package SelveVik;

final class SchemaFilterRewriter
  extends ChainedProcessor
{
  
  public SchemaFilterRewriter(ChainedProcessor parent)
  {
    super(parent);
  }

  @Override
  public SqlStatement process(SqlStatement st)
  {
    InformationSchemaFilter filter = new InformationSchemaFilter();

    try
    {
      st.getTree().accept(filter);
      if (filter.isComplete())
      {
        new TableFilter(filter.getTableName(), filter.getSchemaName(),
            filter.getQueryBlock()).walkStatement(st);
      }
    }
    catch (Exception e)
    {
      if (logger != null)
        logger.log(
            2, name,
            StringUtil.getMessage(e));
    }

    return ( parent != null ? parent.process(st) : st );
  }

  class TableFilter
    extends StatementRewriter
  {
    private final TypedValue tableName, schemaName;
    private final TableSource dbMetaData;

    public TableFilter(final TypedValue tableName, final TypedValue schemaName,
        final TableSource dbMetaData)
    {
      super();
      this.tableName = tableName;
      this.schemaName = schemaName;
      this.dbMetaData = dbMetaData;
    }

    /**
     * Adds TABLE_NAME = tableName AND TABLE_SCHEMA = schemaName to the join condition, after any
     * existing condition, with the columns qualified by the alias of dbMetaData. A nested query on
     * the source also gets unqualified copies of the two tests as its upper bound.
     */
    @Override
    protected Argument rewriteJoin(Argument arg)
        throws Exception
    {
      BoundedRowSet dt = arg.getSource().getNestedQuery();
      
      if ( dt != null )
      {
        dt.setUpperBound(
          new AndCondition(
            new ComparisonCondition(new NamedColumn("TABLE_NAME"), 
              CompareOp.EQUAL, new NamedValueRef(tableName)),
            LogicalOp.And, 
            new ComparisonCondition(new NamedColumn("TABLE_SCHEMA"),
              CompareOp.EQUAL, new NamedValueRef(schemaName)))
        );
      }
      
      TableSource ttd = TableSource.builder(dbMetaData.getAlias()).build();      
      AndCondition ce = new AndCondition(
        new ComparisonCondition(new NamedColumn(ttd, "TABLE_NAME"), 
          CompareOp.EQUAL, new NamedValueRef(tableName)),
        LogicalOp.And, 
        new ComparisonCondition(new NamedColumn(ttd, "TABLE_SCHEMA"),
          CompareOp.EQUAL, new NamedValueRef(schemaName))
      );
      if ( arg.getCondition() != null )
        ce = new AndCondition(arg.getCondition(), LogicalOp.And, ce);
      
      return new Argument(arg.getJoinType(), arg.getSource(), ce);
    }
    
    @Override
    protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand c)
        throws Exception
    {
      return super.rewriteCondition(c);
    }
  }
}
