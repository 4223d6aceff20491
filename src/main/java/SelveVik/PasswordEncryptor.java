package SelveVik;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The password-based encryptor component under PemEncryptor: the key comes from Key, or is derived
 * from Password and Salt with PBKDF2 (RFC 8018 5.2, HMAC with Digest, Iterations rounds); data is
 * optionally deflated (RFC 1951), encrypted with Cipher in CBC mode with PKCS#7 padding and a
 * random IV, and written as salt || IV || ciphertext in Format: PEM (RFC 7468 text with Label;
 * Armored adds the RFC 1421 Proc-Type/DEK-Info headers), BASE64, HEX or RAW.
 */
public class PasswordEncryptor extends CryptoConfigBase {
  private static final int DEFAULT_SALT_LENGTH = 16;

  private final Object owner;
  private boolean armored = false;
  private byte[] key = new byte[0];
  /** When set, decrypt refuses input that is not in the set format (PEM with another label...). */
  private boolean strict = false;
  private String cipher = "3DES";
  private int iterations = 1;
  private String password = "";
  private byte[] salt = new byte[0];
  private String label = "";
  private String format = "PEM";
  private String digest = "SHA256";
  private boolean compressed = false;
  private boolean appendNewline = false;

  public PasswordEncryptor(Object owner, Object sync) {
    super(sync);
    this.owner = owner;
  }

  public Object getOwner() { return owner; }

  // ---- settings

  public boolean isArmored() { return armored; }
  public void setArmored(boolean value) { armored = value; }
  public byte[] getKey() { return key.clone(); }
  public void setKey(byte[] value) { key = value == null ? new byte[0] : value.clone(); }
  public boolean isStrict() { return strict; }
  public void setStrict(boolean value) { strict = value; }
  public String getCipher() { return cipher; }

  public void setCipher(String value) throws ProviderException {
    transformation(value);
    cipher = value;
  }

  public int getIterations() { return iterations; }

  public void setIterations(int value) throws ProviderException {
    if (value < 1) {
      throw new ProviderException(202, "Iterations must be at least 1.");
    }
    iterations = value;
  }

  public void setPassword(String value) { password = value == null ? "" : value; }
  public byte[] getSalt() { return salt.clone(); }
  public void setSalt(byte[] value) { salt = value == null ? new byte[0] : value.clone(); }
  public String getLabel() { return label; }
  public void setLabel(String value) { label = value == null ? "" : value; }
  public String getFormat() { return format; }

  public void setFormat(String value) throws ProviderException {
    String f = value == null ? "" : value.toUpperCase();
    if (!f.equals("PEM") && !f.equals("BASE64") && !f.equals("HEX") && !f.equals("RAW")) {
      throw new ProviderException(202, "Unsupported format: " + value);
    }
    format = f;
  }

  public String getDigest() { return digest; }

  public void setDigest(String value) throws ProviderException {
    macName(value);
    digest = value;
  }

  public boolean isCompressed() { return compressed; }
  public void setCompressed(boolean value) { compressed = value; }
  public boolean isAppendNewline() { return appendNewline; }
  public void setAppendNewline(boolean value) { appendNewline = value; }

  // ---- encrypt / decrypt

