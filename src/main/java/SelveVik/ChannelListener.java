package SelveVik;

/**
 * Events of a multi-channel SSH client session (SftpSessionBase) to its owner: log lines, channel
 * data, directory entries, transfer progress and the completion of each shell, exec, SCP and SFTP
 * operation, keyed by the operation's transaction id.
 */
interface ChannelListener
{
  void onLog(int level, String message);

  void onStatus(String data, int length, String dataType);

  void onDisconnected(int cause, String message);

  void onError(String id, int code, String message, String localFile, String remoteFile);

  void onData(String id, byte[] data);

  void onExtendedData(String id, byte[] data);

  void onDirectoryEntry(String id, String entry, String name, int kind, long size, String date, String dateText);

  void onNotification(String id, int direction, String localFile, String remoteFile, String remotePath);

  void onPrompt(String id, int direction, String localFile, String remoteFile, String remotePath, String[] localFileOut);

  void onTransfer(String id, int direction, String localFile, String remoteFile, String remotePath,
      long bytesTransferred, int percentDone, byte[] data, boolean[] cancel);

  void onCommandComplete(String id, int code, String message, int exitStatus);

  void onDownloadComplete(String id, int code, String message, String localFile, String remoteFile, String remotePath);

  void onUploadComplete(String id, int code, String message, String localFile, String remoteFile, String remotePath);

  void onScpDownloadComplete(String id, int code, String message, String localFile, String remoteFile);

  void onFileCreated(String id, int code, String message, String remoteFile, String remotePath);

  void onFileDeleted(String id, int code, String message, String remoteFile, String remotePath);

  void onDirectoryCreated(String id, int code, String message, String remotePath);

  void onDirectoryRemoved(String id, int code, String message, String remotePath);

  void onFileRenamed(String id, int code, String message, String remoteFile, String remotePath);

  void onScpUploadComplete(String id, int code, String message, String localFile, String remoteFile, String remotePath);

  void onAttributesUpdated(String id, int code, String message, String remoteFile, String remotePath);
}
