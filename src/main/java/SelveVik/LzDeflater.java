/*
 * Compresses input by LZ77 matching within the deflate limits, which are matches of 3 to 258 bytes
 * at most 32768 bytes back, and passes literals and matches to a DeflateEncoder. decodeInto drives
 * each call: fillWindow copies pending input into a 65535-byte sliding window, deflatePass walks
 * it and indexes each 3-byte prefix in the hashHead/hashPrev chains, and findLongestMatch searches
 * those chains. When an encoder add returns true the pass stops, the encoder's block goes to the
 * bit buffer, and readCounted hands out bytes. maxMatch and matchLength are shared with
 * findLongestMatch and must be set before each search.
 */
package SelveVik;

class LzDeflater extends AbstractInflater {
   int chainLimit;
   int maxMatch;
   DeflateEncoder encoder;
   private int[] levelLimits;
   /**
    * Size of the 14-bit hash space; computeHash, insertHash and the inline hashes mask with
    * 0x3fff, which is hashSize - 1, so these must change together.
    */
   public static int hashSize = 16384;
   /**
    * Positions are stored as shorts and read back with & 0xffff. The value -1 (0xffff) marks an
    * empty head or the end of a chain, which is why the window holds at most 65535 bytes.
    */
   short[] hashHead;
   short[] hashPrev;
   int matchLength;
   int matchStart;

   /**
    * Levels are clamped to 1..6 and then index levelLimits. For example, level 9 becomes 6 (1000
    * steps), and level 4 gives 80, the constructor's default.
    */
   public void setLevel(int level) {
      if(level < 1) {
         level = 1;
      }

      if(level > 6) {
         level = 6;
      }

      this.chainLimit = this.levelLimits[level - 1];
   }

   /**
    * Bytes arrive sign-extended, but the mask keeps the key in 0..16383. For example, bytes 1, 2
    * and 3 give 64 ^ 16 ^ 3 = 83.
    */
   private int computeHash(int b0, int b1, int b2) {
      return (b0 << 6 ^ b1 << 3 ^ b2) & 0x3fff;
   }

   private void insertHash(int b0, int b1, int b2, int windowPos) {
      int key = 0x3fff & (b0 << 6 ^ b1 << 3 ^ b2);
      short previous = this.hashHead[key];
      this.hashHead[key] = (short)windowPos;
      this.hashPrev[windowPos] = previous;
   }

   // Rebases the hash chains after the window has been moved down by offset bytes.
   private void slideWindow(int offset) {
      int table;
      int value;
      for(table = 0; table < hashSize; ++table) {
         value = this.hashHead[table] & '\uffff';
         if(value != '\uffff') {
            // A head that points below offset now lies outside the window and is marked empty;
            // every other head moves down with the data.
            if(value < offset) {
               this.hashHead[table] = -1;
            } else {
               this.hashHead[table] = (short)(this.hashHead[table] - offset);
            }
         }
      }

      // Only the links of already inserted positions (below windowPos) are moved, each to its new
      // index; a link into the dropped part becomes a chain end.
      for(table = offset; table < this.windowPos; ++table) {
         value = this.hashPrev[table] & '\uffff';
         if(value != '\uffff' && value >= offset) {
            this.hashPrev[table - offset] = (short)(value - offset);
         } else {
            this.hashPrev[table - offset] = -1;
         }
      }

   }

   public LzDeflater() {
      this.levelLimits = new int[]{6, 20, 45, 80, 200, 1000};
      this.chainLimit = 80;
      this.encoder = new DeflateEncoder();
      this.bits = new InputBuffer();
      this.phase = 0;
      this.totalRead = 0L;
      this.window = new byte['\uffff'];
      this.windowPos = 0;
      this.windowLimit = 0;
      this.hashHead = new short[hashSize];
      int n;
      for(n = 0; n < hashSize; ++n) {
         this.hashHead[n] = -1;
      }

      this.hashPrev = new short['\uffff'];

      for(n = 0; n < '\uffff'; ++n) {
         this.hashPrev[n] = -1;
      }

      this.reset();
   }

   /**
    * Resets every chain to the empty marker so that positions from earlier input are never offered
    * as matches.
    */
   @Override
   public void reset() {
      super.reset();
      this.encoder.reset();

      int n;
      for(n = 0; n < hashSize; ++n) {
         this.hashHead[n] = -1;
      }

      for(n = 0; n < '\uffff'; ++n) {
         this.hashPrev[n] = -1;
      }

   }

