/*
 * On checkDeadline, encodes the held ColumnSet as MySQL result-set packets using the wrapped
 * object's sequence id, charset and limit, and writes them to its output. Encoding failures are
 * rethrown as RuntimeException with the message text from CodedException. remainingMillis always
 * returns -1.
 */
package SelveVik;

final class BlockCipherTask
  extends AbstractFilterWrapper
{
  private ColumnSet key;
  
  public BlockCipherTask(SystemVariables paramSystemVariables, ColumnSet paramColumnSet)
  {
    super(paramSystemVariables);
    key = paramColumnSet;
  }
  
  @Override
  public void checkDeadline()
    throws RuntimeException
  {
    byte[] arrayOfByte = new byte[0];
    try
    {
      arrayOfByte = MySqlPacketCodec.buildResultSetPackets(inner.getSequenceId(), key, false, inner.getCharset(), inner.getLimit());
    }
    catch (Exception localException)
    {
      throw new RuntimeException(CodedException.messageOf(localException), localException);
    }
    inner.getOutput().write(arrayOfByte, 0, arrayOfByte.length);
  }
  
  @Override
  public long remainingMillis()
  {
    return -1L;
  }
}
