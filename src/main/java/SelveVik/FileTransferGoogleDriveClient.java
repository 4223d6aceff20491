package SelveVik;

/**
 * A connection between two peers that keeps a reference to its owning session.
 */
class FileTransferGoogleDriveClient extends DriveFileConnection {

    private FileTransferSession owner;

    private StringList sendQueue = new StringList();
    private StringList receiveQueue = new StringList();

    public boolean closed;

    public FileTransferGoogleDriveClient(Object peer1, Object peer2, FileTransferSession owner) {
        super(peer1, peer2);
        this.owner = owner;
        this.closed = false;
    }
}
