package SelveVik;

/**
 * Receives the results of the SFTP requests an SftpChannel runs for its owner (SftpClient,
 * SftpSessionBase): arg0 is the request's name (from getName), arg1 and arg2 the status code and
 * message, 0 and "" on success, then the local and remote names. isOpen tells whether a local stream
 * given for a transfer is closed when the transfer ends.
 */
interface ResultWriter {

    boolean isOpen();

    String getName();

    void log(int arg0, String arg1);

    void fireError(String arg0, int arg1, String arg2, String arg3, String arg4);

    /**
     * The byte and boolean arrays travel with the long and int values of the same call.
     */
    void fireTransferProgress(String arg0, int arg1, String arg2, String arg3, String arg4, long arg5, int arg6, byte[] arg7, boolean[] arg8);

    void fireTransferStart(String arg0, int arg1, String arg2, String arg3, String arg4, String[] arg5);

    void fireDirList(String arg0, DirectoryEntry arg1);

    void fireRenameComplete(String arg0, int arg1, String arg2, String arg3, String arg4, String arg5);

    void fireTransferEnd(String arg0, int arg1, String arg2, String arg3, String arg4);

    void fireDownloadComplete(String arg0, int arg1, String arg2, String arg3, String arg4, String arg5);

    void fireUploadComplete(String arg0, int arg1, String arg2, String arg3, String arg4, String arg5);

    void fireCreateFileComplete(String arg0, int arg1, String arg2, String arg3, String arg4);

    void fireDeleteComplete(String arg0, int arg1, String arg2, String arg3, String arg4);

    void fireMakeDirectoryComplete(String arg0, int arg1, String arg2, String arg3);

    void fireDirListComplete(String arg0, int arg1, String arg2, String arg3);

    void fireSetAttributesComplete(String arg0, int arg1, String arg2, String arg3, String arg4);

    void fireAppendComplete(String arg0, int arg1, String arg2, String arg3, String arg4, String arg5);

    void fireRemoveDirectoryComplete(String arg0, int arg1, String arg2, String arg3, String arg4);
}
