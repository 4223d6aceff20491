/*
 * ChaCha20 stream transform over 64-byte blocks. The engine is keyed once with the key, IV,
 * starting counter and round count, and processBlock then passes each buffered block to it.
 */
package SelveVik;

class StreamCipherMode extends CtrBaseCipher
{
    private ChaCha20Engine engine = new ChaCha20Engine ( );

    StreamCipherMode ( byte[] key, byte[] IV, int pattern, int keyLength,
        long startCounter, int rounds )
    {
        super ( IV, 64, 64, pattern, keyLength, 64 );

        engine.initialize ( key, IV, startCounter, rounds );

        this.streamMode = true;
        this.canReuseTransform = true;
        this.canTransformMultipleBlocks = true;
    }

    @Override
    protected void processBlock ( ) throws Exception
    {
        engine.process( block );
    }
}
