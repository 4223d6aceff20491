package SelveVik;

/**
 * Receives the events of ColumnMetadataRecorder: messages, detailed messages, named flags, binary
 * entries and plain text.
 */
public interface ColumnMetadataRecorderListener {
    void onMessage(int level, String text);

    void onDetailedMessage(int level, String key, String detail);

    void onFlags(String name, boolean[] flags);

    void storeEntry(byte[] content, String name, String className, String detail, boolean[] flags);

    void notifyMessage(String text);
}
