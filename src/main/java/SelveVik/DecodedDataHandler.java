/*
 * Sink receiving decoded bytes: length bytes of data from offset.
 */
package SelveVik;

public interface DecodedDataHandler {
   void write(byte[] data, int offset, int length);
}
