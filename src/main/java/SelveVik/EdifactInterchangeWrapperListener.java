/*
 * Declares a callback contract of eleven report methods plus flush. Every method returns void, so
 * an implementer only receives values and hands nothing back to the caller. The methods differ
 * only in how many strings and integers they take and in what order.
 */
package SelveVik;

public abstract interface EdifactInterchangeWrapperListener
{
  public abstract void reportError(String paramString1, String paramString2, int paramInt, String paramString3);
  
  public abstract void reportWarning(String paramString1, String paramString2, String paramString3);
  
  public abstract void flush();
  
  public abstract void reportInfo(String paramString1, String paramString2, int paramInt, String paramString3);
  
  public abstract void reportCode(int paramInt, String paramString);
  
  public abstract void reportDetail(String paramString1, String paramString2);
  
  public abstract void reportMessage(String paramString1, String paramString2, String paramString3, String paramString4);
  
  public abstract void reportNote(String paramString1, String paramString2, String paramString3);
  
  public abstract void reportTrace(String paramString1, String paramString2, String paramString3);
  
  public abstract void reportTitle(String paramString);
  
  public abstract void reportSummary(String paramString1, String paramString2, String paramString3, String paramString4);
  
  /**
   * This is the widest callback: three integers interleaved with five strings. Implementers must
   * keep exactly this parameter order.
   */
  public abstract void reportFull(int paramInt1, String paramString1, int paramInt2, String paramString2, String paramString3, String paramString4, String paramString5, int paramInt3);
}