   // Walks the hash chain for the current position (shifted by phase) and records the longest match.
   private void findLongestMatch(int hash, int phase) {
      int chainCount = this.chainLimit;

      int affix;
      int matchPos;
      // The walk stops at a chain end, at a candidate more than 32768 bytes behind the current
      // position, or when the step budget runs out.
      for(matchPos = this.hashHead[hash] & '\uffff'; matchPos != '\uffff' && matchPos >= this.windowPos + phase - 32768 && chainCount-- > 0; matchPos = this.hashPrev[matchPos] & '\uffff') {
         // This is a cheap rejection: a candidate that differs at the byte just past the best
         // length so far cannot beat it. With phase 1 and the carried-over length, only a strictly
         // longer match is reported.
         if(this.window[matchPos + this.matchLength] == this.window[this.windowPos + phase + this.matchLength]) {
            affix = 0;

            while(affix < this.maxMatch && this.window[matchPos + affix] == this.window[this.windowPos + phase + affix]) {
               ++affix;
            }

            if(affix > this.matchLength) {
               this.matchLength = affix;
               this.matchStart = matchPos;
               if(affix == this.maxMatch) {
                  return;
               }
            }
         }

         // The budget drops twice per candidate, so a limit of 6 allows 3 candidates. When it
         // reaches zero the chain is cut after that candidate, which also shortens later searches.
         --chainCount;
         if(chainCount == 0) {
            this.hashPrev[matchPos] = (short)-1;
            return;
         }
      }

   }

   private boolean deflatePass(boolean append) {
      // The pass stops 259 bytes before the filled end. This lets a full 258-byte match checked
      // from windowPos + 1, and the hash of bytes windowPos + 1 to + 3, read only filled bytes.
      int windowEnd = this.windowLimit - 257 - 2;
      this.maxMatch = 258;

      while(this.windowPos < windowEnd) {
         int insert = this.computeHash(this.window[this.windowPos], this.window[this.windowPos + 1], this.window[this.windowPos + 2]);
         this.matchLength = 0;
         if(this.hashHead[insert] != -1) {
            this.findLongestMatch(insert, 0);
         }

         boolean emitSuccessful;
         if(this.matchLength > 2) {
            // Saves the current length. The phase-1 search starts from the same matchLength, so it
            // records only a longer match at the next byte.
            int nextInsert = this.matchLength;
            int nextHash = this.computeHash(this.window[this.windowPos + 1], this.window[this.windowPos + 2], this.window[this.windowPos + 3]);
            if(this.hashHead[nextHash] != -1) {
               // A longer match one byte further on: emit the current byte as a literal instead.
               this.findLongestMatch(nextHash, 1);
               if(nextInsert < this.matchLength) {
                  this.insertHash(this.window[this.windowPos], this.window[this.windowPos + 1], this.window[this.windowPos + 2], this.windowPos);
                  emitSuccessful = this.encoder.addLiteral(this.window[this.windowPos++] & 255);
                  if(emitSuccessful) {
                     return true;
                  }
               }
            }

            // If a literal was just emitted, windowPos has moved on one byte and
            // matchLength/matchStart hold the longer match found there, so that match is indexed
            // and emitted. Otherwise the original match is.
            this.insertHash(this.window[this.windowPos], this.window[this.windowPos + 1], this.window[this.windowPos + 2], this.windowPos);
            emitSuccessful = this.encoder.addMatch(this.matchLength, this.windowPos - this.matchStart);
            nextInsert = this.windowPos + this.matchLength;
            ++this.windowPos;

            // When the encoder returns true, the rest of the match is skipped without its
            // positions being added to the chains.
            if(emitSuccessful) {
               this.windowPos = nextInsert;
               return true;
            }

            // Otherwise every position covered by the match is indexed, so later data can refer
            // back into it.
            while(this.windowPos < nextInsert) {
               nextHash = (this.window[this.windowPos] << 6 ^ this.window[this.windowPos + 1] << 3 ^ this.window[this.windowPos + 2]) & 0x3fff;
               short previous = this.hashHead[nextHash];
               this.hashHead[nextHash] = (short)this.windowPos;
               this.hashPrev[this.windowPos] = previous;
               ++this.windowPos;
            }
         } else {
            int key = (this.window[this.windowPos] << 6 ^ this.window[this.windowPos + 1] << 3 ^ this.window[this.windowPos + 2]) & 0x3fff;
            short previous = this.hashHead[key];
            this.hashHead[key] = (short)this.windowPos;
            this.hashPrev[this.windowPos] = previous;
            emitSuccessful = this.encoder.addLiteral(this.window[this.windowPos++] & 255);
         }

         if(emitSuccessful) {
            return true;
         }
      }

      // In append mode the bytes near the end wait for more input; otherwise deflateTail consumes
      // them.
      if(append) {
         return false;
      } else {
         this.deflateTail();
         return true;
      }
   }

