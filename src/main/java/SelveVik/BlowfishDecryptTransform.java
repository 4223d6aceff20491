package SelveVik;

/**
 * The decrypting Blowfish transform: 18 round keys and four 256-entry tables from BlowfishCore.
 */
class BlowfishDecryptTransform extends CtrBaseCipher
{
    private int[] roundKeys = new int[18];
    private int[] tableA = new int[256];
    private int[] tableB = new int[256];
    private int[] tableC = new int[256];
    private int[] tableD = new int[256];

    BlowfishDecryptTransform ( byte[] key, byte[] iv, int mode, int pattern,
        int keyLength )
    {

        super ( iv, 8, 8, mode, pattern, keyLength );

        BlowfishCore.expandKey(key, roundKeys, tableA, tableB, tableC, tableD);

        this.canReuseTransform = true;
        this.canTransformMultipleBlocks = true;
    }

    @Override
    protected void processBlock ( ) throws Exception
    {
        // Modes 3 and 4 run the cipher forward; every other mode runs it backward.
        if (mode != 4 &&
            mode != 3)
            BlowfishCore.decryptBlock(block, roundKeys, tableA, tableB, tableC, tableD);
        else
            BlowfishCore.encryptBlock(block, roundKeys, tableA, tableB, tableC, tableD);
    }
}
