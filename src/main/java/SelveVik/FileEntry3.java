/*
 * Holds one file's data within a package. Each field starts as an empty string, an empty array or
 * zero, never null.
 */
package SelveVik;

/**
 * An entry of a file package
 */
class FileEntry3 {

    public String filePath = "";
    public RecordList metaData = new RecordList();
    public byte[] fileBody = CryptoConfigBase.EMPTY_BYTES;

    public long fileLength = 0;
    public String fileNotations = "";
    public int flags = 0;
    public byte[] fileHash = CryptoConfigBase.EMPTY_BYTES;
    public long lastUpdatedDate = 0;
    public byte[] signature = CryptoConfigBase.EMPTY_BYTES;
}
