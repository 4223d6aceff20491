/*
 * Holds an unsigned 64-bit integer as a non-negative BigInteger. Every arithmetic method returns a
 * new instance masked to the low 64 bits, so results wrap modulo 2^64; for example, zero minus one
 * gives MASK_64.
 */
package SelveVik;

import java.math.BigInteger;

public class Uint64 {
   public static final BigInteger MASK_64 = new BigInteger("FFFFFFFFFFFFFFFF", 16);
   private BigInteger value;

   public Uint64() {
      this.value = BigInteger.ZERO;
   }

   public Uint64(long number) {
      this(StringUtil.longToBytes(number, 8), 0);
   }

   public Uint64(byte[] b, int off) {
      this(b, off, 8);
   }

   /**
    * If the array holds offset + len bytes, that slice is read as an unsigned big-endian number.
    * Otherwise the whole array is used, ignoring offset and len. Either way the result is not
    * masked, so more than 8 bytes can give a value above 64 bits.
    */
   public Uint64(byte[] b, int offset, int len) {
      byte[] temp = b;
      if(b.length >= offset + len) {
         temp = new byte[len];
         System.arraycopy(b, offset, temp, 0, len);
      }

      this.value = new BigInteger(1, temp);
   }

   public void setBytes(byte[] b, int off) {
      this.setBytes(b, off, 8);
   }

   /**
    * Follows the same slicing rule as the three-argument constructor.
    */
   public void setBytes(byte[] b, int offset, int len) {
      byte[] temp = b;
      if(b.length >= offset + len) {
         temp = new byte[len];
         System.arraycopy(b, offset, temp, 0, len);
      }

      this.value = new BigInteger(1, temp);
   }

   /**
    * toByteArray gives the minimal two's-complement form. Short values are left-padded with zeros,
    * and a 9-byte form keeps its last 8 bytes; for example, 2^63 comes as 00 80 00 ... and becomes
    * 80 00 ....
    */
   public byte[] toBytes() {
      byte[] temp = this.value.toByteArray();
      if(temp.length < 8) {
         byte[] padded = new byte[8];
         System.arraycopy(temp, 0, padded, 8 - temp.length, temp.length);
         return padded;
      } else if(temp.length > 8) {
         byte[] trimmed = new byte[8];
         System.arraycopy(temp, temp.length - 8, trimmed, 0, 8);
         return trimmed;
      }

      return temp;
   }

   public long toLong() {
      return StringUtil.bytesToLong(this.toBytes(), 0, 8);
   }

   public void clear() {
      this.value = BigInteger.ZERO;
   }

   public Uint64 add(Uint64 auint64) {
      Uint64 uint64 = new Uint64();
      uint64.value = this.value.add(auint64.value);
      uint64.trim();
      return uint64;
   }

   /**
    * The bytes from StringUtil.intToBytes are read as an unsigned magnitude, so a set sign bit
    * counts as value rather than making the operand negative.
    */
   public Uint64 add(int i) {
      Uint64 uint64 = new Uint64();
      BigInteger bigint = new BigInteger(1, StringUtil.intToBytes(i));
      uint64.value = this.value.add(bigint);
      uint64.trim();
      return uint64;
   }

   /**
    * A negative difference wraps: and-ing with MASK_64 keeps its low 64 two's-complement bits.
    */
   public Uint64 subtract(Uint64 auint64) {
      Uint64 uint64 = new Uint64();
      uint64.value = this.value.subtract(auint64.value);
      uint64.trim();
      return uint64;
   }

   public Uint64 subtract(int i) {
      Uint64 uint64 = new Uint64();
      BigInteger bigint = new BigInteger(1, StringUtil.intToBytes(i));
      uint64.value = this.value.subtract(bigint);
      uint64.trim();
      return uint64;
   }

   public Uint64 multiply(Uint64 auint64) {
      Uint64 uint64 = new Uint64();
      uint64.value = this.value.multiply(auint64.value);
      uint64.trim();
      return uint64;
   }

   public Uint64 multiply(int i) {
      Uint64 uint64 = new Uint64();
      BigInteger bigint = new BigInteger(1, StringUtil.intToBytes(i));
      uint64.value = this.value.multiply(bigint);
      uint64.trim();
      return uint64;
   }

   public static Uint64 product(int i, int j) {
      Uint64 uint64 = new Uint64();
      uint64.value = (new BigInteger(1, StringUtil.intToBytes(i))).multiply(new BigInteger(1, StringUtil.intToBytes(j)));
      uint64.trim();
      return uint64;
   }

   /**
    * BigInteger.mod throws ArithmeticException for a zero modulus.
    */
   public Uint64 mod(Uint64 auint64) {
      Uint64 uint64 = new Uint64();
      uint64.value = this.value.mod(auint64.value);
      uint64.trim();
      return uint64;
   }

   /**
    * The value is never negative, so this is a logical shift; a negative count shifts left, and
    * the result is then masked.
    */
   public Uint64 shiftRight(int i) {
      Uint64 uint64 = new Uint64();
      uint64.value = this.value.shiftRight(i);
      uint64.trim();
      return uint64;
   }

   public Uint64 and(Uint64 auint64) {
      Uint64 uint64 = new Uint64();
      uint64.value = this.value.and(auint64.value);
      uint64.trim();
      return uint64;
   }

   public Uint64 xor(Uint64 auint64) {
      Uint64 uint64 = new Uint64();
      uint64.value = this.value.xor(auint64.value);
      uint64.trim();
      return uint64;
   }

   private void trim() {
      this.value = this.value.and(MASK_64);
   }

   /**
    * Compares as unsigned numbers, since neither value is ever negative.
    */
   public int compareTo(Uint64 auint64) {
      return this.value.compareTo(auint64.value);
   }

   @Override
   public String toString() {
      // Formats the raw BigInteger bytes rather than toBytes, so the length varies; for example, a
      // leading 00 sign byte appears when the top bit is set.
      return StringUtil.toHex(this.value.toByteArray());
   }
}
