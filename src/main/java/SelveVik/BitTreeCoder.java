/*
 * Codes a numBits-wide symbol as a path through a binary tree of adaptive bit probabilities in
 * probs, one bit per level. The node index m starts at 1 and becomes m*2+bit after each bit. The
 * instance methods walk the tree high bit first (encode, getPrice) or low bit first
 * (encodeReverse, getReversePrice), and the static forms do the low-bit-first walk over a shared
 * array at an offset. Call init to reset probs before coding.
 */
package SelveVik;

import java.io.IOException;

public class BitTreeCoder {
  short[] probs;
  int numBits;
  
  public BitTreeCoder(int numBits) {
    this.numBits = numBits;
    // Visited indexes stay within 1 to 2^numBits-1, so slot 0 is never used.
    probs = new short[1 << numBits];
  }
  
  public void init() {
    RangeDecoder.initProbs(probs);
  }
  
  public void encode(RangeEncoder rangeEncoder, int symbol) throws IOException {
    // Example with numBits 3 and symbol 6 (binary 110): encode sends bits 1,1,0 through slots 1, 3
    // and 7, while encodeReverse sends 0,1,1 through slots 1, 2 and 5.
    int m = 1;
    for (int i = numBits; i != 0;) {
      i--;
      int bit = (symbol >>> i) & 1;
      rangeEncoder.encodeBit(probs, m, bit);
      m = (m << 1) | bit;
    }
  }
  
  public void encodeReverse(RangeEncoder rangeEncoder, int symbol) throws IOException {
    int m = 1;
    for (int i = 0; i < numBits; i++) {
      int bit = symbol & 1;
      rangeEncoder.encodeBit(probs, m, bit);
      m = (m << 1) | bit;
      symbol >>= 1;
    }
  }
  
  public int getPrice(int symbol) {
    int price = 0;
    int m = 1;
    for (int i = numBits; i != 0;) {
      i--;
      int bit = (symbol >>> i) & 1;
      price += RangeEncoder.getPriceDiff(probs[m], bit);
      m = (m << 1) + bit;
    }
    return price;
  }
  
  public int getReversePrice(int symbol) {
    int price = 0;
    int m = 1;
    for (int i = numBits; i != 0; i--) {
      int bit = symbol & 1;
      symbol >>>= 1;
      price += RangeEncoder.getPriceDiff(probs[m], bit);
      m = (m << 1) | bit;
    }
    return price;
  }
  
  public static int getPriceAt(short[] probs, int startIndex, int numBits, int symbol) {
    int price = 0;
    int m = 1;
    for (int i = numBits; i != 0; i--) {
      int bit = symbol & 1;
      symbol >>>= 1;
      price += RangeEncoder.getPriceDiff(probs[startIndex + m], bit);
      m = (m << 1) | bit;
    }
    return price;
  }
  
  public static void encodeAt(short[] probs, int startIndex, RangeEncoder rangeEncoder, int numBits, int symbol) throws IOException {
    int m = 1;
    for (int i = 0; i < numBits; i++) {
      int bit = symbol & 1;
      rangeEncoder.encodeBit(probs, startIndex + m, bit);
      m = (m << 1) | bit;
      symbol >>= 1;
    }
  }
}
