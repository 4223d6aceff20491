package SelveVik;

/**
 * Pairs a cached key and value with the session that owns it.
 */
class FileTransferLinodeClient extends LinodeStorageClient {

    /**
    	The session that owns this entry.
     */
    private FileTransferSession owner;

    /**
       	Constructs a new entry instance with a specified key and
       	value.

        @param key The key for the entry.
        @param value The data value for the entry.
        @param owner The session that owns this entry.
     */
    public FileTransferLinodeClient (Object key, Object value, FileTransferSession owner) {
        super (key, value);
        this.owner = owner;
    }

}
