/*
 * Metadata result with the given columns and no rows: run does nothing and buildResult passes null
 * rows.
 */
package SelveVik;

final class EmptyViewsResult extends AbstractFilterJob
{
  public EmptyViewsResult(ColumnDescriptor[] columnMetadata)
  {
    super(null, columnMetadata);
  }

  @Override
  public void run()
  {
  }

  @Override
  public ResultRowCursor buildResult()
    throws Exception
  {
    return new ListResultSet(this.columns, null, this.converter);
  }
}
