package SelveVik;

/**
 * Resumable reader for a dynamic Huffman block header; it returns false when input runs out and
 * continues from headerStage on the next call.
 */
public class DynamicHuffmanDecoder
{

    /**
     * Static but filled in by each constructor call.
     */
    private static int[] CODE_LENGTH_ORDER = new int[19] ;
    private int numLitLenCodes, numDistCodes ;
    private byte[] literalLengths ;
    private byte[] distanceLengths ;
    private byte[] allLengths ;
    private byte[] codeLengthLengths ;
    private HuffmanTree codeLengthDecoder ;
    int position, currentSymbol ;
    byte reserved = 0 ;
    int headerStage, nextStep, numCodeLengthCodes ;
    /**
     * There is an order of code lengths. That is, lengths of code lengths aren't read
     * sequentially, but in this order:
     *
     * 16 17 18 0 8 7 9 6 10 5 11 4 12 3 13 2 14 1 15
     *
     * The lengths informed here are relative to code length. They are used to build
     * the 'code length code tree'.
     */
    public int[] codeLengthOrder()
    {
        int[] cento = new int[19] ;
        cento[0] = 16 ;
        cento[1] = 17 ;
        cento[2] = 18 ;
        cento[3] = 0 ;
        cento[4] = 8 ;
        cento[5] = 7 ;
        cento[6] = 9 ;
        cento[7] = 6 ;
        cento[8] = 10 ;
        cento[9] = 5 ;
        cento[10] = 11 ;
        cento[11] = 4 ;
        cento[12] = 12 ;
        cento[13] = 3 ;
        cento[14] = 13 ;
        cento[15] = 2 ;
        cento[16] = 14 ;
        cento[17] = 1 ;
        cento[18] = 15 ;
        return cento ;
    }

    public DynamicHuffmanDecoder()
    {
        // Resets only the header stage; create a new instance for each block.
        CODE_LENGTH_ORDER = codeLengthOrder() ;
        headerStage = 0 ;
    }

    /**
     * Fills destination from position onward. nextStep 6 means a symbol must be read, and 7 means
     * a symbol is held but not yet used, so a resumed call replays it.
     */
    boolean decodeLengths( BitReader bits, byte[] destination,
        HuffmanTree decoder ) throws ArrayIndexOutOfBoundsException
    {

        while( position < destination.length )
        {
            if( nextStep == 6 )
            {
                currentSymbol = decoder.decodeSymbol( bits ) ;
                if( currentSymbol == -1 )
                    return false ;
                nextStep = 7 ;
            }

            switch( currentSymbol )
            {
            // repetition (1)
            //
            // repeat the previous code length 3-6 times
            case 16 :
            {
                // Symbol 16 at position 0 reads before the array start and raises an exception,
                // which readHeader turns into a header error.
                byte last = destination[position - 1] ;
                int copySize =  3 + bits.readBitsQuiet( 2 )  ;
                if( copySize == 2 )
                    return false ;

                nextStep = 6 ;
                for( int i = 0 ; i < copySize ; i++ )
                {
                    // An oversized repeat overruns destination, which also surfaces as a header
                    // error.
                    destination[position++] = last ;
                }
                break ;
            }
            // repetition (2)
            //
            // repeat zero length 3-10 times
            case 17 :
            {
                int copySize =  3 + bits.readBitsQuiet( 3 )  ;
                if( copySize == 2 )
                    return false ;

                nextStep = 6 ;
                for( int i = 0 ; i < copySize ; i++ )
                {
                    destination[position++] = 0 ;
                }
                break ;
            }
            // repetition (3)
            //
            // repeat zero length 11-138 times
            case 18 :
            {
                int copySize =  11 + bits.readBitsQuiet( 7 )  ;
                if( copySize == 10 )
                    return false ;

                nextStep = 6 ;
                for( int i = 0 ; i < copySize ; i++ )
                {
                    destination[position++] = 0 ;
                }
                break ;
            }
            // other
            default :
                destination[position++] = ( byte )currentSymbol ;
                nextStep = 6 ;
                break ;
            }
        }
        return true ;
    }

