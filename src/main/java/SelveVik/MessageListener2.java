package SelveVik;

public interface MessageListener2
{
  /**
   * Delivers a data chunk with its source and length.
   */
  public void onData(byte[] data, String source, int length);

  public void onMessage(int message, String source);
}
