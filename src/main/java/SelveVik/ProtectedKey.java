/*
 * Holds a private key read from an S-expression key file, in canonical length-prefixed or text
 * form and optionally after a "Key:" line, and turns its fields into RSA, DSA, ECC or ElGamal key
 * data. loadFromString reads the file and parseKey finds the expression and runs parseSexp.
 * parseSexp fills the algorithm's key object through parseKeyField and collects the tokens of a
 * "protected" list into sexpParts. unprotect then uses those tokens and a passphrase to derive a
 * key with S2KSpecifier, decrypts with AES or through the openpgp-native path, and parses the
 * recovered private fields into the same key object. encodeSexp rebuilds the public part as
 * additional data for OCB decryption, so parsing must come before unprotect.
 */
package SelveVik;

import java.util.ArrayList;

class ProtectedKey extends BaseObject
{
    /**
     * Returns the code parseSexp set from the algorithm name, or 0 after construction or reset.
     */
    public int getKeyType()
    {
        return this.keyType;
    }

    public void setRsaKey(RsaKeyData value)
    {
        copyRsaKey(this.rsaKey, value);
    }

    public void setDsaKey(DsaKeyData value)
    {
        copyDsaKey(this.dsaKey, value);
    }

    public void setEccKey(EcKeyParams value)
    {
        copyEccKey(this.eccKey, value);
    }

    public void setElgKey(ElGamalKeyData value)
    {
        copyElgKey(this.elgKey, value);
    }

    public ProtectedKey()
    {
        this.keyType = 0;
        this.protectionMode = 0;
        this.counter = 0L;
    }

    /**
     * Clears parsed state so a later parseKey starts fresh. keyFileName and the key objects are
     * left as they are; the next algorithm name read replaces the key object anyway.
     */
    public void reset()
    {
        this.sexpParts.clear();
        this.attrNames.clear();
        this.protectedAt.clear();
        this.attrValues.clear();
        this.curveName.clear();
        this.curveFlags.clear();
        this.keyType = 0;
        this.protectionMode = 0;
        this.counter = 0L;
    }

    /**
     * The argument is a file path. It is kept in keyFileName for error messages, the file's bytes
     * are read into a buffer, and the whole buffer goes to parseKey.
     */
    public void loadFromString(String value)
    {
        PacketBuffer val;
        val = new PacketBuffer();
        this.keyFileName.assignString(value);
        PgpUtils.readFileInto(value, val);
        this.parseKey(val.getData(), val.getLength());
    }

    /**
     * Accepts either a bare expression starting with '(' after leading spaces, or name-value text
     * lines where the expression follows "Key:". For "Created: X\nKey: (protected-private-key
     * ...)" the colon after Created does not match, the line feed clears the buffer, and the colon
     * after Key moves pos just past it.
     */
    public void parseKey(byte[] val, int size)
    {
        int pos;
        PacketBuffer line;
        byte chr;
        // Reset first so fields and protected tokens from a previously parsed key do not mix with
        // this one.
        this.reset();
        pos = 0;
        while (val[pos] == 32)
        {
            pos++;
        }
        if (val[pos] != 40)
        {
            line = new PacketBuffer();
            while (pos < size)
            {
                chr = val[pos];
                // A colon is a separator only when the byte before it is not a backslash; a colon
                // at offset 0 falls to the else branch and is appended like text.
                if (chr == 58 && pos > 0 && val[pos - 1] != 92)
                {
                    // The name test ignores case, so "key", "Key" and "KEY" all introduce the
                    // expression; for other names the rest of the line keeps accumulating until
                    // the next line feed.
                    if (line.matchesIgnoreCase("key"))
                    {
                        pos++;
                        break;
                    }
                }
                else
                {
                    if (chr == 10)
                    {
                        line.clear();
                    }
                    else
                    {
                        line.appendByte(chr);
                    }
                }
                pos++;
            }
        }

        // parseSexp skips the spaces that usually follow the colon itself, so pos may still point
        // at them.
        this.parseSexp(val, pos, size - pos);
    }

