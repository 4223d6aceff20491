/*
 * Callback for byte output, byte appends and line-numbered option codes.
 */
package SelveVik;

public interface StreamTransformerListener {
  public void onOutput(byte[] data);

  public void append(byte[] data);

  public void put(int lineNumber, String optionCode);
}