    /**
     * The read header routine that will decode the header of the block.
     *
     * @return True if the decoding finished well.
     */
    public boolean readHeader( BitReader bits ) throws ProviderException
    {
        try
        {
            // Stages fall through on purpose; each stage records progress before it reads more
            // input.
            switch( headerStage )
            {
            case 0 :
                int raw = bits.readBits( 5 ) ;
                if( raw == -1 )
                    return false ;
                // Example: raw 29 gives 286 literal/length codes; distance counts run from 1 to
                // 32.
                numLitLenCodes = raw + 257 ;
                headerStage = 1 ;
            case 1 :
                raw = bits.readBits( 5 ) ;
                if( raw == -1 )
                    return false ;
                numDistCodes = raw + 1 ;
                headerStage = 2 ;
                // Both length sets are decoded as one run because repeat codes may cross the
                // boundary between them.
                allLengths = new byte[numLitLenCodes + numDistCodes] ;
            case 2 :
                raw = bits.readBits( 4 ) ;
                if( raw == -1 )
                    return false ;
                // From 4 to 19 code-length lengths, given in CODE_LENGTH_ORDER.
                numCodeLengthCodes = raw + 4 ;
                codeLengthLengths = new byte[19] ;
                position = 0 ;
                headerStage = 3 ;
            case 3 :
                while( position < numCodeLengthCodes )
                {
                    int cll = bits.readBitsQuiet( 3 ) ;
                    if( cll == -1 )
                        return false ;
                    codeLengthLengths[CODE_LENGTH_ORDER[position]] = ( byte )cll ;
                    position++ ;
                }
                //
                // Now we have the code lengths of the code lengths,
                // lets create the Huffman tree:
                codeLengthDecoder = new HuffmanTree( codeLengthLengths ) ;
                //
                // Lets proceed to decode the code lengths of the
                // literal/length and distance trees.
                position = 0 ;
                headerStage = 4 ;
                nextStep = 6 ;
            case 4 :
                if( decodeLengths( bits, allLengths, codeLengthDecoder ) )
                {
                    /**
                     * After you have decoded the code lengths of the both trees,
                     * you can construct the literal/length tree and distance
                     * tree.
                     */

                    // Lets decode the literal/length and distance trees
                    literalLengths = new byte[numLitLenCodes] ;
                    distanceLengths = new byte[numDistCodes] ;

                    // Lets copy the values
                    System.arraycopy( allLengths, 0, literalLengths, 0, literalLengths.length ) ;
                    // The distance lengths follow directly after the literal lengths.
                    System.arraycopy( allLengths, literalLengths.length, distanceLengths, 0,
                        distanceLengths.length ) ;
                }
                else
                    return false ;
            // The header is complete, and later calls return true immediately.
            default :
                return true ;
            }
        }
        catch( Exception e )
        {
            // Any other failure, including index overruns on malformed input, becomes error 101.
            if( e instanceof ProviderException )
                throw ( ProviderException )e ;
            throw new ProviderException( 101,
                "Error in file header" ) ;
        }
    }

    /**
     * Returns a Huffman tree constructed on the literal table of file. Must be called
     * after readHeader().
     *
     * @return A Huffman tree constructed on the literal table of file.
     */
    public HuffmanTree getLiteralTree() throws ProviderException
    {
        return new HuffmanTree( literalLengths ) ;
    }

    /**
     * Returns a Huffman tree constructed on the distance table of file. Must be called
     * after readHeader().
     *
     * @return A Huffman tree constructed on the distance table of file.
     */
    public HuffmanTree getDistanceTree() throws ProviderException
    {
        return new HuffmanTree( distanceLengths ) ;
    }

}
