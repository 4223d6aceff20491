package SelveVik;

/**
 * This class represents a Huffman code.  You can build a Huffman code
 * from an array of bit lengths.
 */
class HuffmanTree
{
    /**
     * Code lengths and codes for fixed Huffman trees as defined in RFC1951.
     * fixedLiteralTree is the Huffman code for literals and lengths.
     * fixedDistanceTree is the Huffman code for distances.
     */

    static HuffmanTree fixedLiteralTree()
    {
	try
	{
		byte[] codeLengths = new byte[288];
		int i = 0;
		// The literal/length table has 288 entries: 0-143 use 8 bits, 144-255 use 9, 256-279 use 7
		// and 280-287 use 8.
		for(; i<0x90; i++) codeLengths[i] = 8;
		for(; i<0x100; i++) codeLengths[i] = 9;
		for(; i<0x118; i++) codeLengths[i] = 7;
		for(; i<0x120; i++) codeLengths[i] = 8;
		return new HuffmanTree(codeLengths);
	}
	catch (ProviderException ex)
	{
		// Error 101 means the lengths do not form a complete code. It yields null, and any other
		// error is rethrown.
		if (ex.getErrorCode()!=101) throw ex;
		return null;
	}
    }
    
    static HuffmanTree fixedDistanceTree()
    {
	try
	{
		byte[] codeLengths = new byte[32];
		for(int i = 0; i < 32; i++)
		    codeLengths[i] = 5;
		return new HuffmanTree(codeLengths);
	}
	catch (ProviderException ex)
	{
		if (ex.getErrorCode()!=101) throw ex;
		return null;
	}
    }
    
    private short[] codeTable;
    private boolean empty;
    
    /**
     * Constructs a Huffman code from the array of code lengths.
     *
     * @exception ProviderException if the array doesn't describe a valid
     * Huffman code.
     */
    HuffmanTree(byte[] codeLengths) throws ProviderException 
    {
	buildCodes(codeLengths);
    }
    
    private void buildCodes(byte[] codeLengths) throws ProviderException
    {
	int[] blCount = new int[16];
	for(int i = 0; i < 16; i++)
	    blCount[i] = 0;
	int[] nextCode = new int[16];
	for(int i = 0; i < 16; i++) nextCode[i] = 0;

	for(int i=0; i< codeLengths.length; i++) {
	    if(codeLengths[i] > 0)
		blCount[codeLengths[i]]++;
	}
	
	int code = 0;
	int treeSize = 512;
	for(int bits=1; bits <= 15; bits++) 
        {
	    nextCode[bits] = code;
	    // Codes are kept left-aligned in 16 bits. A full code set adds up to exactly 1<<16, so the
	    // low 15 bits end up zero.
	    code += blCount[bits] << (16 - bits);
	    if (bits>=10) 
            {
		// For lengths of 10 or more, this counts the distinct 9-bit prefixes that need a subtable,
		// so the table size is known before any entry is filled.
		int start = nextCode[bits] & 0x1ff80;
		int end   = code & 0x1ff80;
		treeSize += (end-start) >> (16-bits);
	    }
	}
	if((code & 0x7fff) != 0 || code > (1 << 16)) throw new ProviderException(101,"Code lengths don't add up ");
	// An all-zero table is valid only as a distance code that is never used, so it fails on use.
	empty = (code == 0);
	
	codeTable = new short[treeSize];
	
	int bitLength = 512;
	for(int bits=15; bits>=10; bits--) 
        {
	    int end   = code & 0x1ff80;
	    code -= blCount[bits] << (16 - bits);
	    int start = code & 0x1ff80;
	    for(int i=start; i<end; i+=1<<7) 
            {
		codeTable[HuffmanEncoder.reverseBits(i)] 
		    = (short) ((-bitLength << 4) | bits);
		bitLength += 1<<(bits-9);
	    }
	}
	
	for(int i=0; i< codeLengths.length; i++) 
        {
	    int bits = codeLengths[i];
	    if(bits == 0)
		continue;
	    code = nextCode[bits];
	    int revcode = HuffmanEncoder.reverseBits(code);
	    if (bits <= 9) 
            {
		do 
                {
		    // Short codes are reversed to match the bit order of the input. Each code fills every
		    // 9-bit slot that shares it as a low prefix.
		    codeTable[revcode] = (short) ((i << 4) | bits);
		    revcode += 1<<bits;
		} while (revcode < 512);
	    } 
            else 
            {
		int subCode = revcode & 0x1ff;
		int curTableEnd = 1 << (codeTable[subCode] & 15);
		int tableStart = -(codeTable[subCode] >> 4);
		while (true) 
                {
		    codeTable[tableStart | (revcode >> 9)] 
			= (short) ((i << 4) | bits);
		    revcode += 1<<bits;
		    if (revcode >= curTableEnd)
			break;
		}
	    }
	    // Adds one step at the 16-bit alignment for this length, which gives the next canonical
	    // code.
	    nextCode[bits] = code + (1 << (16 - bits));
	}
    }

    /**
     * Reads the next symbol from input.  The next bits are taken
     * from the Bits object and transformed according to the
     * Huffman code.
     * <br>
     * @param input the input source.
     * @return the next symbol, or -1 if not enough input is available.  
     */
    public int decodeSymbol(BitReader input) 
    {

	/* This version needs one array access per symbol and
	 * an additional array access for long codes.
	 */

	int lookahead, symbol;
	if (empty) throw new ProviderException(101,"Code lengths don't add up ");
	if ((lookahead = input.peekBits(9)) >= 0) 
        {
	    // A non-negative entry gives the symbol directly; a negative one points to a subtable for
	    // long codes.
	    if ((symbol = codeTable[lookahead]) >= 0) 
            {
		input.skipBits(symbol & 15);
		return symbol >> 4;
	    }
	    int subtree = -(symbol >> 4);
	    if ((lookahead = input.peekBits(symbol & 15)) >= 0) 
            {
		symbol = codeTable[subtree | (lookahead >> 9)];
		input.skipBits(symbol & 15);
		return symbol >> 4;
	    }
	    else 
            {
		// Near the end of input, fewer bits remain than the subtable needs. The symbol is accepted
		// only if its length fits the bits left, otherwise -1 is returned.
		int bits = input.getBitCount();
		lookahead = input.peekBits(bits);
		symbol = codeTable[subtree | (lookahead >> 9)];
		if ((symbol & 15) <= bits) 
                {
		    input.skipBits(symbol & 15);
		    return symbol >> 4;
		}
		else return -1;
	    }
	    
	} 
	else 
        {
	    int bits = input.getBitCount();
	    lookahead = input.peekBits(bits);
	    symbol = codeTable[lookahead];
	    if (symbol >= 0 && (symbol & 15) <= bits) 
            {
		input.skipBits(symbol & 15);
		return symbol >> 4;
	    }
	    else return -1;
	    
	}
    }
}
