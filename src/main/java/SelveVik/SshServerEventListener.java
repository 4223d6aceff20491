package SelveVik;

/**
 * Events of an SSH server (SshServerConfig) to its owner, one connection id first in each. The
 * array arguments are out-parameters that the owner may fill (accept, answers, key store).
 */
public interface SshServerEventListener
{
  /** A client asks to connect: accept[0] admits it. */
  void writeFlags(String connectionId, int port, boolean[] accept);

  /** A channel reached end of file. */
  void writeOwner(String connectionId, String channelId);

  /** A user authentication request. */
  void writeConstraint(String connectionId, String user, String service, String authMethod, String authParam,
      boolean[] accept, boolean[] partialSuccess, String[] availableMethods, String keyAlgorithm);

  /** A channel open request: accept[0] allows it. */
  void writeColumn(String connectionId, String channelId, String channelType, byte[] data, boolean[] accept);

  /** Data arrived on a channel. */
  void writeBlob(String connectionId, String channelId, byte[] data);

  /** A channel request (pty-req, shell, exec, subsystem...): accept[0] allows it. */
  void writeIndex(String connectionId, String channelId, String requestType, byte[] data, boolean[] accept);

  /** The reply to a channel request this side made. */
  void writeKey(String connectionId, String channelId, String requestType, byte[] data);

  /** A service request: accept[0] allows it. */
  void writeOptions(String connectionId, String service, boolean[] accept);

  /** A channel can take data again. */
  void writeReference(String connectionId, String channelId);

  /** An SSH_MSG_DEBUG text. */
  void writeComment(String connectionId, String message);

  /** A client cancelled a remote port forwarding. */
  void writeCount(String connectionId, String address, int port);

  /** A channel was closed. */
  void writePair(String connectionId, String channelId);

  /** A channel was opened. */
  void writeEntry(String connectionId, String channelId);

  /** The host key is asked for: the owner names the key store, its type, password and alias. */
  void writeTable(String connectionId, int keyType, String keyAlgorithm, int[] storeType, String[] store,
      String[] storePassword, String[] subject);

  /** A connection closed, with the reason. */
  void writeNamed(String connectionId, int code, String description);

  /** A client asks for a remote port forwarding: the owner may assign the port and allow it. */
  void writeSequence(String connectionId, int port, String address, int[] assignedPort, boolean[] accept);

  /** A log line. */
  void writeRow(String connectionId, int level, String message, String logType);
}
