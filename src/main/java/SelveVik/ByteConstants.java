/*
 * Holds one shared zero-length byte array for callers that need an empty buffer.
 */
package SelveVik;

class ByteConstants
{
  public static final byte [] 
    EMPTY_BYTES = new byte[0];
}
