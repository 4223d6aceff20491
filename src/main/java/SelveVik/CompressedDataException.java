/*
 * Stream exception with a fixed message for corrupt compressed data.
 */
package SelveVik;

public class CompressedDataException extends StreamClosedException
  {
    public CompressedDataException()
      {
        super("Compressed data is corrupt");
      }
  }
