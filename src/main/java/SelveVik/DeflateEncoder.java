/*
 * Buffers literals and matches for one DEFLATE block while counting symbol frequencies, then
 * writeBlock builds dynamic Huffman codes and emits the header, the tables and the symbols to an
 * InputBuffer. A buffer entry whose distance is 0 is a literal byte; otherwise its byte holds the
 * match length minus 3. When an add method returns true, the 16384-entry buffer is full.
 * writeBlock leaves count and the frequencies as they are, so reset must follow it before more
 * entries are added.
 */
package SelveVik;

public class DeflateEncoder
{
  HuffmanRunEncoder literalTree;
  HuffmanRunEncoder distanceTree;
  HuffmanEncoder codeLengthTree;
  byte[] bytes;
  short[] distances;
  int count;
  /**
   * Order in which the lengths of the code-length code are sent, so zero lengths at the tail can
   * be left off.
   */
  byte[] codeLengthOrder = new byte[19];

  public DeflateEncoder()
  {
    codeLengthOrder[0] = 16;
    codeLengthOrder[1] = 17;
    codeLengthOrder[2] = 18;
    codeLengthOrder[3] = 0;
    codeLengthOrder[4] = 8;
    codeLengthOrder[5] = 7;
    codeLengthOrder[6] = 9;
    codeLengthOrder[7] = 6;
    codeLengthOrder[8] = 10;
    codeLengthOrder[9] = 5;
    codeLengthOrder[10] = 11;
    codeLengthOrder[11] = 4;
    codeLengthOrder[12] = 12;
    codeLengthOrder[13] = 3;
    codeLengthOrder[14] = 13;
    codeLengthOrder[15] = 2;
    codeLengthOrder[16] = 14;
    codeLengthOrder[17] = 1;
    codeLengthOrder[18] = 15;

    literalTree = new HuffmanRunEncoder(286, 15);
    distanceTree = new HuffmanRunEncoder(30, 15);
    codeLengthTree = new HuffmanEncoder(19, 7);
    bytes = new byte[16384];
    distances = new short[16384];
    count = 0;
  }

  public void reset() {
    literalTree = new HuffmanRunEncoder(286, 15);
    distanceTree = new HuffmanRunEncoder(30, 15);
    codeLengthTree = new HuffmanEncoder(19, 7);
    for (int i = 0; i < 16384; i++)
    {
      bytes[i] = 0;
      distances[i] = 0;
    }
    count = 0;
  }

  /**
   * Takes the match length minus 3. Example: 10 halves once to 5 while i becomes 261, giving 266;
   * values below 8 map straight to 257-264.
   */
  private int lengthCode(int length)
  {
    if (length == 255)
      return 285;
    int i = 257;
    while (length >= 8)
    {
      length >>= 1;
      i += 4;
    }
    return i + length;
  }

  /**
   * Example: distance 100 becomes 99, shifts by 4 to 6 (i=8), then by 1 to 3 (i=10), giving code
   * 13.
   */
  private int distanceCode(int distance)
  {
    distance--;
    int i = 0;
    if (distance > 511)
    {
      i += 16;
      distance >>= 8;
    }
    if (distance > 31)
    {
      i += 8;
      distance >>= 4;
    }
    if (distance > 7)
    {
      i += 4;
      distance >>= 2;
    }
    if (distance > 3)
    {
      i += 2;
      distance >>= 1;
    }
    return i + distance;
  }

  public boolean addLiteral(int value)
  {
    bytes[count] = ((byte)value);
    distances[count] = 0;
    count += 1;
    literalTree.frequencies[value] = (short) (literalTree.frequencies[value] + 1);
    return count == 16384;
  }

  /**
   * distance must be at least 1, because a 0 in distances marks a literal.
   */
  public boolean addMatch(int bytesToCopy, int distance)
  {
    bytes[count] = ((byte)(bytesToCopy - 3));
    distances[count] = ((short)distance);
    count += 1;
    literalTree.frequencies[lengthCode(bytesToCopy - 3)] += 1;
    distanceTree.frequencies[distanceCode(distance)] += 1;
    return count == 16384;
  }

  public void writeBlock(InputBuffer bitOutput, boolean isLast)
    throws ProtocolException
  {
    // Counts the end-of-block symbol before the codes are built, since it is written after the
    // last entry.
    literalTree.frequencies[256] += 1;
    literalTree.encode();
    distanceTree.encode();
    literalTree.fixEmptyTable();
    distanceTree.fixEmptyTable();
    // Both trees feed their code lengths into codeLengthTree, which is encoded only after both
    // have done so.
    literalTree.updateFrequencies(codeLengthTree);
    distanceTree.updateFrequencies(codeLengthTree);

    codeLengthTree.encode();

    // i ends one past the last non-zero entry in codeLengthOrder, but never below 4.
    int i = 4;
    for (int j = 18; j > i; j--)
      if (codeLengthTree.codeLengths[codeLengthOrder[j]] != 0)
        i = j + 1;
    bitOutput.writeBits(isLast ? 1 : 0, 1);
    // Block type 2 marks dynamic Huffman codes.
    bitOutput.writeBits(2, 2);
    bitOutput.writeBits(literalTree.getTrimmedLength() - 257, 5);
    bitOutput.writeBits(distanceTree.getTrimmedLength() - 1, 5);
    bitOutput.writeBits(i - 4, 4);
    for (int j = 0; j < i; j++)
      bitOutput.writeBits(codeLengthTree.codeLengths[codeLengthOrder[j]], 3);
    literalTree.writeTo(bitOutput, codeLengthTree);
    distanceTree.writeTo(bitOutput, codeLengthTree);
    literalTree.setOutput(bitOutput);
    distanceTree.setOutput(bitOutput);
    for (int j = 0; j < count; j++)
      if (distances[j] == 0)
      {
        literalTree.writeSymbol(bytes[j] & 0xFF);
      }
      else
      {
        int length = bytes[j] & 0xFF;
        int distance = distances[j] & 0xFFFF;
        int lengthSymbol = lengthCode(length);
        int distanceSymbol = distanceCode(distance);
        literalTree.writeSymbol(lengthSymbol);
        int extraBits;
        if ((lengthSymbol >= 261) && (lengthSymbol <= 284))
        {
          // Example: symbol 266 has (266-261)/4 = 1 extra bit, the low bit of the stored length.
          extraBits = (lengthSymbol - 261) / 4;
          bitOutput.writeBits(length & (1 << extraBits) - 1, extraBits);
        }
        distanceTree.writeSymbol(distanceSymbol);
        if (distanceSymbol >= 4)
        {
          // Example: symbol 13 has (13-2)/2 = 5 extra bits, here (100-1) & 31 = 3.
          extraBits = (distanceSymbol - 2) / 2;
          bitOutput.writeBits(distance - 1 & (1 << extraBits) - 1, extraBits);
        }
      }
    literalTree.writeSymbol(256);
  }
}
