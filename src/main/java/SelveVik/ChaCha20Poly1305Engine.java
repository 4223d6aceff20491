package SelveVik;

/**
 * ChaCha20-Poly1305 (RFC 8439) for ChaCha20Poly1305CipherSpec's transforms: the Poly1305 key is the first
 * keystream block at the initial counter, the data runs from the next counter, and the tag covers
 * the associated data and the ciphertext. setNoPadding(true) selects the older construction
 * without zero padding, each part followed by its 64-bit length; setKeyBits picks the ChaCha20
 * variant ChaCha20Engine takes (0 for ChaCha20, else the extended nonce).
 */
class ChaCha20Poly1305Engine {
    private byte[] key;
    private byte[] iv;
    private byte[] aad = new byte[0];
    private byte[] expectedTag;
    private byte[] tag = new byte[0];
    private int tagBytes = 16;
    private long initialCounter;
    private boolean encrypt;
    private boolean noPadding;
    private int variant;

    private ChaCha20Engine cipher;
    private Poly1305 mac;
    private long dataLength;
    private boolean started;

    public void initialize(byte[] key, byte[] iv, byte[] aad, byte[] tag, int tagLength, long initialCounter, boolean encrypt) {
        this.key = key;
        this.iv = iv;
        this.aad = aad == null ? new byte[0] : aad;
        this.expectedTag = tag;
        // A length above 16 is given in bits.
        this.tagBytes = tagLength > 16 ? tagLength / 8 : (tagLength > 0 ? tagLength : 16);
        this.initialCounter = initialCounter;
        this.encrypt = encrypt;
        this.started = false;
    }

    public void reinitialize(byte[] key, byte[] iv, byte[] aad, int tagLength) {
        initialize(key, iv, aad, expectedTag, tagLength, initialCounter, encrypt);
    }

    public void setNoPadding(boolean noPadding) {
        this.noPadding = noPadding;
    }

    public void setKeyBits(int variant) {
        this.variant = variant;
    }

    public void setTag(byte[] tag) {
        this.expectedTag = tag;
    }

    public byte[] getTag() {
        return encrypt ? tag : expectedTag;
    }

    private void start() throws ProtocolException {
        if (started) {
            return;
        }
        ChaCha20Engine keyStream = new ChaCha20Engine();
        keyStream.initialize(key, iv, initialCounter, variant);
        byte[] polyKey = new byte[64];
        keyStream.process(polyKey);
        byte[] oneTimeKey = new byte[32];
        System.arraycopy(polyKey, 0, oneTimeKey, 0, 32);
        mac = new Poly1305();
        mac.setKey(oneTimeKey);
        cipher = new ChaCha20Engine();
        cipher.initialize(key, iv, initialCounter + 1, variant);
        macPart(aad, 0, aad.length);
        if (noPadding) {
            macLength(aad.length);
        } else {
            macPad(aad.length);
        }
        dataLength = 0;
        tag = new byte[0];
        started = true;
    }

    private void macPart(byte[] data, int offset, int length) {
        if (length > 0) {
            mac.update(data, offset, length);
        }
    }

    private void macPad(long length) {
        int rest = (int) (length % 16);
        if (rest != 0) {
            mac.update(new byte[16 - rest], 0, 16 - rest);
        }
    }

    private void macLength(long length) {
        byte[] le = new byte[8];
        for (int i = 0; i < 8; i++) {
            le[i] = (byte) (length >>> (8 * i));
        }
        mac.update(le, 0, 8);
    }

    private byte[] run(byte[] data, int offset, int length) throws ProtocolException {
        start();
        byte[] out = new byte[length];
        System.arraycopy(data, offset, out, 0, length);
        if (encrypt) {
            cipher.process(out);
            macPart(out, 0, length);
        } else {
            macPart(data, offset, length);
            cipher.process(out);
        }
        dataLength += length;
        return out;
    }

    public byte[] encrypt(byte[] block) throws ProtocolException {
        return run(block, 0, block.length);
    }

    public byte[] decrypt(byte[] block) throws ProtocolException {
        return run(block, 0, block.length);
    }

    /**
     * The last part of the data: transforms it, finishes the tag and, when decrypting, checks it
     * against the expected tag (error 2001 when it differs).
     */
    public byte[] processRange(byte[] data, int offset, int length) throws ProtocolException {
        byte[] out = run(data, offset, length);
        if (noPadding) {
            macLength(dataLength);
        } else {
            macPad(dataLength);
            macLength(aad.length);
            macLength(dataLength);
        }
        mac.finish();
        byte[] full = mac.getTag();
        tag = new byte[Math.min(tagBytes, full.length)];
        System.arraycopy(full, 0, tag, 0, tag.length);
        started = false;
        if (!encrypt) {
            int diff = expectedTag == null || expectedTag.length != tag.length ? 1 : 0;
            for (int i = 0; diff == 0 && i < tag.length; i++) {
                diff |= tag[i] ^ expectedTag[i];
            }
            if (diff != 0) {
                throw new ProtocolException(2001, "Failed to decrypt: invalid cipher/tag.");
            }
        }
        return out;
    }
}
