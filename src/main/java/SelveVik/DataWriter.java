package SelveVik;

/**
 * Interface for writing row data and metadata to a result sink.
 */
public interface DataWriter {
  void writeFlags(int index, boolean[] flags);
  void writeCount(int count);
  void writeColumn(String name, int type, int size, String typeName, boolean[] flags);
  void writeNames(String[] names, boolean[] flags);
  void writeBlock(byte[] data, String name, long length, int index);
}
