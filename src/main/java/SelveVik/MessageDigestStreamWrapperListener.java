/*
 * Callback interface that receives tagged text values and tagged long values.
 */
package SelveVik;

public interface MessageDigestStreamWrapperListener
{
   public void onText(int tag, String value);
   public void onNumber(long value, int tag);
}
