package SelveVik;

public interface QuicConnectionListener
{
  /**
   * Delivers a data chunk with its source and length.
   */
  public void onData(byte[] data, String source, int length);

  public void onMessage(int message, String source);
}
