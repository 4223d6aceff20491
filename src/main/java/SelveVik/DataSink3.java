package SelveVik;

/**
 * Sink for byte data and numbered option entries.
 */
public interface DataSink3 {
  public void write5(byte[] data);

  public void append(byte[] data);

  public void put(int lineNumber, String optionCode);
}
