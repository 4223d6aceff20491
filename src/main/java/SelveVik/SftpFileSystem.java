package SelveVik;

/**
 * The file system an SFTP server serves (SftpSubsystem): each call answers one SFTP request, with
 * the SSH_FX status code in status[0]; traceRequest logs a packet sent or received.
 */
interface SftpFileSystem {

    void fetchAttributes(String path, boolean isHandle, int flags, FileEntry entry, int[] status);

    void applyAttributes(String path, boolean isHandle, FileEntry entry, int[] status);

    void makeDirectory(String path, FileEntry entry, int[] status);

    void removeFile(String path, int[] status);

    void listDirectory(String path, String handle[], int[] status);

    void openFile(String path, int access, int flags, FileEntry entry, String handle[],
                   int[] status);

    void removeDirectory(String path, int[] status);

    int readFileData(String handle, long offset, int length, byte[] buffer,
                     int[] status);

    void writeFileData(String handle, byte[] data, long offset, int[] status);

    void renameFile(String path, String newPath, int flags, int[] status);

    void closeHandle(String handle, int[] status);

    void traceRequest(BinaryPacketBuffer packet, boolean sending);
}
