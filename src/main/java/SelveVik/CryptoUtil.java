/*
 * Encrypts and decrypts with SymmetricCipher, using a short password padded to 16 characters as
 * key material and exchanging ciphertext as Base64 text. Both methods wrap any cipher failure in
 * an SQL exception.
 */
package SelveVik;

public class CryptoUtil extends CertUtil {
    private static SessionWrapper engine = new SessionWrapper();
    
    public static String encrypt(String value, final byte[] bytes) throws Exception {
        // The limit counts characters, not UTF-8 bytes. Shorter passwords are padded with spaces:
        // "abc" becomes "abc" followed by 13 spaces.
        if (value.length() > 16) {
            throw SqlExceptions.create(new ErrorDetails("The password of encrypt should be less than 16 bit."));
        }
        if (value.length() < 16) {
            value = padRight(value, ' ', 16);
        }
        try {
            final SymmetricCipher aes = new SymmetricCipher();
            final byte[] passwordBytes = StringUtil.getBytes(value, "utf-8");
            aes.setAesKey(passwordBytes, 0, passwordBytes.length);
            aes.setMode(1);
            aes.setPadding(0);
            aes.setKey(bytes);
            aes.dispose();
            return StringUtil.encodeBase64String(aes.getResult());
        }
        catch (Exception e) {
            throw SqlExceptions.wrap(e, new ErrorDetails("Unable to decrypt value: " + e.getMessage()));
        }
    }
    
    public static byte[] decrypt(String value, final String string) throws Exception {
        if (value.length() > 16) {
            throw SqlExceptions.create(new ErrorDetails("The password of decrypt should be less than 16 bit."));
        }
        if (value.length() < 16) {
            value = padRight(value, ' ', 16);
        }
        try {
            final SymmetricCipher aes = new SymmetricCipher();
            aes.setMode(1);
            aes.setPadding(0);
            aes.setIvText(value);
            // The input is Base64 text, as produced by encrypt.
            aes.setKey(StringUtil.decodeBase64Bytes(string));
            aes.init();
            return aes.getResult();
        }
        catch (Exception e) {
            throw SqlExceptions.wrap(e, new ErrorDetails("Unable to decrypt value: " + e.getMessage()));
        }
    }
    
    public static String padRight(final String text, final char pad, final int totalWidth) {
        String padded = text;
        // Appends one pad character for each missing position; text already at or beyond
        // totalWidth is returned unchanged.
        for (int i = text.length(); i < totalWidth; ++i) {
            padded += pad;
        }
        return padded;
    }
}
