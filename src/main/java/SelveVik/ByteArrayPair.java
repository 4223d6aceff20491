/*
 * Holds two byte arrays in public, mutable fields with no checks.
 */
package SelveVik;

class ByteArrayPair {
   public byte[] first;
   public byte[] second;
}