    /**
     * Decrypts the protected tokens collected by parseSexp with the passphrase and merges the
     * recovered private fields into the key object parsed before. For the s2k3 modes, sexpParts
     * must hold mode, hash, salt, iteration count, IV and ciphertext at indexes 0 to 5.
     */
    public void unprotect(String value)
    {
        PacketBuffer err;
        int parts;
        String mode;
        String hashAlg;
        ByteStringBuilder iv;
        byte[] part;
        ByteStringBuilder salt;
        int hashId;
        S2KSpecifier s2k;
        ByteStringBuilder encr;
        ByteStringBuilder key;
        int iter;
        PacketBuffer sexp;
        err = new PacketBuffer();
        parts = this.sexpParts.size();
        // No protected tokens means the key was stored in the clear. A passphrase for which
        // isNullOrEmpty holds is then accepted without work; any other passphrase is reported as
        // an error.
        if (parts == 0)
        {
            if (PgpUtils.isNullOrEmpty(value))
            {
                return;
            }
            
            throw new ProviderException(148, "The key is not protected with passphrase.");
        }
        // The s2k3 modes read six tokens. The message can safely include token 0, because parts is
        // at least 1 here.
        if (parts < 6)
        {
            err.assignString("Unsupported key protection parameters. Parameter count: ");
            err.appendNumber(parts);
            err.appendString(". Encryption mode: ");
            err.appendAll(this.sexpParts.get(0));
            err.appendString(". Private key file: ");
            err.appendString(this.keyFileName.asString());
            throw new ProviderException(148, err.asString());
        }

        mode = StringUtil.bytesToString(this.sexpParts.get(0));
        hashAlg = StringUtil.bytesToString(this.sexpParts.get(1));
        // openpgp-native is checked before the hash name, because its token 1 is not a hash and
        // decryptNative reads its own token layout.
        if (mode.equals("openpgp-native"))
        {
            this.protectionMode = 3;
            this.decryptNative(value);
            return;
        }
        if (hashAlg.equals("sha1"))
        {
            hashId = 2;

            salt = new ByteStringBuilder();
            iv = new ByteStringBuilder();
            encr = new ByteStringBuilder();

            part = this.sexpParts.get(2);
            this.loadBytes(part, part.length, salt);
            // The count is a decimal string. A non-numeric value throws NumberFormatException
            // here, outside the try block, so it is not rewrapped with the file name.
            iter = Integer.parseInt(StringUtil.bytesToString(this.sexpParts.get(3)));
            part = this.sexpParts.get(4);
            this.loadBytes(part, part.length, iv);
            part = this.sexpParts.get(5);
            this.loadBytes(part, part.length, encr);

            key = new ByteStringBuilder();
            s2k = new S2KSpecifier();

            // The salt and count from tokens 2 and 3 set up the passphrase-to-key derivation
            // shared by the three AES modes below.
            s2k.setWithSalt(3, hashId, iter, salt.getData(), salt.getLength());

            sexp = new PacketBuffer();
            try
            {
                // Each mode sets protectionMode and the derived key size: 128 bits for the OCB and
                // aes-cbc modes, 256 bits for aes256-cbc.
                if (mode.equals("openpgp-s2k3-ocb-aes"))
                {
                    this.protectionMode = 2;

                    s2k.deriveKey(key, value, 128);
                    // OCB authenticates the public part of the key, so the key object must already
                    // hold the public fields from the first parse.
                    this.decryptAesOcb(key, iv, encr, sexp);
                }
                else if (mode.equals("openpgp-s2k3-sha1-aes-cbc"))
                {
                    this.protectionMode = 0;

                    s2k.deriveKey(key, value, 128);
                    this.decryptAesCfb(7, key, iv, encr, sexp);
                }
                else if (mode.equals("openpgp-s2k3-sha1-aes256-cbc"))
                {
                    this.protectionMode = 1;
                    s2k.deriveKey(key, value, 256);
                    
                    this.decryptAesCfb(9, key, iv, encr, sexp);
                }
                else
                {
                    throw new ProviderException(148, "Unsupported key protection mode.");
                }
            }
            catch (Exception ex)
            {
                // Any failure in derivation or decryption is rethrown with code 148, adding the
                // file name when one is known. This includes the unsupported-mode exception thrown
                // inside the try.
                err.assignString("Cannot decrypt private key");
                if (this.keyFileName.getLength() > 0)
                {
                    err.appendString(" file ");
                    err.appendString(this.keyFileName.asString());
                }
                err.appendString(": ");
                err.appendString(ProviderException.describe(ex));
                throw new ProviderException(148, err.asString());
            }
            // The decrypted text must open with three parentheses, so that its first field list
            // sits at nesting 3, the only nesting where parseSexp passes values to parseKeyField.
            // The shortest accepted form, "(((1:d1:x)))", is exactly 12 bytes. Any other plaintext
            // yields code 122.
            if (sexp.getLength() < 12 || sexp.charAt(0) != '(' || sexp.charAt(1) != '(' || sexp.charAt(2) != '(')
            {
                throw new ProviderException(122, PgpUtils.getErrorMessage(122));
            }
            // parseSexp runs without reset, so the private fields it finds go into the key object
            // created by the first parse, under the keyType set then.
            this.parseSexp(sexp.getData(), 0, sexp.getLength());
        }
        else
        {
            err.assignString("Unsupported key protection hash algorithm: ");
            err.appendString(hashAlg);
            err.appendString(". Encryption mode: ");
            err.appendString(mode);
            err.appendString(". Private key file: ");
            err.appendString(this.keyFileName.asString());
            throw new ProviderException(148, err.asString());
        }
    }