  public byte[] encrypt(byte[] data) throws ProviderException {
    try {
      byte[] s = salt.length > 0 ? salt : random(DEFAULT_SALT_LENGTH);
      String[] t = transformation(cipher);
      Cipher c = Cipher.getInstance(t[0] + "/CBC/PKCS5Padding");
      byte[] iv = random(c.getBlockSize());
      c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deriveKey(s, Integer.parseInt(t[1])), t[0]), new IvParameterSpec(iv));
      byte[] body = c.doFinal(compressed ? deflate(data) : data);
      byte[] out = new byte[s.length + iv.length + body.length];
      System.arraycopy(s, 0, out, 0, s.length);
      System.arraycopy(iv, 0, out, s.length, iv.length);
      System.arraycopy(body, 0, out, s.length + iv.length, body.length);
      return encode(out, t[2], iv);
    } catch (GeneralSecurityException ex) {
      throw new ProviderException(ex, 300, "Encryption failed: " + ex.getMessage());
    }
  }

  public byte[] decrypt(byte[] data) throws ProviderException {
    try {
      byte[] in = decode(data);
      String[] t = transformation(cipher);
      Cipher c = Cipher.getInstance(t[0] + "/CBC/PKCS5Padding");
      int saltLength = salt.length > 0 ? salt.length : DEFAULT_SALT_LENGTH;
      int ivLength = c.getBlockSize();
      if (in.length < saltLength + ivLength) {
        throw new ProviderException(301, "The encrypted data is too short.");
      }
      byte[] s = java.util.Arrays.copyOfRange(in, 0, saltLength);
      byte[] iv = java.util.Arrays.copyOfRange(in, saltLength, saltLength + ivLength);
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey(s, Integer.parseInt(t[1])), t[0]), new IvParameterSpec(iv));
      byte[] plain = c.doFinal(in, saltLength + ivLength, in.length - saltLength - ivLength);
      return compressed ? inflate(plain) : plain;
    } catch (GeneralSecurityException ex) {
      throw new ProviderException(ex, 301, "Decryption failed: " + ex.getMessage());
    }
  }

  /** The JCE algorithm, the key length in bytes and the RFC 1421 DEK-Info name of a Cipher value. */
  private static String[] transformation(String name) throws ProviderException {
    String n = name == null ? "" : name.toUpperCase().replace("-", "");
    switch (n) {
      case "3DES": case "DESEDE": case "TRIPLEDES": return new String[] {"DESede", "24", "DES-EDE3-CBC"};
      case "DES": return new String[] {"DES", "8", "DES-CBC"};
      case "AES": case "AES256": return new String[] {"AES", "32", "AES-256-CBC"};
      case "AES128": return new String[] {"AES", "16", "AES-128-CBC"};
      case "AES192": return new String[] {"AES", "24", "AES-192-CBC"};
      default: throw new ProviderException(202, "Unsupported cipher: " + name);
    }
  }

  private static String macName(String digestName) throws ProviderException {
    String n = digestName == null ? "" : digestName.toUpperCase().replace("-", "");
    switch (n) {
      case "SHA1": case "SHA256": case "SHA384": case "SHA512": return "PBKDF2WithHmac" + n;
      default: throw new ProviderException(202, "Unsupported digest: " + digestName);
    }
  }

  private byte[] deriveKey(byte[] s, int length) throws GeneralSecurityException, ProviderException {
    if (key.length > 0) {
      if (key.length != length) {
        throw new ProviderException(202, "The key must be " + length + " bytes for " + cipher + ".");
      }
      return key;
    }
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), s, iterations, length * 8);
    try {
      return SecretKeyFactory.getInstance(macName(digest)).generateSecret(spec).getEncoded();
    } finally {
      spec.clearPassword();
    }
  }

  private byte[] encode(byte[] raw, String dekName, byte[] iv) {
    String text;
    switch (format) {
      case "RAW":
        return raw;
      case "HEX":
        text = java.util.HexFormat.of().formatHex(raw);
        break;
      case "BASE64":
        text = Base64.getEncoder().encodeToString(raw);
        break;
      default: {
        String l = label.length() > 0 ? label : "ENCRYPTED DATA";
        StringBuilder sb = new StringBuilder("-----BEGIN ").append(l).append("-----\r\n");
        if (armored) {
          sb.append("Proc-Type: 4,ENCRYPTED\r\nDEK-Info: ").append(dekName).append(',')
              .append(java.util.HexFormat.of().withUpperCase().formatHex(iv)).append("\r\n\r\n");
        }
        sb.append(Base64.getMimeEncoder(64, new byte[] {'\r', '\n'}).encodeToString(raw));
        sb.append("\r\n-----END ").append(l).append("-----");
        text = sb.toString();
        break;
      }
    }
    return StringUtil.toBytes(appendNewline ? text + "\r\n" : text);
  }

  private byte[] decode(byte[] data) throws ProviderException {
    if (format.equals("RAW")) {
      return data;
    }
    String text = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1).trim();
    try {
      if (format.equals("HEX")) {
        return java.util.HexFormat.of().parseHex(text);
      }
      if (text.startsWith("-----BEGIN ")) {
        int end = text.indexOf("-----", 11);
        String l = text.substring(11, end);
        if (strict && format.equals("PEM") && label.length() > 0 && !l.equals(label)) {
          throw new ProviderException(301, "Unexpected PEM label: " + l);
        }
        String body = text.substring(end + 5, text.lastIndexOf("-----END "));
        int headers = body.indexOf("\n\n") >= 0 ? body.indexOf("\n\n") : body.indexOf("\r\n\r\n");
        if (body.contains("Proc-Type:") && headers >= 0) {
          body = body.substring(headers);
        }
        text = body;
      } else if (strict && format.equals("PEM")) {
        throw new ProviderException(301, "The data is not PEM encoded.");
      }
      return Base64.getMimeDecoder().decode(text);
    } catch (IllegalArgumentException | StringIndexOutOfBoundsException ex) {
      throw new ProviderException(ex, 301, "The data is not in the " + format + " format.");
    }
  }

  private static byte[] random(int length) {
    byte[] b = new byte[length];
    new SecureRandom().nextBytes(b);
    return b;
  }

  private static byte[] deflate(byte[] data) {
    Deflater d = new Deflater();
    d.setInput(data);
    d.finish();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    while (!d.finished()) {
      out.write(buf, 0, d.deflate(buf));
    }
    d.end();
    return out.toByteArray();
  }

  private static byte[] inflate(byte[] data) throws ProviderException {
    Inflater i = new Inflater();
    i.setInput(data);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    try {
      while (!i.finished()) {
        int n = i.inflate(buf);
        if (n == 0 && (i.needsInput() || i.needsDictionary())) {
          throw new ProviderException(301, "The compressed data is truncated.");
        }
        out.write(buf, 0, n);
      }
    } catch (DataFormatException ex) {
      throw new ProviderException(ex, 301, "The compressed data is corrupt.");
    } finally {
      i.end();
    }
    return out.toByteArray();
  }
}
