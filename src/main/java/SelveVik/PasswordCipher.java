/*
 * Adapts CryptoUtil to the CryptoKey interface with a fixed password as the key: encrypt turns
 * UTF-8 text into Base64 ciphertext, and decrypt reverses it.
 */
package SelveVik;

class PasswordCipher extends CryptoKey {
    private final String password;
    
    public PasswordCipher(final String password) {
        // Nothing is checked here; a password longer than 16 characters fails only when encrypt or
        // decrypt is called.
        this.password = password;
    }
    
    public static PasswordCipher of(final String password) throws Exception {
        return new PasswordCipher(password);
    }
    
    @Override
    public String getName() {
        return "PASSWORD";
    }
    
    @Override
    public String encrypt(final String str) throws Exception {
        return CryptoUtil.encrypt(this.password, StringUtil.toUtf8Bytes(str));
    }
    
    @Override
    public String decrypt(final String str) throws Exception {
        return StringUtil.bytesToUtf8String(CryptoUtil.decrypt(this.password, str));
    }
    
    @Override
    public void clearSecret() {
    }
}
