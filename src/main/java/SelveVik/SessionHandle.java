package SelveVik;

/**
 * A session that sends messages, receives replies and reports a timestamp.
 */
public abstract interface SessionHandle
  extends NamedObject
{
  public abstract LockMode getInfo();
  
  public abstract DbfTableCursor send(java.lang.String message, boolean stream)
    throws Exception;
  
  public abstract long getTimestamp();

  public abstract String getPath();
  
  public abstract CharsetSpec receive()
    throws Exception;
}
