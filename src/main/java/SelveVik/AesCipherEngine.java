package SelveVik;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES component behind SymmetricCipher, over the JDK's AES. setAesKey takes the AES key, setData
 * the data, and setIv the IV; dispose() encrypts
 * that data and init() decrypts it, leaving the outcome in getResult(). encrypt/decrypt transform a
 * buffer directly; stateful calls keep the chaining state for the next call, and the first
 * non-stateful call ends the message (padding).
 * Modes: 0 CBC, 1 ECB, 2 OFB, 3 CFB, 4 CTS, 5 8-bit OFB, 6 GCM (tag appended), 7 8-bit CFB, 8 CTR,
 * 9 XTS (IEEE 1619: a double-length key, the IV is the tweak). Paddings (ECB and CBC only):
 * 0 PKCS7, 1 zeros, 2 none, 3 ANSI X9.23, 4 ISO 10126. An empty IV counts as sixteen zero bytes.
 */
public class AesCipherEngine extends CryptoConfigBase {

    private SymmetricCipherListener listener = null;
    private int mode = 0;
    private int padding = 0;
    private byte[] data = new byte[0];
    private byte[] iv = new byte[0];
    private byte[] aesKey = new byte[0];
    private boolean strict = false;
    private boolean hmacEnabled = false;
    private byte[] result = new byte[0];

    /** The open stateful message: its cipher, direction, bytes taken so far, held-back output. */
    private Cipher running = null;
    private boolean runningEncrypt;
    private long runningLength;
    private byte[] heldBack = new byte[0];

    public AesCipherEngine(Object listener, Object owner) {
        super(owner);
        if (listener instanceof SymmetricCipherListener) {
            this.listener = (SymmetricCipherListener) listener;
        }
    }

    public void setMode(int mode) throws ProviderException {
        if (mode < 0 || mode > 9)
            throw new ProviderException("Invalid cipher mode: " + mode);
        this.mode = mode;
        running = null;
    }

    public int getMode() {
        return mode;
    }