    /**
     * Walks one S-expression made of canonical "len:bytes" tokens, or text tokens separated by
     * spaces, quoted strings and #hex# values. A list's first token is its name. At nesting 1 it
     * must name the key format, at 2 it selects the algorithm, and at 3 it names a field whose
     * value goes to parseKeyField. Inside a "protected" list every token is appended to sexpParts.
     */
    private void parseSexp(byte[] value, int pos, int size)
    {
        int pos2;
        byte chr;
        byte prev;
        int depth;
        int sp;
        int off;
        boolean esc;

        ByteStringBuilder val;
        PacketBuffer err;
        PacketBuffer key;
        int len;
        
        // depth: list nesting; off: nesting of the list the current token belongs to;
        // sp: 0 before a list's name, 1 when the name is complete, 2 for its values, 3 inside the protected list
        chr = 0;
        depth = 0;
        off = 0;
        sp = 0;
        val = new ByteStringBuilder();
        err = new PacketBuffer();
        key = new PacketBuffer();
        
        // Leading spaces are skipped; anything but '(' after them is rejected before any state
        // changes.
        for (pos2 = pos; value[pos2] == 32; pos2++) {}
        if (value[pos2] != 40)
        {
            throw new ProviderException(148, "Cannot decode private key.");
        }
        while (pos2 < pos + size)
        {
            prev = chr;
            chr = value[pos2++];
            // A quoted string fills val, with backslash escapes resolved by appendEscaped. It does
            // not move sp from 0 to 1, and the closing quote stays in chr for the token processing
            // below.
            if (chr == 34)
            {
                esc = false;
                while (pos2 < pos + size)
                {
                    chr = value[pos2++];
                    if (chr == 34)
                    {
                        break;
                    }
                    if (esc)
                    {
                        esc = false;
                        this.appendEscaped(chr, val);
                    }
                    else if(chr == 92)
                    {
                        esc = true;
                    }
                    else
                    {
                        val.appendByte(chr);
                    }
                }
            }
            else if (chr == 58)
            {
                // In canonical form the digits before ':' were gathered into val by the default
                // branch; takeNumber turns them into the token length. For example, "3:rsa" gives
                // 3 and then takes the next three bytes, "rsa". A negative length, or one running
                // past the end of the input, is rejected.
                len = val.takeNumber();
                if (len < 0 || len > pos + size - pos2)
                {
                    throw new ProviderException(148, "Cannot decode private key.");
                }
                val.assignRange(value, pos2, len);
                pos2 += len;
                if (sp == 0)
                {
                    sp = 1;
                }
            }
            else if (chr == 40)
            {
                // An opening parenthesis changes only the nesting and expects a new list name.
                // Inside a protected list sp stays 3, so nested sublists keep feeding sexpParts.
                depth++;
                off = depth;
                if (sp != 3)
                {
                    sp = 0;
                }
                continue;
            }
            else if (chr == 41)
            {
                // off is set before depth drops, so a text token ended by ')' is processed at the
                // nesting of the list it belongs to.
                off = depth;
                depth--;
            }
            else if (chr == 32)
            {
                // A space directly after a line feed is skipped and does not end a token. Line
                // feeds themselves are dropped in the default branch.
                if (prev == 10)
                {
                    continue;
                }
                if (sp == 0)
                {
                    sp = 1;
                }
            }
            else
            {
                // Ordinary bytes, including the digits of a canonical length prefix, build up in
                // val until a delimiter arrives.
                if (chr != 13 && chr != 10)
                {
                    val.appendByte(chr);
                }
                continue;
            }
            if (val.getLength() > 0)
            {
                if (sp == 1)
                {
                    // Names are compared in lower case, so "RSA" and "rsa" select the same
                    // algorithm.
                    val.toLowerCase();
                    if (off == 1)
                    {
                        // Only the two known outer list names are accepted; any other format stops
                        // parsing with code 148.
                        if (!val.matches("private-key") && !val.matches("protected-private-key"))
                        {
                            err.assignString("Private key format ");
                            err.appendString(val.asString());
                            err.appendString("is not supported.");
                            throw new ProviderException(148, err.asString());
                        }
                    }
                    else if (off == 2)
                    {
                        // The algorithm name sets keyType and creates a fresh key object, which
                        // the field lists at nesting 3 then fill. An unrecognised name leaves
                        // keyType unchanged.
                        if (val.matches("rsa"))
                        {
                            this.keyType = 1;
                            this.rsaKey = new RsaKeyData();
                        }
                        else if (val.matches("dsa"))
                        {
                            this.keyType = 2;
                            this.dsaKey = new DsaKeyData();
                        }
                        else if (val.matches("ecc"))
                        {
                            this.keyType = 3;
                            this.eccKey = new EcKeyParams();
                        }
                        else if (val.matches("elg"))
                        {
                            // ElGamal is refused while the FIPS-compliant API flag is on, before
                            // any ElGamal state is created.
                            if (CryptoConfigBase.fipsCompliantApi)
                            {
                                throw new ProviderException(109, "ElGamal is not a FIPS compliant algorithm.");
                            }
                            this.keyType = 4;
                            this.elgKey = new ElGamalKeyData();
                        }
                    }
                    else if (off == 3 && val.matches("protected"))
                    {
                        sp = 3;
                    }
                    // The field name is kept in key because its value arrives as a separate token.
                    key.assignBytes(val.getData(), val.getLength());
                    if (sp == 1)
                    {
                        sp = 2;
                    }
                }
                else if (sp == 2)
                {
                    if (off == 3)
                    {
                        this.parseKeyField(key, val, err);
                    }
                }
                else if (sp == 3)
                {
                    // A text token closed directly by ')' at nesting 3 ends the protected list.
                    // Canonical tokens are processed at ':' and never see ')', so they leave sp at
                    // 3.
                    if (chr == 41 && off == 3)
                    {
                        sp = 0;
                    }
                    // Tokens are stored in order of appearance; unprotect and decryptNative
                    // address them by index.
                    this.sexpParts.add(val.getData());
                }
                // val is emptied after every processed token, so the next token starts clean.
                val.clear();
            }
            // Reaching nesting 0 ends the walk, so bytes after the outer list, such as padding in
            // decrypted data, are never read.
            if (depth == 0)
            {
                break;
            }
        }
    }

    /**
     * Stores one field value into the key object chosen by keyType, hex-decoding #...# values
     * through stripHashes. Names the algorithm does not know go to storeAttribute. With keyType 0
     * the value is dropped.
     */
    private void parseKeyField(PacketBuffer key, ByteStringBuilder val, PacketBuffer err)
    {
        if (this.keyType == 1)
        {
            if (key.matches("n"))
            {
                this.rsaKey.modulus = this.stripHashes(val.getData(), val.getLength());
            }
            else if (key.matches("e"))
            {
                this.rsaKey.publicExponent = this.stripHashes(val.getData(), val.getLength());
            }
            else if (key.matches("d"))
            {
                this.rsaKey.privateExponent = this.stripHashes(val.getData(), val.getLength());
            }
            else if (key.matches("p"))
            {
                this.rsaKey.primeP = this.stripHashes(val.getData(), val.getLength());
            }
            else if (key.matches("q"))
            {
                this.rsaKey.primeQ = this.stripHashes(val.getData(), val.getLength());
            }
            else if (key.matches("u"))
            {
                this.rsaKey.crtCoefficient = this.stripHashes(val.getData(), val.getLength());
            }
            else
            {
                this.storeAttribute(key, val.asString());
            }
        }
        else if (this.keyType == 2)
        {
            if (key.matches("p"))
            {
                this.dsaKey.p = this.stripHashes(val.getData(), val.getLength());
            }
            else if (key.matches("q"))
            {
                this.dsaKey.q = this.stripHashes(val.getData(), val.getLength());
            }
            else if (key.matches("g"))
            {
                this.dsaKey.g = this.stripHashes(val.getData(), val.getLength());
            }
            else if (key.matches("y"))
            {
                this.dsaKey.y = this.stripHashes(val.getData(), val.getLength());
            }
            else if (key.matches("x"))
            {
                this.dsaKey.x = this.stripHashes(val.getData(), val.getLength());
            }
            else
            {
                this.storeAttribute(key, val.asString());
            }
        }
        else if (this.keyType == 3)
        {
            // The curve must come before q and d, because isEdwards and isMontgomery use
            // eccKey.curve to decide how those are stored.
            if (key.matches("curve"))
            {
                // curveName keeps the original spelling because toLowerCase on the next line
                // changes val in place; encodeSexp writes curveName back unchanged.
                this.curveName.assignString(val.asString());
                val.toLowerCase();
                if (val.matches("nist p-256"))
                {
                    this.eccKey.curve = 0;
                }
                else if (val.matches("nist p-384"))
                {
                    this.eccKey.curve = 1;
                }
                else if (val.matches("nist p-521"))
                {
                    this.eccKey.curve = 2;
                }
                else if (val.matches("ed448"))
                {
                    this.eccKey.curve = 4;
                }
                else if (val.matches("ed25519"))
                {
                    this.eccKey.curve = 3;
                }
                else if (val.matches("curve25519"))
                {
                    this.eccKey.curve = 5;
                }
                else if (val.matches("curve448"))
                {
                    this.eccKey.curve = 6;
                }
                else if (val.matches("secp256k1"))
                {
                    this.eccKey.curve = 10;
                }
                else if (val.matches("secp224k1"))
                {
                    this.eccKey.curve = 9;
                }
                else if (val.matches("secp192k1"))
                {
                    this.eccKey.curve = 8;
                }
                else if (val.matches("secp160k1"))
                {
                    this.eccKey.curve = 7;
                }
                else if (val.matches("brainpoolp256r1"))
                {
                    this.eccKey.curve = 14;
                }
                else if (val.matches("brainpoolp384r1"))
                {
                    this.eccKey.curve = 16;
                }
                else if (val.matches("brainpoolp512r1"))
                {
                    this.eccKey.curve = 17;
                }
                else
                {
                    // An unknown curve name stops parsing with code 148.
                    err.assignString("Unsupported ECC curve ");
                    err.appendString(this.curveName.asString());
                    throw new ProviderException(148, err.asString());
                }
            }
            else if (key.matches("q"))
            {
                // The public point goes through setEccKeyData, which can drop a leading '@' for
                // Edwards and Montgomery curves.
                ByteStringBuilder q = new ByteStringBuilder();
                this.loadBytes(val.getData(), val.getLength(), q);
                this.setEccPointFrom(q);
            }
            else if (key.matches("d"))
            {
                if(this.eccKey.isEdwards() || this.eccKey.isMontgomery())
                {
                    this.eccKey.privateKey = this.stripHashes(val.getData(), val.getLength());
                    // The byte reversal depends on the flags list having been read before d. If
                    // flags come later, d keeps its stored byte order.
                    if (this.curveFlags.contains("djb-tweak"))
                    {
                        StringUtil.reverse(this.eccKey.privateKey);
                    }
                }
                else
                {
                    this.eccKey.privateKey = this.stripHashes(val.getData(), val.getLength());
                }
            }
            else if (key.matches("flags"))
            {
                // The flags text is kept whole, both for the djb-tweak test and for encodeSexp.
                this.curveFlags.assignString(val.asString());
            }
            else
            {
                this.storeAttribute(key, val.asString());
            }
        }
        else if (this.keyType == 4)
        {
            if (key.matches("p"))
            {
                this.elgKey.p = this.stripHashes(val.getData(), val.getLength());
            }
            else if (key.matches("g"))
            {
                this.elgKey.g = this.stripHashes(val.getData(), val.getLength());
            }
            else if (key.matches("x"))
            {
                this.elgKey.x = this.stripHashes(val.getData(), val.getLength());
            }
            else if (key.matches("y"))
            {
                this.elgKey.y = this.stripHashes(val.getData(), val.getLength());
            }
            else
            {
                this.storeAttribute(key, val.asString());
            }
        }
    }

