package SelveVik;

/**
 * A data source session that opens tables, gives its charset and reports a timestamp.
 */
public abstract interface SessionHandle
  extends NamedObject
{
  public abstract LockMode getInfo();
  
  public abstract DbfTableCursor openTable(java.lang.String name, boolean readOnly)
    throws Exception;
  
  public abstract long getTimestamp();

  public abstract String getPath();
  
  public abstract CharsetSpec getCharset()
    throws Exception;
}
