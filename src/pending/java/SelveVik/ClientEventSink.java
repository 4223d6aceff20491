package SelveVik;

/**
 * Receives the results of the SFTP requests an SftpChannel runs for its owner. name is the
 * request's name (from getName); code and message describe the outcome, 0 and "" on success.
 */
interface ClientEventSink
{
  String getName();

  // Whether a local stream given for a transfer is closed when the transfer ends.
  boolean isOpen();

  void log(int code, String message);

  void fireError(String name, int code, String message, String localFile, String remoteFile);

  void fireTransferStart(String name, int direction, String localFile, String remoteFile, String remotePath, String[] localFileOut);

  void fireTransferProgress(String name, int direction, String localFile, String remoteFile, String remotePath,
      long bytesTransferred, int percentDone, byte[] data, boolean[] cancel);

  void fireTransferEnd(String name, int direction, String localFile, String remoteFile, String remotePath);

  void fireDirList(String name, DirectoryEntry entry);

  void fireDirListComplete(String name, int code, String message, String remotePath);

  void fireCreateFileComplete(String name, int code, String message, String remoteFile, String remotePath);

  void fireDeleteComplete(String name, int code, String message, String remoteFile, String remotePath);

  void fireRenameComplete(String name, int code, String message, String remoteFile, String remotePath, String newName);

  void fireSetAttributesComplete(String name, int code, String message, String remoteFile, String remotePath);

  void fireMakeDirectoryComplete(String name, int code, String message, String remotePath);

  void fireRemoveDirectoryComplete(String name, int code, String message, String remoteFile, String remotePath);

  void fireDownloadComplete(String name, int code, String message, String localFile, String remoteFile, String remotePath);

  void fireUploadComplete(String name, int code, String message, String localFile, String remoteFile, String remotePath);

  void fireAppendComplete(String name, int code, String message, String localFile, String remoteFile, String remotePath);
}
