/*
 * Output window for literal runs, written through write, and back-references, written through
 * copyMatch, with read draining the bytes between readPos and writePos. All positions are absolute
 * offsets into one ByteBuilder, and setLimit caps how far writePos may advance; each write method
 * returns false and leaves writePos unchanged when it cannot apply.
 */
package SelveVik;

public class ByteRingBuffer {
   static int MIN_MATCH_LENGTH = 5;
   static int OVERLAP_MARGIN = 10;
   private long readPos;
   private long startPos;
   private long writePos;
   private long limit;
   ByteBuilder store;

   public ByteRingBuffer() {
      this.readPos = 0L;
      this.store = new ByteBuilder();
      this.startPos = 0L;
      this.writePos = 0L;
   }

   /**
    * The limit is relative to the current writePos: with writePos 100, setLimit(50) lets writes
    * reach offset 150.
    */
   public void setLimit(long size) {
      this.limit = this.writePos + size;
   }

   public int available() {
      return (int)(this.writePos - this.readPos);
   }

   public int read(byte[] dest, int offset, int length) {
      int end = (int)(this.readPos + (long)length);
      if (end > this.writePos) {
         end = (int)this.writePos;
      }

      byte[] chunk = this.store.copyRange((int)this.readPos, end);
      System.arraycopy(chunk, 0, dest, offset, chunk.length);
      this.readPos += (long)chunk.length;
      return chunk.length;
   }

   public boolean write(byte[] src, int offset, int length) {
      int pos = (int)this.writePos;
      if (this.limit - (long)pos < (long)length) {
         return false;
      } else {
         this.writeBytesAt(pos, src, offset, length);
         this.writePos = (long)(pos + length);
         return true;
      }
   }

   private static void copyBytes(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
      for(int i = 0; i < length; ++i) {
         dest[destPos + i] = src[srcPos + i];
      }

   }

   /**
    * Targets at or past the store's end are appended one at a time, so pos must not exceed the
    * current length or bytes would land at the wrong offset.
    */
   private void writeBytesAt(int pos, byte[] src, int offset, int length) {
      for(int i = 0; i < length; ++i) {
         byte value = src[offset + i];
         int target = pos + i;
         if (target >= this.store.length()) {
            this.store.appendByte(value);
         } else {
            this.store.getBuffer()[target] = value;
         }
      }

   }

   // Copies a back-reference of the given length starting distance bytes before the write position.
   public boolean copyMatch(int distance, int length) {
      int pos = (int)this.writePos;
      long remaining = this.limit - (long)pos;

      assert pos >= this.startPos;

      // The reference must start at or after startPos: with pos 10 and startPos 0, distance 10 is
      // accepted but 11 is refused.
      if (pos - this.startPos <= (long)(distance - 1)) {
         return false;
      } else {
         byte[] buffer;
         // The fast path always writes 16 bytes in two 8-byte copies through a temporary array but
         // advances writePos only by length; remaining of at least 16 keeps the extra bytes within
         // the limit, past writePos. A distance of at least 8 means each 8-byte source is already
         // written when it is read.
         if (length <= 16 && distance >= 8 && remaining >= 16L) {
            buffer = new byte[8];
            copy8(this.store.getBuffer(), pos - distance, buffer, 0);
            this.writeBytesAt(pos, buffer, 0, buffer.length);
            copy8(this.store.getBuffer(), pos - distance + 8, buffer, 0);
            this.writeBytesAt(pos + 8, buffer, 0, buffer.length);
         } else {
            buffer = this.store.getBuffer();
            // The store is padded with zeros up to pos + length so the direct array copies stay in
            // bounds; the buffer is fetched again because the append may have replaced the array.
            int missing = pos + length - this.store.length();
            if (missing > 0) {
               this.store.append(new byte[missing]);
               buffer = this.store.getBuffer();
            }

            // Both branches copy forward one byte at a time, so an overlapping reference repeats
            // its pattern: distance 1 with length 4 writes the previous byte four times.
            if (remaining >= (long)(length + OVERLAP_MARGIN)) {
               copyBytes(buffer, pos - distance, buffer, pos, length);
            } else {
               if (remaining < (long)length) {
                  return false;
               }

               copyForward(buffer, pos - distance, buffer, pos, length);
            }
         }

         this.writePos = (long)(pos + length);
         return true;
      }
   }

   static void copyForward(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
      assert length > 0;

      do {
         dest[destPos++] = src[srcPos++];
         --length;
      } while(length > 0);

   }

   public boolean copyMatchFromInput(byte[] src, int offset, int available, int length) {
      int pos = (int)this.writePos;
      long remaining = this.limit - (long)pos;
      // Copies 16 bytes from src in two 8-byte blocks and advances only by length, as in
      // copyMatch; with available below 16 + MIN_MATCH_LENGTH it writes nothing.
      if (length <= 16 && available >= 16 + MIN_MATCH_LENGTH && remaining >= 16L) {
         byte[] buffer = new byte[8];
         copy8(src, offset, buffer, 0);
         this.writeBytesAt(pos, buffer, 0, buffer.length);
         copy8(src, offset + 8, buffer, 0);
         this.writeBytesAt(pos + 8, buffer, 0, buffer.length);
         this.writePos = (long)(pos + length);
         return true;
      } else {
         return false;
      }
   }

   private static void copy8(byte[] src, int srcPos, byte[] dest, int destPos) {
      System.arraycopy(src, srcPos, dest, destPos, 8);
   }
}
