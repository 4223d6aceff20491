package SelveVik;

public interface ByteSink3 {
   void write(byte[] data, int offset, int length);
}
