/*
 * Reads bits least-significant-first from byte arrays that callers hand in through appendBytes.
 * Bits are pulled into an int accumulator, bitBuffer, which holds bitCount valid bits; it is
 * refilled two bytes at a time, or one byte when only one remains. peekBits exposes the low bits
 * without consuming them, skipBits drops them, and the read methods combine the two. appendBytes
 * keeps any unread bytes by copying them ahead of the new data, and readBytes drains whole bytes
 * from the accumulator before copying from the array.
 */
package SelveVik;

public class BitInputBuffer
{
   private byte[] buffer;
   private int readPos = 0;
   private int limit = 0;
   private int bitBuffer = 0;
   private int bitCount = 0;
   
   /**
    * Returns -1 when the input cannot supply enough bits, and refills at most once per call.
    * Example: with 3 bits held and bytes 0x34, 0x12 next, 0x1234 is shifted left by 3 and 19 bits
    * are held.
    */
   public int peekBits(int bitCount) {
      
      if (bitCount > this.bitCount) {
         
         if (readPos == limit) return -1;
         // only one byte is left in the input
         if (readPos == (limit -1)) {
            // Even the last byte would not give enough bits, so it is left unread.
            if ((this.bitCount +8) < bitCount) return -1;
            else {
               bitBuffer |= (buffer[readPos++] & 0xFF) << this.bitCount;
     this.bitCount += 8;
            }
         }
         else {
            // Operands are evaluated left to right, so the first byte read becomes the low half of
            // a little-endian 16-bit value.
            bitBuffer |= (buffer[readPos++] & 0xFF | ((buffer[readPos++] & 0xFF) << 8)) << this.bitCount;
     this.bitCount += 16;
         }
      }
   
      // The mask keeps only the requested low bits; higher bits stay buffered for later calls.
      return bitBuffer & ((1 << bitCount) - 1);
   }
   
   /**
    * Nothing is reloaded here, so callers must first have peeked at least bitCount bits.
    */
   public void skipBits(int bitCount) {
      bitBuffer >>= bitCount;
      this.bitCount -= bitCount;
   }
   
   public int readBits(int bitCount) throws ErrorCodeException{
      // Bits are consumed only when the peek succeeds.
      int bits = peekBits(bitCount);
      if (bits != -1) skipBits(bitCount);
      return bits;
   }
   
   public int readBitsQuiet(int bitCount){
      int bits = peekBits(bitCount);
      if (bits != -1) skipBits(bitCount);
      return bits;
   }
   
   public int getBitCount() {
      return bitCount;
   }
   
   public int getAvailableBytes() {
      // Counts the unread array bytes plus the whole bytes still held in the accumulator.
      return limit - readPos + (bitCount >> 3);
   }
   
   public void alignToByte() {
      bitBuffer >>= (bitCount & 7);
      // Clearing the low three bits rounds the count down, so 13 becomes 8.
      bitCount &= 0xfff8;
   }
   
   /**
    * Only the array is checked; bits may still be held in the accumulator.
    */
   public boolean isEmpty() {
      return (readPos == limit);
   }
   
   public int readBytes(byte[] buf, int pos, int count)
   {
      int bytesRead = 0;
      
      // Bytes held in the accumulator come first, which keeps the input order; each pass takes the
      // low byte.
      while (bitCount > 0 && count > 0) {
         buf[pos++] = (byte) bitBuffer;
         bitBuffer >>= 8;
         bitCount   -= 8;
         count--;
         bytesRead++;
      }
      if (count == 0) return bytesRead;
   
      int bytesAvail = limit - readPos;
      // Clamping to the bytes left in the array keeps arraycopy in range.
      if (count > bytesAvail) count = bytesAvail;
   
      System.arraycopy(buffer, readPos, buf, pos, count);
      readPos += count;
         
      if (((readPos - limit) & 1) != 0) {
         bitBuffer = buffer[readPos++] & 0xFF;
         bitCount  = 8;
      }
   
      return bytesRead + count;
   }
   
   public void appendBytes(byte buf[], int start, int len) throws ErrorCodeException
   {
      // Unread bytes of the old array go in front of the new data so none are lost; bits already
      // in the accumulator stay there.
      if (readPos < limit) {
         byte[] tmpBuf = new byte[len + limit - readPos];
         System.arraycopy(buffer, readPos, tmpBuf, 0, limit - readPos);
         System.arraycopy(buf, start, tmpBuf, limit - readPos, len);
         buf   = tmpBuf;
         start = 0;
         len   = buf.length;
      }
   
      // The last test catches an int overflow of start+len.
      if (start < 0 || start + len > buf.length || start > start+len)
      {
         throw new ErrorCodeException(199,
                                 "Argument out of range");
      }
   
      // an odd leading byte goes straight into the bit buffer so the rest is read in 16-bit pairs
      if ((len & 1) != 0) {
         bitBuffer |= (buf[start++] & 0xFF) << bitCount;
         bitCount  += 8;
      }
   
      buffer   = buf;
      readPos  = start;
      limit    = start + len;
   }
}
