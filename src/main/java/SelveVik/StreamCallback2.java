package SelveVik;

/**
 * Callback interface for packets and status changes.
 */
public interface StreamCallback2
{
  /**
   * Called with a packet.
   *
   * @param packetType the type identifier of the packet
   * @param packetData the packet data as a string
   * @param packetContent the raw byte content of the packet
   */
  void onPacket(int packetType, String packetData, byte[] packetContent);

  /**
   * Called with a status code.
   *
   * @param statusCode status code
   */
  void onStatus(int statusCode);
}
