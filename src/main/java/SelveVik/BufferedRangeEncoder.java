/*
 * Binary range coder of the kind LZMA uses, writing into a fixed byte array. encodeBit narrows the
 * 32-bit range by an adaptive 11-bit probability and shifts a byte out of low whenever the range's
 * top byte empties; the tree and direct-bit coders are built on it. The static price methods
 * estimate cost from the same probabilities without touching coder state. A caller resets,
 * encodes, calls flush, then copies the bytes out with writeTo or drainTo.
 */
package SelveVik;

import java.io.IOException;
import java.io.OutputStream;

public final class BufferedRangeEncoder extends BaseObject {
   private static final int[] priceTable = new int[128];
   private long low;
   private int range;
   private int cacheSize;
   private byte cache;
   private final byte[] buffer;
   private int bufferPos;

   // Fills the bit price table by approximating -log2 of each probability step
   static {
      for(int prob = 8; prob < 2048; prob += 16) {
         int value = prob;
         int bitCount = 0;

         for(int round = 0; round < 4; ++round) {
            value *= value;

            // Each squaring doubles bitCount and each shift adds one, so after four rounds it is
            // about 16*log2(prob) minus 15; 161 minus that is about 16*(11 - log2 prob), the cost
            // in sixteenths of a bit, so prob near 1024 (one half) costs about 16.
            for(bitCount <<= 1; (value & -65536) != 0; ++bitCount) {
               value >>>= 1;
            }
         }

         priceTable[prob >> 4] = 161 - bitCount;
      }

   }

   public BufferedRangeEncoder(int bufferSize) {
      this.buffer = new byte[bufferSize];
      this.reset();
   }

   public void reset() {
      this.low = 0L;
      this.range = -1;
      this.cache = 0;
      // One cached byte, initially zero, is owed to the output, so the first byte flushed is 0.
      this.cacheSize = 1;
      this.bufferPos = 0;
   }

   public int getPendingSize() {
      // The size the buffer reaches after flush: the cached bytes plus four more from low.
      return this.bufferPos + this.cacheSize + 5 - 1;
   }

   public int flush() {
      for(int i = 0; i < 5; ++i) {
         this.shiftLow();
      }

      return this.bufferPos;
   }

   public void writeTo(OutputStream out) throws IOException {
      out.write(this.buffer, 0, this.bufferPos);
   }

   /**
    * Writes out the bytes that are final so far and empties the buffer; the coder goes on, so a
    * stream longer than the buffer can be coded.
    */
   public void drainTo(OutputStream out) throws IOException {
      out.write(this.buffer, 0, this.bufferPos);
      this.bufferPos = 0;
   }

   private void shiftLow() {
      int high = (int)(this.low >>> 32);
      // A byte is emitted once a carry has appeared or low's top byte is below 0xFF; a 0xFF byte
      // could still take a carry, so it only lengthens cacheSize. Emitting writes the cache plus
      // the carry, then each pending 0xFF plus the carry, which wraps to 0x00.
      if (high != 0 || this.low < 4278190080L) {
         int pending = this.cache;

         do {
            this.buffer[this.bufferPos++] = (byte)(pending + high);
            pending = 255;
         } while(--this.cacheSize != 0);

         this.cache = (byte)((int)(this.low >>> 24));
      }

      ++this.cacheSize;
      this.low = (this.low & 16777215L) << 8;
   }

   public void encodeBit(short[] probs, int index, int bit) {
      short prob = probs[index];
      // For example, with range 0xFFFFFFFF and prob 1024, bound is 0x7FFFFC00; a 0 bit then raises
      // prob by 32 to 1056, a thirty-second of the way to 2048.
      int bound = (this.range >>> 11) * prob;
      if (bit == 0) {
         this.range = bound;
         probs[index] = (short)(prob + (2048 - prob >>> 5));
      } else {
         this.low += (long)bound & 4294967295L;
         this.range -= bound;
         probs[index] = (short)(prob - (prob >>> 5));
      }

      // Keeps range at 2^24 or more by scaling it up a byte whenever its top byte empties.
      if ((this.range & -16777216) == 0) {
         this.range <<= 8;
         this.shiftLow();
      }

   }

   public static int getPrice(int prob, int bit) {
      assert bit == 0 || bit == 1;

      // Because & binds tighter than ^, a 1 bit flips prob to 2047 - prob, the chance of a 1; the
      // shift picks one of 128 table slots.
      return priceTable[(prob ^ -bit & 2047) >>> 4];
   }

   public void encodeTree(short[] probs, int symbol) {
      int index = 1;
      int mask = probs.length;

      boolean bitSet;
      do {
         // Bits go most significant first down a tree rooted at node 1; probs.length must be a
         // power of two. With 8 entries and symbol 5, bits 1, 0, 1 are coded at nodes 1, 3 and 6.
         mask >>>= 1;
         bitSet = (symbol & mask) != 0;
         this.encodeBit(probs, index, bitSet ? 1 : 0);
         index <<= 1;
         if (bitSet) {
            index |= 1;
         }
      } while(mask != 1);

   }

   public static int getTreePrice(short[] probs, int symbol) {
      int price = 0;
      // Starts at the leaf symbol | length and climbs to the root, pricing the same nodes
      // encodeTree codes.
      int node = symbol | probs.length;

      do {
         int bit = node & 1;
         node >>>= 1;
         price += getPrice(probs[node], bit);
      } while(node != 1);

      return price;
   }

   public void encodeReverseTree(short[] probs, int symbol) {
      int index = 1;
      // The length bit marks where to stop, so bits are coded least significant first.
      symbol |= probs.length;

      do {
         int bit = symbol & 1;
         symbol >>>= 1;
         this.encodeBit(probs, index, bit);
         index = index << 1 | bit;
      } while(symbol != 1);

   }

   public static int getReverseTreePrice(short[] probs, int symbol) {
      int price = 0;
      int index = 1;
      symbol |= probs.length;

      do {
         int bit = symbol & 1;
         symbol >>>= 1;
         price += getPrice(probs[index], bit);
         index = index << 1 | bit;
      } while(symbol != 1);

      return price;
   }

   public void encodeDirectBits(int value, int count) {
      do {
         this.range >>>= 1;
         // Each bit halves range; 0 - bit is all ones for a 1 bit, so low gains the upper half
         // only then.
         this.low += (long)(this.range & 0 - (value >>> --count & 1));
         if ((this.range & -16777216) == 0) {
            this.range <<= 8;
            this.shiftLow();
         }
      } while(count != 0);

   }

   public static int toPriceIndex(int value) {
      return value << 4;
   }
}
