package SelveVik;

/**
 * Receives the events of an SSH shell session from SshClientWrapper: log lines by severity, the
 * authentication prompts, methods, banner and server key, and the data the session produced.
 */
interface SshSessionListener
{
  void logMessage(int code, String message);

  void logWarning(int code, String message);

  void logError(int code, String message);

  void logMessage(int code, String message, String detail);

  void logText(String text);

  void writeLines(String[] lines);

  void writeEntry(String name, String instruction, String language, String[] prompts, boolean echo);

  void writeRecordBlock(byte[] key, String keyType, String fingerprint, String hex, String base64, String comment,
      boolean[] accepted);

  void writeBlock(byte[] data);

  void writeBuffer(byte[] data);
}
