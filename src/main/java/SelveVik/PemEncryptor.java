/*
 * Preconfigures a PasswordEncryptor for PEM output with 3DES, SHA256, one iteration and an empty
 * password, salt, key and label, then exposes its lookup through encrypt and config. Each listener
 * callback is forwarded to the optional wrapped listener and dropped when none is set.
 */
package SelveVik;

public class PemEncryptor implements X12ParseListener {
   private PasswordEncryptor encryptor = null;
   private X12ParseListener listener = null;

   public PemEncryptor() {
      this(null);
   }

   public PemEncryptor(X12ParseListener listener) {
      this(listener, null);
   }

   public PemEncryptor(X12ParseListener listener, Object owner) {
      this.listener = listener;

      try {
         // With no owner given, the encryptor is handed this object in both positions.
         this.encryptor = new PasswordEncryptor(this, owner == null ? this : owner);
         // initializing stays true while the defaults are applied and is cleared afterwards.
         this.encryptor.initializing = true;
         this.encryptor.onStatus(false);
         this.encryptor.setArmored(false);
         this.encryptor.setKey(new byte[0]);
         this.encryptor.setStrict(false);
         this.encryptor.setCipher("3DES");
         this.encryptor.setIterations(1);
         this.encryptor.setPassword("");
         this.encryptor.setSalt(new byte[0]);
         this.encryptor.setLabel("");
         this.encryptor.setFormat("PEM");
         this.encryptor.setDigest("SHA256");
         this.encryptor.setCompressed(false);
         this.encryptor.setAppendNewline(false);
      } catch (ProviderException e) {
      }

      this.encryptor.initializing = false;
   }

   public String encrypt(String value) {
      try {
         // A ProviderException from the lookup is rethrown wrapped in the unchecked
         // ErrorCodeException.
         return this.encryptor.getConfigValueByName(value);
      } catch (ProviderException e) {
         throw new ErrorCodeException(e);
      }
   }

   @Override
   public void reportError(int code, String message) {
      // Without a listener the report is silently dropped; the other callbacks below behave the
      // same.
      if (this.listener != null) {
         this.listener.reportError(code, message);
      }

   }

   @Override
   public void reportErrorDetail(int code, String message, String detail) {
      if (this.listener != null) {
         this.listener.reportErrorDetail(code, message, detail);
      }

   }

   @Override
   public void reportElement(String segment, String element, String name, String value) {
      if (this.listener != null) {
         this.listener.reportElement(segment, element, name, value);
      }

   }

   @Override
   public void reportBinaryElement(String segment, String element, String name, byte[] value) {
      if (this.listener != null) {
         this.listener.reportBinaryElement(segment, element, name, value);
      }

   }

   // The names SslConfigHelper calls.
   public String config(String setting) { return encrypt(setting); }
}
