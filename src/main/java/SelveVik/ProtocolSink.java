/*
 * Event listener extending ProxyEventListener with callbacks for named text and integer values,
 * indexed values, data blocks with a flag, closing and errors, each keyed by a string or integer
 * argument.
 */
package SelveVik;

public abstract interface ProtocolSink
  extends ProxyEventListener
{
  public abstract void onNamedText(String paramString1, String paramString2);
  public abstract void onNamedInt(String paramString1, int paramInt, String paramString2);
  public abstract void onIndex(int paramInt);
  public abstract void onIndexedText(int paramInt, String paramString);
  public abstract void onIndexedIntText(int paramInt1, String paramString, int paramInt2);
  public abstract void onBlock(int paramInt1, long paramLong, int paramInt2, byte[] paramArrayOfByte, boolean paramBoolean);
  public abstract void onClose(int paramInt);
  public abstract void onError(int paramInt, String paramString);
}
