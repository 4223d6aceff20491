package SelveVik;

/**
 * Interface to receive and process an external entry.
 */
public interface TlsEventListener
{
    /**
     * Stores an external entry.
     * @param data byte[]
     * @param name String
     * @param objectType String
     * @param docType String
     * @param args boolean[]
     */
    void storeEntry (byte[] data, String name, String objectType,
                     String docType, boolean[] args);

    /**
     * Notifies a name.
     * @param name String
     */
    void notifyMessage (String name);
}
