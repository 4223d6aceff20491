/*
 * Declares the calls that write an archive's parts: an entry count, file data with size and CRC,
 * attributes, entries and names.
 */
package SelveVik;

/**
 * 归档条目写入器接口。
 */
public interface ArchiveEntryWriter {

    void writeCount(int count);

    void writeData(byte[] data, String archName, long fileSize, int crc);

    void writeAttributes(int k, boolean[] b);

    void writeEntry(String infoFile, int len1, int len2, String name, boolean[] b);

    void writeNames(String[] emptyNames, boolean[] l);
}
