package SelveVik;

/**
 * Receives the events of a STUN/TURN client: relayed data, a removed allocation, permission or
 * channel, log lines, unknown attributes and the third-party authorization request (RFC 7635).
 */
public interface ResultHandler
{
  /** Data from a peer, relayed by the TURN server; channelId is "" for a Data indication. */
  public void onDataReceived(String host, int port, String channelId, byte[] data);

  /** type 0: the allocation, 1: a permission, 2: a channel binding was removed or expired. */
  public void onAllocationRemoved(int type, String channel, String host, int port);

  public void onLog(int level, String message, String location);

  /** An attribute the client does not know; set handled[0] when the listener took it. */
  public void onUnknownAttribute(int type, byte[] value, boolean decoded, boolean[] handled);

  /**
   * The server asks for third-party authorization; the listener fills in username, realm, nonce
   * and lifetime (one element each). permission is the server name the server announced.
   */
  public void onThirdPartyAuth(String[] username, String[] realm, String[] nonce, long[] lifetime, byte[] permission);
}