    /**
     * Decrypts OCB data whose last 16 bytes are the tag, matching the 128-bit tag length set
     * below. The additional data is encodeSexp(true), so decryption succeeds only if the public
     * fields, protected-at and extra attributes rebuild the same bytes the key was sealed with.
     */
    private void decryptAesOcb(ByteStringBuilder key, ByteStringBuilder iv, ByteStringBuilder encr, PacketBuffer output)
            throws Exception
    {
        byte[] adata;
        AeadCipherBase ocb;
        byte[] secure;
        byte[] tag;

        // Refused when either FIPS flag is set, before any key material is used.
        if (PgpUtils.isFipsRequired() || CryptoConfigBase.fipsCompliantApi)
        {
            throw new ProviderException(125, "AES OCB mode is not a FIPS compliant algorithm.");
        }
        adata = this.encodeSexp(true);
        tag = new byte[16];
        // Splits off the tag: with 80 input bytes, bytes 64 to 79 become the tag and bytes 0 to 63
        // are decrypted. Input shorter than 16 bytes makes arraycopy throw, and unprotect reports
        // that as a decryption failure.
        System.arraycopy(encr.getData(), encr.getLength() - tag.length, tag, 0, tag.length);
        ocb = (AeadCipherBase)new DefaultCryptoProvider().createSymmetric("aes-ocb");
        ocb.setTagLength(128);

        secure = ocb.createCipherWithAad(key.getData(), iv.getData(), adata, tag).decrypt(encr.getData(), 0, encr.getLength() - tag.length);
        output.assignBytes(secure, secure.length);
    }

    /**
     * Decrypts the whole ciphertext with the algorithm id chosen by unprotect, the derived key and
     * the IV token. The plaintext is left in output for the "(((" check.
     */
    private void decryptAesCfb(int symAlg, ByteStringBuilder key, ByteStringBuilder iv, ByteStringBuilder encr, PacketBuffer output)
            throws Exception
    {
        byte[] secure;

        secure = PgpUtils.createSymmetricCipher(symAlg, key.getData(), iv.getData(), true, 1, 1).symDecrypt(encr.getData(), 0, encr.getLength(), true);
        output.assignBytes(secure, secure.length);
    }

