package SelveVik;

/**
 * Implementations step through the values of one column scope, row by row, can be reset, and
 * give a value by name.
 */
abstract interface Channel
{
  public abstract void reset(boolean full)
    throws Exception;
  
  public abstract boolean hasNext()
    throws Exception;
  
  public abstract String getValue(String name)
    throws Exception;
  
  public abstract boolean belongsTo(ColumnScope scope);
}
