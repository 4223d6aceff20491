package SelveVik;

/**
 * Class implementing Huffman compression algorithm.
 */
public class HuffmanCodec
{

  /** CodeTrie containing alphabet of characters. */
  private static CodeTrie trie;

  /**
   * Initializes tables and default alphabet.
   */
  static
  {
    CodeTrie.initTables();
    trie = new CodeTrie();
  }

  /**
   * Encodes <CODE>String</CODE> using Huffman encoding, and returning Huffman code.
   * @param input String to be encoded.
   * @return Huffman Code.
   */
  public static byte[] encode(String input)
  {
    ByteBuilder out = new ByteBuilder();
    // Start with first character.
    int i;
    // Compressed stream must be byte aligned.
    byte b = 0;
    int n = 0;
    // Characters not found in the symbol list are skipped and leave no bits in the output.
    for (i = 0; i < input.length(); i++)
    {
      // Get code for current character.
      int index = CodeTrie.symbols.indexOf(new Character(input.charAt(i)));
      if (index >= 0)
      {
        byte[] code = (byte[]) CodeTrie.codes.get(index);
        int cl = 0;
        for (cl = 0; cl < code.length; cl++)
        {
          if (code[cl] == 1)
          {
            // Bits fill each byte from the most significant end, so the first code bit lands in
            // bit 7.
            b = (byte) (b | (1 << (7 - n)));
          }
          n++;
          if (n == 8)
          {
            out.appendByte(b);
            b = 0;
            n = 0;
          }
        }
      }
    }
    // A partial last byte is padded with 1 bits; with three bits used, bits 4 to 0 are set.
    if (n != 0)
    {
      for (int m = n; m < 8; m++)
        b = (byte) (b | (1 << (7 - m)));
      out.appendByte(b);
    }
    return out.toBytes();
  }

  /**
   * Decodes input byte array using Huffman encoding.
   * @param data Huffman code to decode.
   * @return <CODE>String</CODE> containing decoded string.
   */
  public static String decode(byte[] data)
  {
    int i;

    StringBuffer output = new StringBuffer();
    ByteBuilder byteCode = new ByteBuilder();

    for (i = 0; i < data.length; i++)
    {
      byte temp = data[i];
      int k = 0;
      // Bits are read most significant first, matching the order used by encode.
      for (k = 0; k < 8; k++)
      {
        if ((temp & (1 << (7 - k))) > 0)
        {
          byteCode.appendByte((byte) 1);
        }
        else
          byteCode.appendByte((byte) 0);

        // When the collected bits form a full code, a character is appended and collection starts
        // again; trailing padding that forms no code is dropped.
        if (trie.decode(byteCode.toBytes(), output) == true)
          byteCode = new ByteBuilder();
      }
    }

    return output.toString();
  }
}