    /**
     * Reads the openpgp-native token layout. Index 3 must be the single character '4', and the
     * skey token sits at index 6, or at 8 for ECC. After skey, '_' marks a plaintext value, 'e' an
     * encrypted blob, and "protection" starts the cipher parameters.
     */
    private void decryptNative(String password)
    {
        String key, str2;
        byte symAlg;
        int index;
        byte[] bytes, str, salt, bts2;
        ProviderException e;
        int s2kType, iterations, fieldIndex, partLen, size;
        byte hashAlg;
        boolean noProtection;
        S2KSpecifier s2k;
        PacketBuffer err, data;
        ByteStringBuilder iv;
        PgpPacket packet;

        symAlg = 0;
        noProtection = false;
        s2k = new S2KSpecifier();
        err = new PacketBuffer();
        bytes = this.sexpParts.get(3);
        // Only version '4' is accepted; the same byte later becomes version 4 for
        // decryptProtectedData through bytes[0] - 48.
        if (bytes.length != 1 || bytes[0] != 52)
        {
            err.assignString("Unsupported openpgp-native version ");
            err.appendNumber((int) bytes[0]);
            err.appendString(". Private key file: ");
            err.appendString(this.keyFileName.asString());
            throw new ProviderException(148, err.asString());
        }
        size = this.sexpParts.size();
        StringUtil.bytesToString(this.sexpParts.get(5));

        index = 6;
        // ECC keys carry two extra tokens before skey, so the scan starts at index 9 instead of 7.
        if (this.keyType == 3)
        {
            index = 8;
            key = StringUtil.bytesToString(this.sexpParts.get(8));
            index += 1;
        }
        else
        {
            key = StringUtil.bytesToString(this.sexpParts.get(6));
            index += 1;
        }
        if (!this.sameString("skey", key))
        {
            throw new ProviderException(148, "Invalid openpgp-native skey format.");
        }

        // fieldIndex counts plaintext values in order. For RSA, "_ n _ e _ d _ p _ q _ u" gives 0
        // to 5, and only indexes 2 to 5 are stored as private fields.
        fieldIndex = 0;
        iv = new ByteStringBuilder();

        data = new PacketBuffer();
        while (index < size)
        {
            str = this.sexpParts.get(index);
            partLen = str.length;
            // '_' is followed by one value. Only fieldIndex 4 is kept for DSA, 3 for ElGamal and 1
            // for ECC.
            if (partLen == 1 && str[0] == 95)
            {
                index = index + 1;
                str = this.sexpParts.get(index);
                partLen = str.length;
                if (this.keyType == 1)
                {
                    if (fieldIndex == 2)
                    {
                        str = this.stripHashes(str, partLen);
                        this.rsaKey.privateExponent = StringUtil.copyBytes(str);
                    }
                    else if (fieldIndex == 3)
                    {
                        str = this.stripHashes(str, partLen);
                        this.rsaKey.primeP = StringUtil.copyBytes(str);
                    }
                    else if (fieldIndex == 4)
                    {
                        str = this.stripHashes(str, partLen);
                        this.rsaKey.primeQ = StringUtil.copyBytes(str);
                    }
                    else if (fieldIndex == 5)
                    {
                        str = this.stripHashes(str, partLen);
                        this.rsaKey.crtCoefficient = StringUtil.copyBytes(str);
                    }
                }
                else if (this.keyType == 2)
                {
                    if (fieldIndex == 4)
                    {
                        str = this.stripHashes(str, partLen);
                        this.dsaKey.x = StringUtil.copyBytes(str);
                    }
                }
                else if (this.keyType == 4)
                {
                    if (fieldIndex == 3)
                    {
                        str = this.stripHashes(str, partLen);
                        this.elgKey.x = StringUtil.copyBytes(str);
                    }
                }
                else if (this.keyType == 3)
                {
                    if (fieldIndex == 1)
                    {
                        str = this.stripHashes(str, partLen);
                        this.setEccPoint(str);
                    }
                }
                fieldIndex += 1;
            }
            else if (partLen == 1 && str[0] == 101)
            {
                index++;
                str = this.sexpParts.get(index);
                str = this.stripHashes(str, str.length);
                data.assignBytes(str, str.length);
            }
            else if (partLen == 4 && str[0] == 99 && str[1] == 115 && str[2] == 117 && str[3] == 109)
            {
                // checksum entries are skipped
            }
            else if (partLen == 10 && this.sameString("protection", StringUtil.bytesToString(str)))
            {
                str2 = StringUtil.bytesToString(this.sexpParts.get(index + 1));
                if (this.sameString("sum", str2))
                {
                    err.assignString("Unsupported openpgp-native checksum algorithm sum. Private key file: ");
                    err.appendString(this.keyFileName.asString());
                    throw new ProviderException(148, err.asString());
                }
                if (this.sameString("none", str2))
                {
                    noProtection = true;
                }
                else
                {
                    str2 = StringUtil.bytesToString(this.sexpParts.get(index + 2));
                    // A bare "AES" is read as AES128 before the name is mapped to an algorithm id.
                    if (str2.equals("AES"))
                    {
                        str2 = "AES128";
                    }
                    symAlg = PgpUtils.getSymmetricAlgorithmId(str2);
                    bts2 = this.sexpParts.get(index + 3);
                    bts2 = this.stripHashes(bts2, bts2.length);
                    iv.assignBytes(bts2, bts2.length);
                    // The mode token is a digit, so '3' becomes 3 after subtracting 48.
                    s2kType = this.sexpParts.get(index + 4)[0] - 48;
                    hashAlg = PgpUtils.getHashAlgorithmId(StringUtil.bytesToString(this.sexpParts.get(index + 5)));
                    salt = this.sexpParts.get(index + 6);
                    salt = this.stripHashes(salt, salt.length);
                    iterations = StringUtil.parseNumber(StringUtil.bytesToString(this.sexpParts.get(index + 7)));
                    // Skipping seven tokens, plus the loop's own increment, moves past the whole
                    // protection list.
                    index += 7;
                    s2k.setWithSalt(s2kType, hashAlg, iterations, salt, salt.length);
                }
            }
            index++;
        }
        if (noProtection)
        {
            return;
        }
        // Type 254 makes decryptProtectedData derive the key through s2k and take the hash-trailer
        // path.
        int cipherType = 254;
        PacketBuffer privData = new PacketBuffer();

        // decryptProtectedData takes the IV from the front of its data, so the IV is placed before
        // the blob. With AES128, a 16-byte IV and a 100-byte blob give 116 bytes, of which the
        // first 16 are the IV.
        iv.appendBytes(data.getData(), data.getLength());
        
        PacketBuffer bb = new PacketBuffer();
        packet = new PgpPacket();
        try
        {
            decryptProtectedData(bytes[0] - 48, symAlg, cipherType, password, s2k, iv.getData(), iv.getLength(), privData);
            // The plaintext is read as MPIs in the same order the '_' fields use: d, p, q, u for
            // RSA, and one value for DSA, ElGamal and ECC.
            packet.load(privData.getData(), privData.getLength());
            if (this.keyType == 1)
            {
                packet.readMpi(bb);
                str = StringUtil.copyBytes(bb.getData());
                this.rsaKey.privateExponent = str;
                bb.clear();
                packet.readMpi(bb);
                str = StringUtil.copyBytes(bb.getData());
                this.rsaKey.primeP = str;
                bb.clear();
                packet.readMpi(bb);
                str = StringUtil.copyBytes(bb.getData());
                this.rsaKey.primeQ = str;
                bb.clear();
                packet.readMpi(bb);
                str = StringUtil.copyBytes(bb.getData());
                this.rsaKey.crtCoefficient = str;
                bb.clear();
            }
            else if (this.keyType == 2)
            {
                packet.readMpi(bb);
                str = StringUtil.copyBytes(bb.getData());
                this.dsaKey.x = str;
            }
            else if (this.keyType == 4)
            {
                packet.readMpi(bb);
                str = StringUtil.copyBytes(bb.getData());
                this.elgKey.x = str;
            }
            else if(this.keyType == 3)
            {
                packet.readMpi(bb);
                str = bb.getData();
                this.setEccPoint(str);
            }
        }
        catch (Exception ex)
        {
            // Any failure, including a trailer mismatch from a wrong passphrase, becomes code 123
            // with the cause attached.
            e = new ProviderException(ex, 123, PgpUtils.formatErrorMessage(123, ProviderException.describe(ex)));
            throw e;
        }
    }