    /** The mode by its name (CBC, ECB, OFB, CFB, CTS, 8OFB, GCM, 8CFB, CTR, XTS); empty keeps it. */
    public void setModeByName(String name) throws ProviderException {
        if (name == null || name.length() == 0)
            return;
        String[] names = { "CBC", "ECB", "OFB", "CFB", "CTS", "8OFB", "GCM", "8CFB", "CTR", "XTS" };
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                setMode(i);
                return;
            }
        }
        throw new ProviderException("The Enum string value '" + name + "' is invalid.");
    }

    public void setPadding(int padding) throws ProviderException {
        if (padding < 0 || padding > 4)
            throw new ProviderException("Invalid padding mode: " + padding);
        this.padding = padding;
        running = null;
    }

    public int getPadding() {
        return padding;
    }

    /** The padding by its name (PKCS7, ZEROS, NONE, ANSIX923, ISO10126); empty keeps it. */
    public void setPaddingByName(String name) throws ProviderException {
        if (name == null || name.length() == 0)
            return;
        String[] names = { "PKCS7", "ZEROS", "NONE", "ANSIX923", "ISO10126" };
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                setPadding(i);
                return;
            }
        }
        throw new ProviderException("The Enum string value '" + name + "' is invalid.");
    }

    /** The data to transform. */
    public void setData(byte[] value) throws ProviderException {
        data = value == null ? new byte[0] : value;
    }

    public void setIv(byte[] value) throws ProviderException {
        iv = value == null ? new byte[0] : value;
        running = null;
    }

    /** The IV as text in the component's charset. */
    public void setIvText(String value) throws ProviderException {
        setIv(StringUtil.toBytes(value == null ? "" : value, getCharset()));
    }

    /** The AES key. */
    public void setAesKey(byte[] value) throws ProviderException {
        aesKey = value == null ? new byte[0] : value;
        running = null;
    }

    /** With strict set, a key of another length than AES takes is refused instead of fitted. */
    public void setStrict(boolean strict) throws ProviderException {
        this.strict = strict;
    }

    /** Kept as a setting; nothing the callers run turns it on. */
    public void setHmacEnabled(boolean enabled) throws ProviderException {
        hmacEnabled = enabled;
    }

    public boolean isHmacEnabled() {
        return hmacEnabled;
    }

    public byte[] getResult() {
        return result;
    }

    /** Encrypts the data into the result. */
    public void dispose() throws ProviderException {
        running = null;
        result = encrypt(data, false);
    }

    /** Decrypts the data into the result. */
    public void init() throws ProviderException {
        running = null;
        result = decrypt(data, false);
    }

    public byte[] encrypt(byte[] input, boolean stateful) throws ProviderException {
        return transform(true, input == null ? new byte[0] : input, stateful);
    }

    public byte[] decrypt(byte[] input, boolean stateful) throws ProviderException {
        return transform(false, input == null ? new byte[0] : input, stateful);
    }

    private boolean padded() {
        return (mode == 0 || mode == 1) && padding != 2;
    }

    private byte[] transform(boolean encrypt, byte[] input, boolean stateful) throws ProviderException {
        if (mode == 9) {
            if (stateful)
                throw new ProviderException("XTS mode works on whole data units only.");
            return xts(encrypt, input);
        }
        try {
            if (running == null || runningEncrypt != encrypt) {
                running = newCipher(encrypt);
                runningEncrypt = encrypt;
                runningLength = 0;
                heldBack = new byte[0];
            }
            Cipher cipher = running;
            if (stateful) {
                runningLength += input.length;
                byte[] out = cipher.update(input);
                out = out == null ? new byte[0] : out;
                if (!encrypt && padded()) {
                    // The last block may carry the padding: keep it until the message ends.
                    byte[] all = concat(heldBack, out);
                    int keep = Math.min(16, all.length);
                    heldBack = Arrays.copyOfRange(all, all.length - keep, all.length);
                    return Arrays.copyOf(all, all.length - keep);
                }
                return out;
            }
            running = null;
            long total = runningLength + input.length;
            byte[] out;
            if (encrypt && padded()) {
                out = cipher.doFinal(concat(input, pad((int) (total % 16))));
            } else if (encrypt && (mode == 0 || mode == 1) && total % 16 != 0) {
                throw new ProviderException("The data length must be a multiple of the block size.");
            } else {
                out = cipher.doFinal(input);
            }
            if (!encrypt && padded()) {
                out = unpad(concat(heldBack, out));
            } else if (!encrypt) {
                out = concat(heldBack, out);
            }
            heldBack = new byte[0];
            return out;
        } catch (GeneralSecurityException e) {
            running = null;
            throw new ProviderException(e, e.getMessage());
        }
    }

    private Cipher newCipher(boolean encrypt) throws GeneralSecurityException, ProviderException {
        String[] transforms = { "AES/CBC/NoPadding", "AES/ECB/NoPadding", "AES/OFB/NoPadding", "AES/CFB/NoPadding",
                "AES/CTS/NoPadding", "AES/OFB8/NoPadding", "AES/GCM/NoPadding", "AES/CFB8/NoPadding", "AES/CTR/NoPadding" };
        Cipher cipher = Cipher.getInstance(transforms[mode]);
        SecretKeySpec key = new SecretKeySpec(fitKey(aesKey), "AES");
        int op = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (mode == 1) {
            cipher.init(op, key);
        } else if (mode == 6) {
            cipher.init(op, key, new GCMParameterSpec(128, iv.length == 0 ? new byte[12] : iv));
        } else {
            cipher.init(op, key, new IvParameterSpec(fitIv()));
        }
        return cipher;
    }

    private byte[] fitIv() {
        return iv.length == 16 ? iv : Arrays.copyOf(iv, 16);
    }

    /** The key as AES takes it: 16, 24 or 32 bytes; shorter keys are zero-filled, longer cut. */
    private byte[] fitKey(byte[] k) throws ProviderException {
        if (k.length == 16 || k.length == 24 || k.length == 32)
            return k;
        if (strict || k.length == 0)
            throw new ProviderException("Invalid key length: " + k.length * 8 + " bits.");
        return Arrays.copyOf(k, k.length < 16 ? 16 : k.length < 24 ? 24 : 32);
    }

    private byte[] pad(int used) {
        int n = 16 - used;
        if (padding == 1 && used == 0)
            return new byte[0];
        byte[] p = new byte[n];
        if (padding == 0) {
            Arrays.fill(p, (byte) n);
        } else if (padding == 3) {
            p[n - 1] = (byte) n;
        } else if (padding == 4) {
            RandomBytes.fillRandom(p, 0, n - 1);
            p[n - 1] = (byte) n;
        }
        return p;
    }

    private byte[] unpad(byte[] b) throws ProviderException {
        if (b.length == 0)
            return b;
        if (padding == 1) {
            int end = b.length;
            while (end > 0 && b[end - 1] == 0)
                end--;
            return Arrays.copyOf(b, end);
        }
        int n = b[b.length - 1] & 0xFF;
        if (n < 1 || n > 16 || n > b.length)
            throw new ProviderException("Invalid padding.");
        if (padding == 0) {
            for (int i = b.length - n; i < b.length; i++)
                if ((b[i] & 0xFF) != n)
                    throw new ProviderException("Invalid padding.");
        } else if (padding == 3) {
            for (int i = b.length - n; i < b.length - 1; i++)
                if (b[i] != 0)
                    throw new ProviderException("Invalid padding.");
        }
        return Arrays.copyOf(b, b.length - n);
    }

    /** XTS-AES (IEEE 1619) over one data unit, with ciphertext stealing for a partial last block. */
    private byte[] xts(boolean encrypt, byte[] input) throws ProviderException {
        int half = aesKey.length / 2;
        if (aesKey.length % 2 != 0 || (half != 16 && half != 32))
            throw new ProviderException("Invalid key length for XTS: " + aesKey.length * 8 + " bits.");
        if (input.length < 16)
            throw new ProviderException("XTS needs at least one block of data.");
        try {
            Cipher k1 = Cipher.getInstance("AES/ECB/NoPadding");
            k1.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, 0, half, "AES"));
            Cipher k2 = Cipher.getInstance("AES/ECB/NoPadding");
            k2.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, half, half, "AES"));
            byte[] t = k2.doFinal(fitIv());
            byte[] out = new byte[input.length];
            int blocks = input.length / 16, rest = input.length % 16;
            int whole = rest == 0 ? blocks : blocks - 1;
            for (int j = 0; j < whole; j++) {
                xtsBlock(k1, input, j * 16, out, j * 16, t);
                multiplyAlpha(t);
            }
            if (rest != 0) {
                int last = whole * 16;
                byte[] t2 = t.clone();
                multiplyAlpha(t2);
                // Encryption takes the tweaks in order; decryption undoes the stolen block first.
                byte[] first = encrypt ? t : t2, second = encrypt ? t2 : t;
                byte[] cc = new byte[16];
                xtsBlock(k1, input, last, cc, 0, first);
                byte[] pp = cc.clone();
                System.arraycopy(input, last + 16, pp, 0, rest);
                System.arraycopy(cc, 0, out, last + 16, rest);
                xtsBlock(k1, pp, 0, out, last, second);
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e, e.getMessage());
        }
    }

    private static void xtsBlock(Cipher c, byte[] in, int inOff, byte[] out, int outOff, byte[] t)
            throws GeneralSecurityException {
        byte[] b = new byte[16];
        for (int i = 0; i < 16; i++)
            b[i] = (byte) (in[inOff + i] ^ t[i]);
        b = c.doFinal(b);
        for (int i = 0; i < 16; i++)
            out[outOff + i] = (byte) (b[i] ^ t[i]);
    }

    /** The tweak times alpha in GF(2^128), little-endian as IEEE 1619 orders it. */
    private static void multiplyAlpha(byte[] t) {
        int carry = 0;
        for (int i = 0; i < 16; i++) {
            int v = t[i] & 0xFF;
            t[i] = (byte) ((v << 1) | carry);
            carry = v >>> 7;
        }
        if (carry != 0)
            t[0] ^= (byte) 0x87;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
