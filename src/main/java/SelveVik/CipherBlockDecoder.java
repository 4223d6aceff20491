/*
 * Decodes 16-byte blocks with a key that the constructor expands once into a 40-entry schedule and
 * a 1024-entry workspace. Every processBlock call reuses both on the inherited block, so one
 * instance can handle many blocks in turn.
 */
package SelveVik;

class CipherBlockDecoder
    extends DecryptingBlockCipher
{
    private int[] keySchedule, workspace;

    CipherBlockDecoder(byte[] key, byte[] iv, int mode, int padding, int feedbackSize)
    {
        super(iv, 16, 16, mode, padding, feedbackSize);
        keySchedule = new int[40];
        workspace = new int[1024];
        TwofishCore.expandKey(key, keySchedule, workspace);
        canReuseTransform = true;
        canTransformMultipleBlocks = true;
    }

    @Override
    protected void processBlock()
        throws Exception
    {
        // Modes 3 and 4 run the cipher in the forward direction.
        if (mode == 4 || mode == 3)
        {
            TwofishCore.encryptBlock(block, keySchedule, workspace);
        }
        else
        {
            TwofishCore.decryptBlock(block, keySchedule, workspace);
        }
    }
}