    /**
     * s1 is always a literal in these calls, so a null s2 just gives false.
     */
    private boolean sameString(String s1, String s2)
    {
        return s1.equals(s2);
    }

    /**
     * Rebuilds the key as a canonical expression, e.g. "(3:rsa(1:n<len>:<bytes>)(1:e...)...)",
     * followed by protected-at and each stored attribute. With privOnly true the d, p, q, u or x
     * fields are left out; that form is what decryptAesOcb needs as additional data.
     */
    private byte[] encodeSexp(boolean privOnly)
    {
        boolean extended;
        PacketBuffer bb;
        ByteStringBuilder val;
        int count, i;
        String name;

        val = new ByteStringBuilder();

        val.appendChar('(');
        if (this.keyType == 1)
        {
            val.appendString("3:rsa(1:n");
            this.writeBytes(this.rsaKey.modulus, val);
            val.appendChar(')');
            val.appendString("(1:e");
            this.writeBytes(this.rsaKey.publicExponent, val);
            val.appendChar(')');
            if (!privOnly)
            {
                val.appendString("(1:d");
                this.writeBytes(this.rsaKey.privateExponent, val);
                val.appendChar(')');

                val.appendString("(1:p");
                this.writeBytes(this.rsaKey.primeP, val);
                val.appendChar(')');

                val.appendString("(1:q");
                this.writeBytes(this.rsaKey.primeQ, val);
                val.appendChar(')');

                val.appendString("(1:u");
                this.writeBytes(this.rsaKey.crtCoefficient, val);
                val.appendChar(')');
            }
        }
        else if (this.keyType == 2)
        {
            val.appendString("3:dsa(1:p");
            this.writeBytes(this.dsaKey.p, val);
            val.appendChar(')');

            val.appendString("(1:q");
            this.writeBytes(this.dsaKey.q, val);
            val.appendChar(')');

            val.appendString("(1:g");
            this.writeBytes(this.dsaKey.g, val);
            val.appendChar(')');

            val.appendString("(1:y");
            this.writeBytes(this.dsaKey.y, val);
            val.appendChar(')');
            if (!privOnly)
            {
                val.appendString("(1:x");
                this.writeBytes(this.dsaKey.x, val);
                val.appendChar(')');
            }
        }
        else if (this.keyType == 3)
        {
            val.appendString("3:ecc(5:curve");
            // Curve name and flags are written with their byte length, in the spelling they were
            // read with.
            val.appendNumber(this.curveName.getLength());
            val.appendChar(':');
            val.appendString(this.curveName.asString());
            val.appendChar(')');

            extended = this.eccKey.isEdwards() || this.eccKey.isMontgomery();
            // Flags are written only for Edwards and Montgomery curves, the only family where
            // parseKeyField uses them.
            if (extended && this.curveFlags.getLength() > 0)
            {
                val.appendString("(5:flags");
                val.appendNumber(this.curveFlags.getLength());
                val.appendChar(':');
                val.appendString(this.curveFlags.asString());
                val.appendChar(')');
            }
            val.appendString("(1:q");
            bb = new PacketBuffer();
            if(extended)
            {
                // Edwards and Montgomery public keys get a leading 0x40 byte, the '@' that
                // setEccKeyData strips on reading. A 32-byte key is therefore written as "33:"
                // followed by the prefixed value.
                bb.appendByte((byte)0x40);
                bb.appendBytes(this.eccKey.publicKey, this.eccKey.publicKey.length);
            }
            else
            {
                bb.appendAll(this.eccKey.encodePoint(false));
            }

            val.appendNumber(bb.getLength());
            val.appendChar(':');
            val.appendBytes(bb.getData(), bb.getLength());
            val.appendChar(')');

            if (!privOnly)
            {
                val.appendString("(1:d");
                if(extended)
                {
                    val.appendNumber(this.eccKey.privateKey.length);
                    val.appendChar(':');
                    val.appendBytes(this.eccKey.privateKey, this.eccKey.privateKey.length);
                }
                else
                {
                    val.appendNumber(this.eccKey.privateKey.length);
                    val.appendChar(':');
                    val.appendBytes(this.eccKey.privateKey, this.eccKey.privateKey.length);
                }
                
                val.appendChar(')');
            }
        }
        else if (keyType == 4)
        {
            val.appendString("3:elg(1:p");
            this.writeBytes(this.elgKey.p, val);
            val.appendChar(')');

            val.appendString("(1:g");
            this.writeBytes(this.elgKey.g, val);
            val.appendChar(')');

            val.appendString("(1:y");
            this.writeBytes(this.elgKey.y, val);
            val.appendChar(')');
            if (!privOnly)
            {
                val.appendString("(1:x");
                this.writeBytes(this.elgKey.x, val);
                val.appendChar(')');
            }
        }
        
        // protected-at is written after the key fields and before the other attributes, using its
        // character length.
        if (this.protectedAt.getLength() > 0)
        {
            val.appendString("(12:protected-at");
            val.appendNumber(this.protectedAt.getLength());
            val.appendChar(':');
            val.appendChars(this.protectedAt.asString(), this.protectedAt.getLength());
            val.appendChar(')');
        }
        count = this.attrNames.count();
        if (count > 0)
        {
            // Each attribute becomes "(<len>:<name><len>:<value>)", in the order storeAttribute
            // added them, so duplicates are repeated.
            for (i = 0; i < count; i++)
            {
                val.appendChar('(');
                name = this.attrNames.get(i);
                val.appendNumber(this.attrNames.getLength(i));
                val.appendChar(':');
                val.appendChars(name, this.attrNames.getLength(i));
                val.appendNumber(this.attrValues.getLength(i));
                val.appendChar(':');
                val.appendChars(this.attrValues.get(i), this.attrValues.getLength(i));
                val.appendChar(')');
            }
        }
        val.appendChar(')');
        return val.getData();
    }

