/*
 * Decodes fixed-width symbols bit by bit from a RangeDecoder using a binary tree of adaptive
 * probabilities, either most-significant bit first (decode) or least-significant bit first (the
 * reverse forms). init resets the probability table through RangeDecoder.initProbs, and
 * decodeReverseAt walks a tree stored inside a caller's shared array instead of this object's own.
 */
package SelveVik;

import java.io.IOException;

public class BitTreeDecoder
{ 
  short[] probs;
  int numBits;
  
  public BitTreeDecoder(int numBits)
  {
    this.numBits = numBits;
    // Tree nodes are indexed from 1, so 2^numBits slots hold the 2^numBits - 1 internal nodes and
    // slot 0 is unused.
    probs = new short[1 << numBits]; 
  }
  
  public void init()
  {
    RangeDecoder.initProbs(probs);
  }
  
  public int decode(RangeDecoder rangeDecoder) throws IOException
  {
    int m = 1;
    for (int i = numBits; i != 0; i--)
      m = (m << 1) + rangeDecoder.decodeBit(probs, m);
    // m starts at 1 and gains numBits bits, ending in [2^numBits, 2^(numBits+1)); subtracting
    // 2^numBits leaves the symbol, e.g. numBits 3 with bits 1,1,0 gives m = 1, 3, 7, 14 and symbol
    // 6.
    return m - (1 << numBits);
  }
  
  public int decodeReverse(RangeDecoder rangeDecoder) throws IOException
  {
    int m = 1;
    int symbol = 0;
    for (int i = 0; i < numBits; i++)
    {
      int bit = rangeDecoder.decodeBit(probs, m);
      m = (m << 1) + bit;
      // The first decoded bit lands in bit 0 of the symbol while m still walks the tree as in
      // decode, so bits 1,1,0 give 1 + 2 = 3 here.
      symbol |= (bit << i);
    }
    return symbol;
  }
  
  public static int decodeReverseAt(short[] probs, int startIndex, 
      RangeDecoder rangeDecoder, int numBits) throws IOException
  {
    int m = 1;
    int symbol = 0;
    for (int i = 0; i < numBits; i++)
    {
      // Node m of this tree sits at startIndex + m in the shared array, so several trees can live
      // side by side in one probability table.
      int bit = rangeDecoder.decodeBit(probs, startIndex + m);
      m = (m << 1) + bit;
      symbol |= (bit << i);
    }
    return symbol;
  }
}
