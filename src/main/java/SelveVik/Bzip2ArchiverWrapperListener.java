/*
 * Callback interface for a reader that reports column counts, names, per-column null flags, row
 * values and raw blobs.
 */
package SelveVik;

public interface Bzip2ArchiverWrapperListener
{
   void setNulls(int columnIndex, boolean[] nulls);

   void setColumnCount(int count);

   void setRow(String label, int start, int offset,
      String value, boolean[] nulls);

   void setNames(String[] names, boolean[] nulls);

   void setBlob(byte[] rawBytes, String signature, long length, int tag);
}
