package SelveVik;

/**
 * 8-byte block mode whose 18 round keys and four 256-entry tables come from CipherCore.a.
 */
class BlockCipherMode2 extends CtrBaseCipher
{
    private int[] roundKeys = new int[18];
    private int[] tableA = new int[256];
    private int[] tableB = new int[256];
    private int[] tableC = new int[256];
    private int[] tableD = new int[256];

    BlockCipherMode2 ( byte[] key, byte[] iv, int mode, int pattern,
        int keyLength )
    {

        super ( iv, 8, 8, mode, pattern, keyLength );

        CipherCore.a(key, roundKeys, tableA, tableB, tableC, tableD);

        this.b = true;
        this.c = true;
    }

    @Override
    protected void processBlock ( ) throws Exception
    {
        // Modes 3 and 4 use CipherCore.b; every other mode uses CipherCore.c.
        if (i != 4 &&
            i != 3)
            CipherCore.c(g, roundKeys, tableA, tableB, tableC, tableD);
        else
            CipherCore.b(g, roundKeys, tableA, tableB, tableC, tableD);
    }
}
