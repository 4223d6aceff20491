/*
 * Builds length-limited canonical Huffman codes from symbol frequencies and writes symbols to an
 * output bit buffer. Callers fill frequencies and then call encode: it builds a tree from a
 * min-heap, records each symbol's code length, caps lengths at maxLength by rebalancing the
 * per-length counts, and assigns canonical codes stored bit-reversed in codes. setOutput must come
 * before writeSymbol, which emits codes[item] with codeLengths[item] bits. The arrays are public
 * and shared with callers, and encode updates codeLengths and codes in place.
 */
package SelveVik;

class HuffmanEncoder
    {

    public byte maxLength = 15;

    public short[] frequencies;
    public short[] codes;
    public byte[] codeLengths;
    private InputBuffer output = null;

    /**
     * Maps each 4-bit value to its bits in reverse order; reverseBits combines four lookups to
     * reverse 16 bits.
     */
    private static byte[] nibbleReverse = null;

    /**
     * Static initializer for the bit reversal table
     */
    static
        {
        // Initialize the nibble reversal table
        nibbleReverse = new byte[16];
        nibbleReverse[0] = 0;           //0000->0000
        nibbleReverse[1] = 8;           //0001->1000

        nibbleReverse[2] = 4;   //0010->0100
        nibbleReverse[3] = 12;          //0011->1100

        // The upper twelve entries follow from the first four: a nibble whose top two bits are 01,
        // 10 or 11 reverses to the reversal of its low two bits plus 2, 1 or 3, so 0110 becomes 4
        // + 2 = 6, which is 0110.
        for (int i = 0; i < 4; i++)
            {
            nibbleReverse[0X4 + i] = (byte)(nibbleReverse[i] + 0X2 & 0XF);
            nibbleReverse[0X8 + i] = (byte)(nibbleReverse[i] + 0X1 & 0XF);
            nibbleReverse[0XC + i] = (byte)(nibbleReverse[i] + 0X3 & 0XF);
            }
        }


    /**
     * A reverse function for bits
     *
     * @param n is a 16 bit short value
     * @return the reverse of n
     */
    public static short reverseBits(int n)
        throws RuntimeException
        {
        // Nibble k's reversal moves to nibble 3 - k: reverseBits(0x8000) is 1 and
        // reverseBits(0xC000) is 3.
        return (short)((nibbleReverse[n & 0XF] << 12) |
                       (nibbleReverse[(n >> 4) & 0xF] << 8) |
                       (nibbleReverse[(n >> 8) & 0xF] << 4) |
                       (nibbleReverse[(n >> 12)] & 0xF));

        }

    /**
     * nElement is the alphabet size, and all three arrays are indexed by symbol.
     */
    public HuffmanEncoder(int nElement, int maxLength)
        {
        this.maxLength = (byte)maxLength;
        frequencies = new short[nElement];
        codes = new short[nElement];
        codeLengths = new byte[nElement];
        for (int i = 0; i < nElement; i++)
            {
            frequencies[i] = 0;
            codes[i] = 0;
            codeLengths[i] = 0;
            }
        }

    public void encode()
        throws ProviderException
        {
        try
            {
            CodeTreeNode root = buildTree(frequencies);
            root.writeCode(codeLengths, 0);

            //Now limit the lengths to maxLength bit codes
            short[] leaves = countLengths(codeLengths);

            //get the code table
            assignCodes(codeLengths, leaves);
            }
        catch (ProviderException ce)
            {
            // Error code 132 is handled by fixEmptyTable; any other ProviderException propagates
            // unchanged.
            if (ce.getErrorCode() == 132)
                {
                // Fall back to a single one-bit code
                fixEmptyTable();
                }
            else
                throw ce;
            }
        }

    public void setOutput(InputBuffer output)
        {
        this.output = output;
        }

    public void writeSymbol(int item)
        {
        // output is null until setOutput is called.
        output.writeBits(codes[item], codeLengths[item]);
        }

    /**
     * Returns one past the last symbol with a nonzero length, or 1 when all lengths are zero; for
     * lengths {2,0,3,0,0} it returns 3.
     */
    public int getTrimmedLength()
        {
        int i = codeLengths.length - 1;
        while (codeLengths[i] == 0 && i > 0)
            i--;
        return i + 1;
        }

    private CodeTreeNode buildTree(short[] nums)
        throws ProviderException
        {
        MinHeap h = new MinHeap(nums, nums.length);
        // Each round merges the two least frequent nodes, so the loop ends with one root holding
        // every symbol.
        while (h.size > 1)
            {
            CodeTreeNode c1 = h.extractMin();
            CodeTreeNode c2 = h.extractMin();
            h.insert(new CodeTreeNode(c1, c2));
            }

        return h.extractMin();
        }

    /**
     * Limit the lengths of codes to maxLength by moving leaves down
     * from shorter levels until the overflow is used up.
     */
    private void limitLengths(byte[] codeLengths, short[] leaves, int overFlows)
        throws ProviderException
        {

        // Levels are scanned from maxLength - 1 toward shorter codes, and empty levels are passed
        // over.
        int leafIndex = maxLength;

        while (true)
            {
            leafIndex--;
            if (leaves[leafIndex] == 0)
                continue;
            do
                {
                // Moving one leaf from level L to L + 1 frees 2^(maxLength - L) units at the
                // maxLength scale: with maxLength 15, a move from level 14 to level 15 takes 2 off
                // the overflow.
                leaves[leafIndex]--;
                leaves[leafIndex + 1]++;
                overFlows -= 1 << (maxLength - leafIndex);
                leafIndex++;
                } while (overFlows > 0 && leafIndex < maxLength);

            // Once the overflow is used up, a negative remainder means too much was freed, and
            // half of it moves leaves from level maxLength back to maxLength - 1.
            if (overFlows <= 0)
                {
                if (overFlows < 0)
                    {
                    leaves[maxLength] += overFlows / 2;
                    leaves[maxLength - 1] -= overFlows / 2;
                    }
                try
                    {
                    // Only the per-length counts were adjusted, so lengths are handed out again: a
                    // fresh heap yields symbols by rising frequency, and the longest level is
                    // filled first.
                    MinHeap h = new MinHeap(frequencies, frequencies.length);

                    for (leafIndex = maxLength; leafIndex >= 1; leafIndex--)
                        {
                        /*
                         * Items with the lowest frequencies get the longest codes.
                         */
                        for (int j = 0; j < leaves[leafIndex]; j++)
                            {
                            CodeTreeNode tmp = h.extractMin();
                            codeLengths[tmp.index] = (byte)leafIndex;
                            }
                        }
                    return;
                    }
                catch (ProviderException ce)
                    {
                    if (ce.getErrorCode() == 132)
                        {
                        throw new ProviderException(199
                            , "Unexpected trivial heap.");
                        }
                    else
                        throw ce;
                    }
                }
            }
        }

    /**
     * Computes the overflow carried up from the levels deeper than maxLength.
     */
    private int computeOverflow(byte[] nodesFollowing)
        throws ProviderException
        {

        int overFlows = 0;
        int overFlows_inc = 0;

        int leaves;

        // Walks from the deepest countable level up to maxLength + 1; at each level, nodes carried
        // from below pair into half as many parents, and the level's total is added to the result.
        // For maxLength 15 with two codes of length 17 and one of length 16, level 17 adds 2 and
        // level 16 adds 1 + 1, giving 4.
        for (int i = maxLength + 100 - 1; i >= maxLength + 1; i--)
            {
            // An odd number of nodes carried from a deeper level cannot pair up, so it is
            // rejected.
            if (overFlows_inc % 2 != 0)
                throw new ProviderException(199, "Uneven overflow.");
            leaves = overFlows_inc / 2;
            overFlows += leaves + nodesFollowing[i];

            overFlows_inc = leaves + nodesFollowing[i];
            }

        return overFlows;
        }

    private short[] countLengths(byte[] codeLens)
        throws ProviderException
        {

        // Lengths up to maxLength + 99 can be recorded.
        byte[] nodesFollowing = new byte[maxLength + 100];
        for (int i = 0; i < maxLength + 100; i++)
            {
            nodesFollowing[i] = 0;
            }
        int overFlow = 0;
        short[] leaves = new short[maxLength + 1];
        for (int i = 0; i <= maxLength; i++)
            leaves[i] = 0;
        // After capping, leaves[n] counts the symbols of length n, and unused symbols land in
        // leaves[0].
        for (int i = 0; i < codeLens.length; i++)
            {
            if (codeLens[i] > maxLength)
                {
                // Some code is longer than maxLength.
                // Cap it at maxLength and count it
                // as an overflow
                nodesFollowing[codeLens[i]]++;
                codeLens[i] = maxLength;
                overFlow = 1;
                }
            leaves[codeLens[i]]++;
            }

        // Lengths are rebalanced only when at least one of them was capped.
        if (overFlow != 0)
            {

            limitLengths(codeLens, leaves, computeOverflow(nodesFollowing));
            }

        return leaves;

        }

    private void assignCodes(byte[] codeLens, short[] leaves)
        throws ProviderException
        {

        int[] nextCode;

        //First level on the pyramid is always 0.
        leaves[0] = 0;
        //now assign the codes:
        int maxCode = 0;

        //note that nextCode[0] is always 0
        nextCode = new int[maxLength + 1];
        // nextCode[i] is the first code of length i, left-aligned in 16 bits; each length-i code
        // takes 2^(16 - i) of that space, so a complete set adds up to exactly 2^16. For lengths
        // {1,2,2}: nextCode[1] = 0, nextCode[2] = 0x8000, and the total is 0x8000 + 2 x 0x4000 =
        // 0x10000.
        for (int i = 1; i <= maxLength; i++)
            {
            nextCode[i] = maxCode;
            maxCode += leaves[i] << (16 - i);
            }
        if (maxCode != (1 << 16))
            throw new ProviderException(199
                , "Codes do not add up");

        //now compute the code:
        for (int i = 0; i < codeLens.length; i++)
                {
                // Symbols of equal length get consecutive codes in index order, and reversing puts
                // the code's first bit in bit 0, so the {1,2,2} case gives codes 0, 1 and 3.
                if (codeLens[i] != 0)
                        {
                        codes[i] = reverseBits(nextCode[codeLens[i]]);
                        nextCode[codeLens[i]] += (1 << (16 - codeLens[i]));
                        }
                }
        }

    private void fixEmptyTable()
        {
        // Gives a length of 1 to the first symbol with a nonzero frequency, or to symbol 0 if none
        // has one; codes is left untouched.
        int firstElement = 0;
        while (firstElement < frequencies.length && frequencies[firstElement] == 0)
            firstElement++;
        if (firstElement != frequencies.length)
            codeLengths[firstElement] = 1;
        else
            codeLengths[0] = 1;
        }

    }
