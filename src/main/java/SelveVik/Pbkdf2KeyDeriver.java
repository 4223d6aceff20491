/*
 * Turns a password and salt into an encryption key, a MAC key and a two-byte iv. derive fills the
 * three arrays, which the getters then return; before the first derive they return null. The
 * inputs of the last derive are kept, so a repeat call with the same password, salt and key length
 * keeps the keys it already has.
 */
package SelveVik;

class Pbkdf2KeyDeriver
{
    byte[] encryptionKey = null;
    byte[] macKey = null;
    byte[] iv = null;

    int keyLength = 0;
    byte[] salt = new byte[0];
    byte[] password = new byte[0];

    boolean derived = false;

    public byte[] getEncryptionKey()
    {
        return encryptionKey;
    }

    public byte[] getMacKey()
    {
        return macKey;
    }

    public byte[] getIv()
    {
        return iv;
    }

    public Pbkdf2KeyDeriver()
    {
    }

    public void derive(byte[] password, byte[] salt, AesKeyStrength keyStrength) throws ProtocolException
    {
        // The byte-wise match is against the inputs of the last completed derive; on a match the
        // earlier keys stay in place.
        if (StringUtil2.arraysEqual(password, this.password) && StringUtil2.arraysEqual(salt, this.salt) && keyLength == keyStrength.getKeyLength())
        {
            return;
        }

        int keyLen = keyStrength.getKeyLength();

        // Both keys plus two iv bytes in one buffer. Example: key length 16 gives 34 bytes, split
        // as 0-15, 16-31 and 32-33.
        byte[] keys = new byte[2 + 2 * keyLen];

        Pbkdf1Deriver tptPBKDF1 = new Pbkdf1Deriver();
        tptPBKDF1.setAlgorithm("hmacsha1");
        tptPBKDF1.setPassword(StringUtil2.bytesToString(password));
        tptPBKDF1.setSalt(salt);

        // Derive the material for the encryption key, the MAC key and the iv
        tptPBKDF1.deriveIntoWithOrder(1000, keys, null, false);

        // copy the keys to their destinations
        encryptionKey = new byte[keyLen];
        macKey = new byte[keyLen];
        iv = new byte[2];

        System.arraycopy(keys, 0, encryptionKey, 0, keyLen);
        System.arraycopy(keys, keyLen, macKey, 0, keyLen);
        System.arraycopy(keys, 2 * keyLen, iv, 0, 2);

        // Recorded last, so the cache check only matches inputs whose keys were fully copied out.
        // The caller's arrays are kept by reference, so changing them later changes what the check
        // compares against.
        this.password = password;
        this.salt = salt;
        keyLength = keyStrength.getKeyLength();
    }

}