    /**
     * Writes one canonical token: the value after RandomBytes.trimLeadingZeros, preceded by its
     * length and a colon. A value that trims to 128 bytes is written as "128:" and then the bytes.
     */
    private void writeBytes(byte[] data, ByteStringBuilder val)
    {
        byte[] cleanData;

        cleanData = RandomBytes.trimLeadingZeros(data);
        val.appendNumber(cleanData.length);
        val.appendChar(':');
        val.appendAll(cleanData);
    }

    /**
     * Stores a copy of the bytes as the ECC private key for both curve families; decryptNative
     * uses it for the one ECC value it recovers or reads in plaintext.
     */
    private void setEccPoint(byte[] point)
    {
        if (this.eccKey.isEdwards() || this.eccKey.isMontgomery())
        {
            this.eccKey.privateKey = StringUtil.copyBytes(point);
        }
        else
        {
            this.eccKey.privateKey = StringUtil.copyBytes(point);
        }
    }

    private void setEccPointFrom(ByteStringBuilder point)
    {
        setEccKeyData(this.eccKey, point);
    }

    // values written as #hex# are decoded, others are returned as they are
    private byte[] stripHashes(byte[] data, int length)
    {
        byte[] bytes = data;
        // Both data[0] and data[length - 1] are read, so data must hold at least one byte.
        if (data[0] == 35 && data[length - 1] == 35)
        {
            bytes = StringUtil.hexToBytes(StringUtil.substring(data, 1, length - 2));
        }
        return bytes;
    }
    private void loadBytes(byte[] data, int length, ByteStringBuilder out)
    {
        out.assignAll(this.stripHashes(data, length));
    }

    /**
     * Resolves the character after a backslash in a quoted string: n gives a line feed, a quote
     * gives a quote, and an unknown escape such as q keeps both the backslash and the q.
     */
    private void appendEscaped(byte chr, ByteStringBuilder res)
    {
        switch((char)chr)
        {
            case '\\':
            case '"':
            case '/':
                res.appendByte(chr);
                break;
            case 'b':
                res.appendChar('\b');
                break;
            case 'f':
                res.appendChar('\f');
                break;
            case 'n':
                res.appendChar('\n');
                break;
            case 'r':
                res.appendChar('\r');
                break;
            case 't':
                res.appendChar('\t');
                break;
            default:
                res.appendChar('\\');
                res.appendByte(chr);
                break;
        }
    }

    /**
     * protected-at has its own field, so a later occurrence replaces an earlier one. Every other
     * unknown field is appended to the parallel name and value lists, duplicates included, for
     * encodeSexp to write back.
     */
    private void storeAttribute(PacketBuffer name, String value)
    {
        if (name.matches("protected-at"))
        {
            this.protectedAt.assignString(value);
        }
        else
        {
            this.attrNames.add(name.asString());
            this.attrValues.add(value);
        }
    }

    private static void copyRsaKey(RsaKeyData src, RsaKeyData dst)
    {
        dst.modulus = StringUtil.copyBytes(src.modulus);
        dst.publicExponent = StringUtil.copyBytes(src.publicExponent);
        dst.privateExponent = StringUtil.copyBytes(src.privateExponent);
        dst.primeP = StringUtil.copyBytes(src.primeP);
        dst.primeQ = StringUtil.copyBytes(src.primeQ);
        dst.crtCoefficient = StringUtil.copyBytes(src.crtCoefficient);
    }

    private static void copyDsaKey(DsaKeyData src, DsaKeyData dst)
    {
        dst.p = StringUtil.copyBytes(src.p);
        dst.q = StringUtil.copyBytes(src.q);
        dst.g = StringUtil.copyBytes(src.g);
        dst.y = StringUtil.copyBytes(src.y);
        dst.x = StringUtil.copyBytes(src.x);
    }

    private static void copyElgKey(ElGamalKeyData src, ElGamalKeyData dst)
    {
        dst.p = StringUtil.copyBytes(src.p);
        dst.g = StringUtil.copyBytes(src.g);
        dst.x = StringUtil.copyBytes(src.x);
        dst.y = StringUtil.copyBytes(src.y);
    }

    /**
     * curve is copied first, because dst.isMontgomery and dst.isEdwards read it to choose between
     * the single public key and the x and y coordinates.
     */
    private static void copyEccKey(EcKeyParams src, EcKeyParams dst)
    {
        dst.curve = src.curve;
        if (dst.isMontgomery() || dst.isEdwards())
        {
            dst.publicKey = StringUtil.copyBytes(src.publicKey);
            dst.privateKey = StringUtil.copyBytes(src.privateKey);
        }
        else
        {
            dst.publicX = StringUtil.copyBytes(src.publicX);
            dst.publicY = StringUtil.copyBytes(src.publicY);
            dst.privateKey = StringUtil.copyBytes(src.privateKey);
        }
    }

    /**
     * For Edwards and Montgomery curves the '@' prefix is dropped only when the length is exactly
     * getPointLength() + 1. With a point length of 32, a 33-byte value starting with '@' keeps its
     * last 32 bytes, while a 32-byte value is kept whole. Other curves pass the whole point to
     * setPublicKey.
     */
    public static void setEccKeyData(EcKeyParams key, ByteStringBuilder point)
    {
        if (key.isMontgomery() || key.isEdwards())
        {
            if (point.charAt(0) == '@' && point.getLength() == key.getPointLength() + 1)
            {
                key.publicKey = StringUtil.copyRange(point.getData(), 1, point.getLength() - 1);
            }
            else
            {
                key.publicKey = StringUtil.copyRange(point.getData(), 0, point.getLength());
            }
        }
        else
        {
            key.setPublicKey(StringUtil.copyRange(point.getData(), 0, point.getLength()));
        }
    }

