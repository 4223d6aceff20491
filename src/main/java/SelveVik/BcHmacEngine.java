/*
 * Puts a keyed-hash implementation behind the EntryStream interface. writeEntry picks the HMAC
 * algorithm by name and key, writeBlock feeds data and captures the digest on the final block,
 * readData returns it, and finish resets the engine for reuse. writeEntry must come before any
 * writeBlock, because hmac is null until then.
 */
package SelveVik;

public class BcHmacEngine implements EntryStream {
    private KeyedDigest hmac;
    private byte[] output;
    
    public BcHmacEngine() {
        this.output = new byte[0];
    }
    
    @Override
    public void writeEntry(final String name, final byte[] key) throws ProtocolException {
        // Matching ignores case, so "HMACSHA256" and "HmacSha256" both select HmacSha256; any
        // other name throws, and the message quotes the name as it was passed.
        final String mode = name.toLowerCase();
        if (mode.equals("hmacsha1")) {
            this.hmac = new HmacSha1(key);
        }
        else if (mode.equals("hmacmd5")) {
            this.hmac = new HmacMd5(key);
        }
        else if (mode.equals("hmacsha256")) {
            this.hmac = new HmacSha256(key);
        }
        else if (mode.equals("hmacsha224")) {
            this.hmac = new HmacSha224(key);
        }
        else if (mode.equals("hmacsha384")) {
            this.hmac = new HmacSha384(key);
        }
        else if (mode.equals("hmacsha512")) {
            this.hmac = new HmacSha512(key);
        }
        else if (mode.equals("hmacripemd160")) {
            this.hmac = new HmacRipeMd160(key);
        }
        else {
            if (!mode.equals("hmacblake2s")) {
                throw new ProtocolException("Could not create keyed hash algorithm: \"" + name + "\" not supported.");
            }
            this.hmac = new HmacBlake2s(key);
        }
        this.hmac.initialize();
    }
    
    @Override
    public void writeBlock(final byte[] bytes, final int index, final int count, final boolean finalInput) throws ProtocolException {
        if (finalInput) {
            this.hmac.transformFinalBlock(bytes, index, count);
            // The digest is stored only on the final block; until then readData returns the empty
            // array set by the constructor or by finish.
            this.output = this.hmac.getHash();
        }
        else {
            this.hmac.transformBlock(bytes, index, count, null, 0);
        }
    }
    
    @Override
    public void finish() throws ProtocolException {
        // Reinitialises the same algorithm and key, so a new message can be hashed without calling
        // writeEntry again.
        this.hmac.initialize();
        this.output = new byte[0];
    }
    
    @Override
    public byte[] readData() {
        return this.output;
    }
}
