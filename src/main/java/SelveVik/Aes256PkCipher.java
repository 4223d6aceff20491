/*
 * Holds a 32-byte key and encrypts or decrypts UTF-8 text through a PayloadCipher, with Base64
 * text on the outside. The key comes either from Base64 text of at least 32 bytes or, failing
 * that, from decodeKey applied to the string as a password. getName tells these two origins apart.
 */
package SelveVik;

class Aes256PkCipher extends CryptoKey
{
    private final byte[] key;
    private final PayloadCipher cipher = new PayloadCipher();
    private final boolean versioned;

    private Aes256PkCipher(final byte[] keyBytes, final boolean versioned) throws Exception {
        this.key = keyBytes;
        this.versioned = versioned;
    }

    public static Aes256PkCipher fromPassword(final String password) throws Exception {
        // Only the first 32 of the 48 derived bytes become the key; the rest are dropped.
        final byte[] randomKey = decodeKey(password, 48);
        final byte[] truncated = new byte[32];
        System.arraycopy(randomKey, 0, truncated, 0, 32);
        return new Aes256PkCipher(truncated, false);
    }

    public static Aes256PkCipher fromEncodedKey(final String encodedKey) throws Exception {
        try {
            final byte[] decoded = StringUtil.decodeBase64Bytes(encodedKey);
            // Shorter decodes, a null result and decoding errors all fall through to treating the
            // same string as a password.
            if (decoded != null && decoded.length >= 32) {
                final byte[] keyBytes = new byte[32];
                System.arraycopy(decoded, 0, keyBytes, 0, 32);
                return new Aes256PkCipher(keyBytes, true);
            }
        }
        catch (final Exception ex) {}
        return fromPassword(encodedKey);
    }

    @Override
    public String getName() {
        return this.versioned ? "AES256PKNEW" : "AES256PK";
    }

    @Override
    public String encrypt(final String text) throws Exception {
        final byte[] plaintext = StringUtil.getBytes(text, "utf-8");
        return StringUtil.encodeBase64String(this.cipher.encrypt(this.key, plaintext));
    }

    @Override
    public String decrypt(final String encodedData) throws Exception {
        // Expects Base64 of what encrypt returned.
        final byte[] ciphertext = StringUtil.decodeBase64Bytes(encodedData);
        return StringUtil.decode(this.cipher.decrypt(this.key, ciphertext), "utf-8");
    }

    @Override
    public void clearSecret() {
    }
}