    /**
     * Recovers key material from data and checks its trailer. With cipherType 0 the data is
     * plaintext. Otherwise the first block of data is the IV and the rest is decrypted with a key
     * derived by s2k for types 254 and 255, or by hashing the passphrase for other types.
     */
    public static void decryptProtectedData(int version, int symAlg, int cipherType, String password, S2KSpecifier s2k, byte[] data, int dataSize, PacketBuffer output)
    {
        ProviderException e;
        byte[] checksum;
        ByteStringBuilder cDigest, passBytes, key;
        int blockSize;
        CryptoFacade digest;
        byte[] secure;

        cDigest = new ByteStringBuilder();
        try
        {
            if (cipherType == 0)
            {
                // Unencrypted version 3 and 4 data ends with a 2-byte checksum, split off here and
                // verified below; other versions keep all bytes.
                if (version == 3 || version == 4)
                {
                    output.assignBytes(data, dataSize - 2);
                    cDigest.assignRange(data, dataSize - 2, 2);
                }
                else
                {
                    output.assignBytes(data, dataSize);
                }
            }
            else
            {
                key = new ByteStringBuilder();
                if (cipherType == 254 || cipherType == 255)
                {
                    s2k.deriveKey(key, password, PgpUtils.getCipherKeyBits(symAlg));
                }
                else
                {
                    passBytes = new ByteStringBuilder();
                    PgpUtils.writeStringBytes(passBytes, password);
                    digest = PgpUtils.createDigest(1);
                    PgpUtils.finishContext(digest, passBytes.getData(), passBytes.getLength());
                    PgpUtils.writeContextDigest(digest, key);
                }
                // The block size is divided by 8 to get bytes. AES gives 16, so the first 16 bytes
                // are the IV and the remaining dataSize - 16 are decrypted.
                blockSize = PgpUtils.getSymmetricBlockSize(symAlg) / 8;
                secure = PgpUtils.createSymmetricCipher(symAlg, key.getData(), StringUtil.copyRange(data, 0, blockSize), true, 4, 1).symDecrypt(data, blockSize, dataSize - blockSize, true);
                output.assignAll(secure);

                // the plaintext ends with a 20-byte SHA-1 hash or a 2-byte checksum
                blockSize = (cipherType == 254 ? 20 : 2);
                // With type 254 and 120 plaintext bytes, bytes 100 to 119 become cDigest and
                // output is cut to 100 bytes; other types cut 2 bytes.
                checksum = output.bytesFrom(output.getLength() - blockSize);
                cDigest.assignBytes(checksum, blockSize);
                output.setLength(output.getLength() - cDigest.getLength());
            }
            // The trailer length picks the check. Two bytes are compared with appendChecksum16
            // over the remaining plaintext; otherwise a digest of the plaintext is compared.
            if (version == 3 || version == 4)
            {
                if (cDigest.getLength() == 2)
                {
                    PacketBuffer sb = new PacketBuffer();
                    PgpUtils.appendChecksum16(output.getData(), output.getLength(), sb);
                    if (!cDigest.matchesBytes(sb.getData(), sb.getLength()))
                    {
                        throw new ProviderException(122, PgpUtils.getErrorMessage(122));
                    }
                }
                else
                {
                    digest = PgpUtils.createDigest(2);
                    PgpUtils.finishContext(digest, output.getData(), output.getLength());
                    key = new ByteStringBuilder();
                    PgpUtils.writeContextDigest(digest, key);
                    if (!key.matchesBytes(cDigest.getData(), cDigest.getLength()))
                    {
                        throw new ProviderException(122, PgpUtils.getErrorMessage(122));
                    }
                }
            }
        }
        catch (Exception ex2)
        {
            // The mismatch exceptions thrown above are caught here too, so callers see code 122
            // with the cause attached.
            e = new ProviderException(ex2, 122, PgpUtils.getErrorMessage(122));
            throw e;
        }
    }

    /**
     * Deep-copies the key object for other's keyType, the curve, file-name and protected-at texts,
     * and every protected token. Copying an ElGamal key is refused under the FIPS-compliant API
     * flag, as in parseSexp.
     */
    public void copyFrom(ProtectedKey other)
    {
        byte[] part;

        this.keyType = other.keyType;
        if (this.keyType == 1)
        {
            this.rsaKey = new RsaKeyData();
            copyRsaKey(other.rsaKey, this.rsaKey);
        }
        else if (this.keyType == 2)
        {
            this.dsaKey = new DsaKeyData();
            copyDsaKey(other.dsaKey, this.dsaKey);
        }
        else if (this.keyType == 4)
        {
            if (CryptoConfigBase.fipsCompliantApi)
            {
                throw new ProviderException(109, "ElGamal is not a FIPS compliant algorithm.");
            }
            this.elgKey = new ElGamalKeyData();
            copyElgKey(other.elgKey, this.elgKey);
        }
        else if (this.keyType == 3)
        {
            this.eccKey = new EcKeyParams();
            copyEccKey(other.eccKey, this.eccKey);
        }
        this.curveName.assign(other.curveName);
        this.curveFlags.assign(other.curveFlags);
        this.keyFileName.assign(other.keyFileName);
        this.protectedAt.assign(other.protectedAt);
        this.sexpParts.clear();
        for (int i = 0; i < other.sexpParts.size(); i++)
        {
            part = other.sexpParts.get(i);
            this.sexpParts.add(StringUtil.copyBytes(part));
        }
    }

    /**
     * 1 RSA, 2 DSA, 3 ECC, 4 ElGamal, set from the algorithm name in parseSexp; 0 until a name is
     * read.
     */
    private int keyType;
    /**
     * Only the object matching keyType is created during parsing; the others keep whatever they
     * held.
     */
    private RsaKeyData rsaKey;
    private DsaKeyData dsaKey;
    private ElGamalKeyData elgKey;
    private EcKeyParams eccKey;
    /**
     * Set by unprotect from the mode token: 0 for aes-cbc, 1 for aes256-cbc, 2 for OCB, 3 for
     * openpgp-native.
     */
    private int protectionMode;
    /**
     * Tokens of the protected list in order of appearance, read by index in unprotect and
     * decryptNative.
     */
    private ArrayList<byte[]> sexpParts = new ArrayList<byte[]>();
    /**
     * Names and values of unrecognised fields, kept in step index by index.
     */
    private StringList attrNames = new StringList();
    private StringList attrValues = new StringList();
    private PacketBuffer curveName = new PacketBuffer();
    private PacketBuffer curveFlags = new PacketBuffer();
    /**
     * The path given to loadFromString, used in error messages.
     */
    private PacketBuffer keyFileName = new PacketBuffer();
    private PacketBuffer protectedAt = new PacketBuffer();
    private long counter;
}