   private void deflateTail() {
      int insertHash = 0;
      boolean emitSuccessful = true;

      // Uses greedy matching, with no lazy step, while at least three bytes remain for a hash.
      while(this.windowPos < this.windowLimit - 2) {
         insertHash = this.computeHash(this.window[this.windowPos], this.window[this.windowPos + 1], this.window[this.windowPos + 2]);
         this.matchLength = 0;
         if(this.hashHead[insertHash] != -1) {
            // A match may not run past the filled end; for example, with 100 bytes left, maxMatch
            // is 100.
            this.maxMatch = this.windowLimit - this.windowPos < 258?this.windowLimit - this.windowPos:258;
            this.findLongestMatch(insertHash, 0);
         }

         this.insertHash(this.window[this.windowPos], this.window[this.windowPos + 1], this.window[this.windowPos + 2], this.windowPos);
         if(this.matchLength >= 3) {
            emitSuccessful = this.encoder.addMatch(this.matchLength, this.windowPos - this.matchStart);

            int nextInsert = this.windowPos + this.matchLength;
            ++this.windowPos;
            while(this.windowPos < nextInsert) {
               if(this.windowPos < this.windowLimit - 2) {
                  this.insertHash(this.window[this.windowPos], this.window[this.windowPos + 1], this.window[this.windowPos + 2], this.windowPos);
               }
               ++this.windowPos;
            }
         } else {
            emitSuccessful = this.encoder.addLiteral(this.window[this.windowPos++] & 255);
         }

         if(emitSuccessful) {
            return;
         }
      }

      // The last one or two bytes go out as literals until they are used up or the encoder returns
      // true.
      while(this.windowPos < this.windowLimit && !this.encoder.addLiteral(this.window[this.windowPos++] & 255)) {
         ;
      }

   }

   private void fillWindow() {
      int available;
      // When the new input would fill the window, everything except the 32768 bytes before
      // windowPos is dropped and the chains are rebased. For example, windowPos 40000, windowLimit
      // 60000 and 10000 pending bytes slide by 7232, leaving 32768 and 52768.
      if(this.windowLimit + this.inputLimit - this.inputPos >= '\uffff') {
         available = Math.max(0, this.windowPos - 32768);
         System.arraycopy(this.window, available, this.window, 0, this.windowLimit - available);
         this.slideWindow(available);
         this.windowPos -= available;
         this.windowLimit -= available;
      }

      // Copies as much pending input as fits; the rest stays in input for later calls.
      available = Math.min('\uffff' - this.windowLimit, this.inputLimit - this.inputPos);
      System.arraycopy(this.input, this.inputPos, this.window, this.windowLimit, available);
      this.windowLimit += available;
      this.inputPos += available;
   }

   @Override
   public int decodeInto(byte[] out, int offset, int length) throws ProviderException {
      // With no room left in the bit buffer, only bytes already produced are handed out.
      if(!this.bits.hasRoom()) {
         return this.readCounted(out, offset, length);
      } else {
         if(this.inputPos < this.inputLimit) {
            this.fillWindow();
         }

         boolean deflatePassCompleted;
         // An append-mode pass needs at least 257 bytes ahead. If the encoder stops it by
         // returning true, that block is written as non-final.
         if(this.windowPos + 257 <= this.windowLimit) {
            deflatePassCompleted = this.deflatePass(true);
            if(deflatePassCompleted) {
               this.encoder.writeBlock(this.bits, false);
               this.encoder.reset();
               return this.readCounted(out, offset, length);
            }
         }

         // Phase 2 only drains, and phases other than 1, 2 and 3 return 0 here. Phases 1 and 3
         // compress everything left.
         if(this.phase != 1 && this.phase != 3) {
            return this.phase == 2?this.readCounted(out, offset, length):0;
         } else {
            this.deflatePass(false);
            // Data still in the window means the encoder stopped early, so a non-final block is
            // written and the next call continues.
            if(this.windowPos != this.windowLimit) {
               this.encoder.writeBlock(this.bits, false);
               this.encoder.reset();
               return this.readCounted(out, offset, length);
            } else {
               // Phase 1 ends with a final block and a bit-buffer flush, then moves to 2; phase 3
               // ends with a non-final block and returns to 0.
               this.encoder.writeBlock(this.bits, this.phase == 1);
               this.encoder.reset();
               if(this.phase == 1) {
                  this.bits.flush();
               }

               this.phase = this.phase == 1?2:0;
               return this.readCounted(out, offset, length);
            }
         }
      }
   }
}
