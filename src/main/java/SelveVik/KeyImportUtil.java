/*
 * Imports private key material into a KeyMaterial object from four kinds of input: PuTTY PPK text,
 * JSON Web Key text, PEM or SSH key text, and PKCS#8 DER containers that may be password
 * protected. Each public loader parses its input and sets certBuilder.keyType. It then fills the
 * matching parameter group (rsaParams, dsaParams, ecdsaParams or eddsaParams), and it reports
 * structural and decryption failures as ProtocolException. The PPK path runs in a fixed order: it
 * reads header lines in file order through readPpkLine and readPpkLines, derives the AES key and
 * MAC key from the password, decrypts, verifies the MAC, and only then reads key fields from the
 * public and private blobs. The PEM and PKCS#8 paths pass their decoded data on to parsePemKey or
 * parseSshKey and fillKeyFields, or to decryptPemBodyWithKdf and loadDerKey. The only static state
 * used here is the lock that serializes PPK decryption.
 */
package SelveVik;
import static SelveVik.CertUtil.*;
import java.util.Vector;

public class KeyImportUtil extends PublicKeyUtil {
    public static final int[] KEY_USAGE_BITS = {};
    /**
     * The names follow the order of the X.509 keyUsage bits, from digitalSignature (bit 0) to
     * decipherOnly (bit 8), so an index into this array equals the bit number.
     */
    public static final String[] KEY_USAGE_NAMES = new String[]{
        "Digital Signature",
        "Non-Repudiation",
        "Key Encipherment",
        "Data Encipherment",
        "Key Agreement",
        "Certificate Signing",
        "CRL Signing",
        "Encipher Only",
        "Decipher Only"
    };
    public static int counter = 0;
    /**
     * Monitor that loadPuttyKey holds while it initializes and runs the AES decryption, so at most
     * one PPK decryption runs at a time across all threads.
     */
    private static Object lock = new Object();
    private static ParsedFileCache CACHE = new ParsedFileCache();

    /**
     * Loads a PuTTY private key (PPK).
     *
     * @param certBuilder A certBuilder object instance.
     * @param content     Key data to be loaded.
     * @param password    The password (encryption key) used to store the private key.
     */
    public static void loadPuttyKey(KeyMaterial certBuilder, String content, String password) {
        // idx is a character offset into content. Every readPpkLine and readPpkLines call returns
        // the offset of the following line, so the header fields must be consumed strictly in the
        // order the file lists them.
        int idx = 0;
        String[] block = new String[]{""};
        // pair is reused as the [name, value] output of every header line read below.
        String[] pair = new String[2];

        pair[0] = "";
        pair[1] = "";

        int puttyVersion = 0;
        // The first line must be "PuTTY-User-Key-File-N: algorithm". Version 3 selects Argon2 key
        // derivation and HMAC-SHA-256, and version 2 selects SHA-1 based derivation and
        // HMAC-SHA-1.
        idx = readPpkLine(content, idx, pair);

        if (matches(pair[0], "PuTTY-User-Key-File-3")) {
            puttyVersion = 3;
        } else if (matches(pair[0], "PuTTY-User-Key-File-2")) {
            puttyVersion = 2;
        } else {
            // Any other first line is rejected, including a version 1 header or a line without a
            // colon (which leaves pair[0] empty).
            throw new ProtocolException(271, "Cannot open certificate store: PPK version is unknown.");
        }

        // The algorithm named in the header is kept only for the MAC input. The branch that reads
        // key fields later uses the name stored inside the public blob.
        String keyAlgorithm = pair[1];
        idx = readPpkLine(content, idx, pair);

        if (!matches(pair[0], "Encryption")) {
            throw new ProtocolException(271, "Cannot open certificate store: PPK encoding method is unknown.");
        }

        String encryptionMethod = pair[1];

        // The comparison is case-sensitive, so only the exact values "aes256-cbc" and "none" get
        // past this point.
        if (!encryptionMethod.equals("aes256-cbc") && !encryptionMethod.equals("none")) {
            throw new ProtocolException(271, "Cannot open certificate store: PPK encryption-type is unknown.");
        }

        idx = readPpkLine(content, idx, pair);

        if (!matches(pair[0], "Comment")) {
            throw new ProtocolException(271, "Cannot open certificate store: PPK encoding method is unknown.");
        }

        String keyComment = pair[1];
        idx = readPpkLine(content, idx, pair);

        if (!matches(pair[0], "Public-Lines")) {
            throw new ProtocolException(271, "Cannot open certificate store: PPK encoding method is unknown.");
        }

        // The count comes from Integer.parseInt, so a value that is not a number ends the import
        // with a NumberFormatException rather than a ProtocolException.
        int publicBlobLines = Integer.parseInt(pair[1]);
        // readPpkLines joins the next publicBlobLines lines, each trimmed, into one Base64 string
        // held in block[0].
        idx = readPpkLines(content, idx, publicBlobLines, block);
        String publicBlobBase64 = block[0];
        byte[] kdfOut = null;

        // The Argon2 header lines are read only for version 3 files that are encrypted. A version
        // 3 file with "none" goes straight on to Private-Lines.
        if ((puttyVersion >= 3) && (encryptionMethod.equals("aes256-cbc"))) {
            if (CipherEngine.isFipsMode()) {
                throw new ProtocolException(9999, "Cannot open certificate store: PPK version 3 is not supported in FIPS compliance mode.");
            }

            if (CipherEngine.isPlatformMode()) {
                throw new ProtocolException(280, "Cannot open certificate store: PPK version 3 is not supported with platform crypto API.");
            }

            idx = readPpkLine(content, idx, pair);

            if (!matches(pair[0], "Key-Derivation")) {
                throw new ProtocolException(271, "Cannot open certificate store: PPK encoding method is unknown.");
            }

            String kdf = pair[1];

            if ((!kdf.equals("Argon2d")) && (!kdf.equals("Argon2i")) && (!kdf.equals("Argon2id"))) {
                throw new ProtocolException(271, "Cannot open certificate store: PPK Key-Derivation is unknown.");
            }

            idx = readPpkLine(content, idx, pair);

            if (!matches(pair[0], "Argon2-Memory")) {
                throw new ProtocolException(271, "Cannot open certificate store: PPK encoding method is unknown.");
            }

            String memory = pair[1];
            idx = readPpkLine(content, idx, pair);

            if (!matches(pair[0], "Argon2-Passes")) {
                throw new ProtocolException(271, "Cannot open certificate store: PPK encoding method is unknown.");
            }

            String passes = pair[1];
            idx = readPpkLine(content, idx, pair);

            if (!matches(pair[0], "Argon2-Parallelism")) {
                throw new ProtocolException(271, "Cannot open certificate store: PPK encoding method is unknown.");
            }

            String parallelism = pair[1];
            idx = readPpkLine(content, idx, pair);

            if (!matches(pair[0], "Argon2-Salt")) {
                throw new ProtocolException(271, "Cannot open certificate store: PPK encoding method is unknown.");
            }

            String salt = pair[1];

            try {
                // The call requests 80 bytes of Argon2 output, which are split below as bytes 0–31
                // for the AES key, 32–47 for the IV and 48–79 for the MAC key. The memory, passes
                // and parallelism values are parsed from the header text.
                kdfOut = CipherEngine.argon2(CipherEngine.argon2Type(kdf), StringUtil2.encodeString(password), StringUtil2.fromHex(salt), Integer.parseInt(passes), Integer.parseInt(memory), Integer.parseInt(parallelism), 80);
            } catch (Exception ee) {
                // Every failure inside the Argon2 call, including a bad number format in the
                // parameters, is reported as a wrong password.
                throw new ProtocolException(280, "Error decoding key: The specified password is not correct.");
            }
        }

        idx = readPpkLine(content, idx, pair);

        if (!matches(pair[0], "Private-Lines")) {
            throw new ProtocolException(271, "Cannot open certificate store: PPK encoding method is unknown.");
        }

        int privateBlobLines = Integer.parseInt(pair[1]);
        idx = readPpkLines(content, idx, privateBlobLines, block);
        String privateBlobBase64 = block[0];
        idx = readPpkLine(content, idx, pair);

        if (!matches(pair[0], "Private-MAC")) {
            throw new ProtocolException(271, "Cannot open certificate store: PPK encoding method is unknown.");
        }

        String mac = pair[1];

        // Both Base64 strings become bytes and pass through ensureEncoded before they are read as
        // binary, length-prefixed structures.
        byte[] privateBlob = ensureEncoded(StringUtil2.encodeString(privateBlobBase64));
        byte[] publicBlob = ensureEncoded(StringUtil2.encodeString(publicBlobBase64));
        // pppKey becomes the HMAC key used for the MAC check further down, and every branch below
        // assigns it.
        byte[] pppKey = null;

        if (encryptionMethod.equals("aes256-cbc")) { //... Decrypt private blob
            CipherEngine aes = new CipherEngine();

            try {
                byte[] aesKey = new byte[32];
                // In the version 2 branch nothing is copied into iv, so the decryption there uses
                // 16 zero bytes as the IV.
                byte[] iv = new byte[16];

                if (kdfOut != null) {
                    System.arraycopy(kdfOut, 0, aesKey, 0, 32);
                    System.arraycopy(kdfOut, 32, iv, 0, iv.length);
                    pppKey = new byte[32];
                    System.arraycopy(kdfOut, 48, pppKey, 0, pppKey.length);
                } else {
                    // Version 2 derivation: the AES key is the full 20-byte SHA-1 of 00 00 00 00
                    // followed by the password, plus the first 12 bytes of the SHA-1 of 00 00 00
                    // 01 followed by the password (20 + 12 = 32 bytes). The MAC key is the SHA-1
                    // of the constant string followed by the password.
                    byte[] passwordEnc = StringUtil2.encodeString(password);
                    CipherEngine sha = new CipherEngine();
                    sha.initDigest("SHA1");
                    sha.updateDigestRange(new byte[]{0, 0, 0, 0}, 0, 4, false);
                    sha.updateDigest(passwordEnc, true);
                    HashtableUtil.copyBytes(sha.getDigestValue(), 0, aesKey, 0, 20);
                    // The reset between the three digests is required, because without it each
                    // hash would continue from the previous input and produce different keys.
                    sha.reset();
                    sha.updateDigestRange(new byte[]{0, 0, 0, 1}, 0, 4, false);
                    sha.updateDigest(passwordEnc, true);
                    HashtableUtil.copyBytes(sha.getDigestValue(), 0, aesKey, 20, 12);
                    sha.reset();
                    sha.updateDigest(StringUtil2.encodeString("putty-private-key-file-mac-key"), false);
                    sha.updateDigest(passwordEnc, true);
                    pppKey = sha.getDigestValue();
                }

                // The AES initialization and the decryption both run under the shared lock. The
                // decrypted bytes replace privateBlob, so the MAC below is computed over the
                // plaintext.
                synchronized(lock) {
                    aes.initSymmetric("aes", aesKey, iv, true, 1, 1);
                    privateBlob = aes.symDecrypt(privateBlob, 0, privateBlob.length, true);
                }
            } catch (Exception ee) {
                // A decryption failure keeps the original exception as the cause and adds its
                // description to the message.
                String err = "Cannot open certificate store: Could not decrypt data (" + ProtocolException.describe(ee) + ").";
                throw new ProtocolException(ee, 271, err);
            }
        } else {
            // For unencrypted files the MAC key does not depend on the password. Version 3 uses an
            // empty key, and version 2 uses the SHA-1 of the constant string alone.
            if (puttyVersion == 3) {
                pppKey = new byte[0];
            } else {
                pppKey = CipherEngine.digest("sha1", StringUtil2.encodeString("putty-private-key-file-mac-key"));
            }
        }

        // The MAC input is the algorithm, encryption method, comment, public blob and decrypted
        // private blob, each one length-prefixed and written in this order. Changing any field or
        // the order makes every valid file fail verification.
        BinaryPacketBuffer macBuffer = new BinaryPacketBuffer();
        macBuffer.writeLengthPrefixedString(keyAlgorithm);
        macBuffer.writeLengthPrefixedString(encryptionMethod);
        macBuffer.writeLengthPrefixedString(keyComment);
        macBuffer.writeLengthPrefixed(publicBlob);
        macBuffer.writeLengthPrefixed(privateBlob);
        byte[] macInput = macBuffer.toByteArray();
        byte[] macData = CipherEngine.hmac((puttyVersion == 3) ? "hmacsha256" : "hmacsha1", pppKey, macInput);
        String verifyMac = StringUtil2.toHex(macData);

        // The hex comparison ignores case. With encryption, a wrong password yields wrong keys and
        // therefore a wrong MAC, so a mismatch is reported as a password error; without encryption
        // it means the file content does not match its MAC.
        if (!mac.equalsIgnoreCase(verifyMac)) {
            if (encryptionMethod.equals("aes256-cbc")) {
                throw new ProtocolException(280, "Error decoding key: The specified password is not correct.");
            } else {
                throw new ProtocolException(271, "Cannot open certificate store: Failed to verify PPK MAC.");
            }
        }

        // bb reads the decrypted private blob and bb2 reads the public blob. Each branch below
        // must read the fields in the order they are stored.
        BinaryPacketBuffer bb = new BinaryPacketBuffer(privateBlob);
        BinaryPacketBuffer bb2 = new BinaryPacketBuffer(publicBlob);

        try {
            // The algorithm name stored at the start of the public blob overwrites the header
            // value and alone selects the branch below.
            keyAlgorithm = bb2.readString();
        } catch (ProtocolException ee) {
            throw new ProtocolException(ee, 271, "Cannot open certificate store: Unknown key structure. Please verify that the PEM data is correctly encoded.");
        }

        // For RSA the public blob holds the exponent and then the modulus, and the private blob
        // holds the private exponent, P, Q and the CRT coefficient, in that order.
        if (keyAlgorithm.equalsIgnoreCase("ssh-rsa")) {
            certBuilder.keyType = 1;

            try {
                certBuilder.rsaParams.publicExponent = bb2.readBytes();
                certBuilder.rsaParams.modulus = bb2.readBytes();
                certBuilder.rsaParams.privateExponent = bb.readBytes();
                certBuilder.rsaParams.primeP = bb.readBytes();
                certBuilder.rsaParams.primeQ = bb.readBytes();
                certBuilder.rsaParams.crtCoefficient = bb.readBytes();
            } catch (Exception ee) {
                throw new ProtocolException(280, "Error decoding key: The specified password is not correct.");
            }
        } else if (keyAlgorithm.equalsIgnoreCase("")) {
            certBuilder.keyType = 2;

            try {
                certBuilder.dsaParams.p = bb2.readBytes();
                certBuilder.dsaParams.q = bb2.readBytes();
                certBuilder.dsaParams.g = bb2.readBytes();
                certBuilder.dsaParams.y = bb2.readBytes();
                certBuilder.dsaParams.x = bb.readBytes();
            } catch (Exception ee) {
                throw new ProtocolException(280, "Error decoding key: The specified password is not correct.");
            }
        } else if ((keyAlgorithm.equalsIgnoreCase("ssh-ed25519")) || (keyAlgorithm.equalsIgnoreCase("ssh-ed448"))) {
            certBuilder.keyType = 4;

            byte[] publicKey = null;
            byte[] privateKey = null;

            try {
                privateKey = bb.readBytes();
                publicKey = bb2.readBytes();
            } catch (Exception ee) {
                throw new ProtocolException(280, "Error decoding key: The specified password is not correct.");
            }

            // The curve id is 3 for ssh-ed25519 and 4 for ssh-ed448. Both the public and the
            // private key bytes are taken as stored, without further decoding.
            certBuilder.eddsaParams.curve = (keyAlgorithm.equalsIgnoreCase("ssh-ed25519")) ? 3 : 4;
            certBuilder.eddsaParams.publicKey = publicKey;
            certBuilder.eddsaParams.privateKey = privateKey;
        } else if ((keyAlgorithm.equalsIgnoreCase("ecdsa-sha2-nistp256")) || (keyAlgorithm.equalsIgnoreCase("ecdsa-sha2-nistp384")) || (keyAlgorithm.equalsIgnoreCase("ecdsa-sha2-nistp521"))) {
            certBuilder.keyType = 3;

            try {
                // The ECDSA public blob holds a curve name, which EcKeyData maps to a curve id,
                // followed by the public point. The private blob holds the private scalar.
                certBuilder.ecdsaParams.curve = EcKeyData.getCurveIdByName(bb2.readString());
                certBuilder.ecdsaParams.setPublicKey(bb2.readBytes());
                certBuilder.ecdsaParams.privateKey = bb.readBytes();
            } catch (Exception ee) {
                throw new ProtocolException(280, "Error decoding key: The specified password is not correct.");
            }
        } else {
            // Any other algorithm name from the public blob is rejected only after the MAC has
            // already been verified.
            throw new ProtocolException(271, "Cannot open certificate store: Unrecognized SSH public key algorithm.");
        }
    }

    /**
     * Reads line of key information from PPK format file.
     *
     * @param text           Input text.
     * @param startPos       Start position where line is scanned for.
     * @param entryNameValue String array in which entry name and value is returned: [name, value]
     *
     * @return Position where next line starts.
     */
    private static int readPpkLine(String text, int startPos, String[] entryNameValue) {
        // Both outputs are cleared first, so a line without a colon comes back as two empty
        // strings and makes the caller's name check fail.
        entryNameValue[0] = "";
        entryNameValue[1] = "";

        String[] line = new String[]{""};
        int eaIdx = readLine(text, startPos, line);

        line[0] = line[0].trim();

        // The line is split at the first colon only, so a value may contain more colons. For
        // example, "Comment: a:b" gives the name "Comment" and the value "a:b".
        int col = line[0].indexOf(":");

        if (col < 0) {
            return eaIdx;
        }

        entryNameValue[0] = line[0].substring(0, col).trim();
        entryNameValue[1] = line[0].substring(col + 1).trim();

        return eaIdx;
    }

    /**
     * Reads given nr of lines from ppk file.
     *
     * @param text Text to read from.
     * @param idx  Start position.
     * @param nr   Nr of lines to read.
     * @param _s   String array where read lines are added to (without separator).
     *
     * @return Position after the lines read.
     */
    private static int readPpkLines(String text, int idx, int nr, String[] _s) {
        // The output is reset before appending. With nr of zero or less the loop does not run, so
        // the result is an empty string and idx comes back unchanged.
        _s[0] = "";

        String[] line = new String[]{""};

        for (int i = 0; i < nr; i++) {
            idx = readLine(text, idx, line);
            line[0] = line[0].trim();
            _s[0] += line[0];
        }

        return idx;
    }

    /**
     * Compares two String values.
     *
     * @param s1 Value 1
     * @param s2 Value 2
     *
     * @return TRUE when both match.
     */
    private static boolean matches(String s1, String s2) {
        // Exact, case-sensitive comparison. s1 must not be null, which holds for names that come
        // from readPpkLine because it always assigns a string.
        return s1.equals(s2);
    }

    /**
     * Imports a key in JSON Web Key format (JWK).
     *
     * @param certBuilder A certBuilder object instance.
     * @param text        JWK value.
     */
    public static void loadJwk(KeyMaterial certBuilder, String text) {
        // The JWK text is parsed leniently into a tree, so that members can be visited by path
        // below.
        JsonCore jsr = new JsonCore(null, new Object());
        jsr.setPathFormat(1);
        jsr.setLenient(true);
        jsr.setBuildTree(true);
        jsr.parse(text);

        if (!jsr.trySetPath("")) {
            throw new ProtocolException(271, "No 'kty' found.");
        }

        // The kty value selects keyType: "RSA" gives 1, two other accepted values give 3 and 4,
        // and any other value is rejected before any member is read.
        String kty = jsr.getValue();

        if (kty.equals("RSA")) {
            certBuilder.keyType = 1;
        } else if (kty.equals("")) {
            certBuilder.keyType = 3;
        } else if (kty.equals("")) {
            certBuilder.keyType = 4;
        } else {
            throw new ProtocolException(271, "Unsupported 'kty'.");
        }

        jsr.setPath("/json/");

        // Every member of the root object is visited in turn. The member's name selects which key
        // field, if any, receives its value.
        Vector v = jsr.getChildren();

        for (int i = 0; i < v.size(); i++) {
            String name = ((PathNode3) v.get(i)).getName();
            jsr.setPath("/json/" + name);

            String value = jsr.getValue();

            if (certBuilder.keyType == 3) {
                if ("".equals(name)) {
                    if ("".equals(value)) {
                        certBuilder.ecdsaParams.curve = 0;
                    } else if ("".equals(value)) {
                        certBuilder.ecdsaParams.curve = 1;
                    } else if ("".equals(value)) {
                        certBuilder.ecdsaParams.curve = 2;
                    } else if ("".equals(value)) {
                        certBuilder.ecdsaParams.curve = 10;
                    } else if ("".equals(value)) {
                        certBuilder.ecdsaParams.curve = 14;
                    } else if ("".equals(value)) {
                        certBuilder.ecdsaParams.curve = 16;
                    } else if ("".equals(value)) {
                        certBuilder.ecdsaParams.curve = 17;
                    } else {
                        throw new ProtocolException(271, "Unsupported 'crv' value.");
                    }
                } else if ("".equals(name)) {
                    certBuilder.ecdsaParams.publicY = StringUtil2.decode(14, StringUtil2.toBytes(value));
                } else if ("".equals(name)) {
                    certBuilder.ecdsaParams.publicX = StringUtil2.decode(14, StringUtil2.toBytes(value));
                } else if ("".equals(name)) {
                    certBuilder.ecdsaParams.privateKey = StringUtil2.decode(14, StringUtil2.toBytes(value));
                }
            }

            if (certBuilder.keyType == 1) {
                // For RSA every member value is decoded before its name is checked, so members
                // that are not key fields also pass through the decoder.
                byte[] parmBin = StringUtil2.decode(14, StringUtil2.toBytes(value));

                if ("".equals(name)) {
                    certBuilder.rsaParams.modulus = parmBin;
                } else if ("".equals(name)) {
                    certBuilder.rsaParams.publicExponent = parmBin;
                } else if ("".equals(name)) {
                    certBuilder.rsaParams.privateExponent = parmBin;
                } else if ("".equals(name)) {
                    certBuilder.rsaParams.primeP = parmBin;
                } else if ("".equals(name)) {
                    certBuilder.rsaParams.primeQ = parmBin;
                } else if ("".equals(name)) {
                    certBuilder.rsaParams.primeExponentP = parmBin;
                } else if ("".equals(name)) {
                    certBuilder.rsaParams.primeExponentQ = parmBin;
                } else if ("".equals(name)) {
                    certBuilder.rsaParams.crtCoefficient = parmBin;
                }
            }

            if (certBuilder.keyType == 4) {
                if ("".equals(name)) {
                    if ("".equals(value)) {
                        certBuilder.eddsaParams.curve = 3;
                    } else if ("".equals(value)) {
                        certBuilder.eddsaParams.curve = 4;
                    } else if ("".equals(value)) {
                        certBuilder.eddsaParams.curve = 5;
                    } else if ("".equals(value)) {
                        certBuilder.eddsaParams.curve = 5;
                    } else {
                        throw new ProtocolException(271, "Unsupported 'crv' value.");
                    }
                } else if ("".equals(name)) {
                    certBuilder.eddsaParams.publicKey = StringUtil2.decode(14, StringUtil2.toBytes(value));
                } else if ("".equals(name)) {
                    certBuilder.eddsaParams.privateKey = StringUtil2.decode(14, StringUtil2.toBytes(value));
                }
            }

            // Every member is also stored as raw text in attributes, under the current node name
            // plus "_" plus the member name, whether or not it filled a key field.
            HashtableUtil.put(certBuilder.attributes, "" + jsr.getCurrentName() + "_" + name, value);
        }

        // Only the public parts are required, so a JWK without private members still loads, while
        // a missing modulus or exponent is rejected.
        if ((certBuilder.keyType == 1) && ((certBuilder.rsaParams.modulus == null) || (certBuilder.rsaParams.publicExponent == null))) {
            throw new ProtocolException(271, "RSA's 'n' and/or 'e' header is missing.");
        }

        if ((certBuilder.keyType == 3) && ((certBuilder.ecdsaParams.publicY == null) || (certBuilder.ecdsaParams.publicX == null))) {
            throw new ProtocolException(271, "ECDSA's 'x' and/or 'y' header is missing.");
        }

        // The certificate chain attribute is split at commas. Each entry is completed with an END
        // CERTIFICATE footer and the result is stored as JWK-CertChain, and the first entry is
        // parsed to take its validity dates.
        if (HashtableUtil.containsKey(certBuilder.attributes, "")) {
            String cs = (String) HashtableUtil.get(certBuilder.attributes, "");
            cs = removeChars(cs, new char[]{});
            String[] ar = StringUtil2.split(cs, ",", true);

            for (int i = 0; i < ar.length; i++)
                ar[i] = "" + removeChars(ar[i], new char[]{}) + "\r\n-----END CERTIFICATE-----";

            HashtableUtil.put(certBuilder.attributes, "JWK-CertChain", ar);
            CertStoreConfig cc = new CertStoreConfig(7, ar[0], "", "*");

            HashtableUtil.put(certBuilder.attributes, "JWK-NotBefore", cc.getNotBefore());
            HashtableUtil.put(certBuilder.attributes, "JWK-NotAfter", cc.getNotAfter());
        }

        // The value is parsed as seconds and multiplied by 1000 before it goes to DateUtil.
        // Because this block runs after the certificate chain block, a date found here replaces
        // the one taken from the certificate.
        if (HashtableUtil.containsKey(certBuilder.attributes, "")) {
            String nb = (String) HashtableUtil.get(certBuilder.attributes, "");
            DateUtil cl = new DateUtil(StringUtil2.parseLong(nb) * 1000L);
            HashtableUtil.put(certBuilder.attributes, "JWK-NotBefore", cl.formatWithOffset("dd-MMM-yyyy HH:mm:ss"));
        }

        if (HashtableUtil.containsKey(certBuilder.attributes, "")) {
            String na = (String) HashtableUtil.get(certBuilder.attributes, "");
            DateUtil cl = new DateUtil(StringUtil2.parseLong(na) * 1000L);
            HashtableUtil.put(certBuilder.attributes, "JWK-NotAfter", cl.formatWithOffset("dd-MMM-yyyy HH:mm:ss"));
        }
    }

    // The text with every one of the given characters taken out.
    private static String removeChars(String value, char[] chars) {
        // Characters are checked one at a time against the whole array and kept in their original
        // order. For example, removeChars("a-b", new char[]{'-'}) returns "ab".
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean drop = false;
            for (char r : chars) {
                if (r == c) {
                    drop = true;
                    break;
                }
            }
            if (!drop) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Loads a key given as PEM text.
     *
     * @param certBuilder A certBuilder object instance.
     * @param pemKey PEM key.
     */
    public static void loadPem(KeyMaterial certBuilder, String pemKey) {
        AsymmetricKeyHolder keyPair = null;

        // Any text containing "PRIVATE KEY" goes to parsePemKey. All other text, including public
        // SSH key lines, goes to parseSshKey, and both results are copied into certBuilder by
        // fillKeyFields.
        if (pemKey.contains("PRIVATE KEY")) {
            keyPair = parsePemKey(pemKey);
        } else {
            keyPair = parseSshKey(pemKey);
        }

        fillKeyFields(certBuilder, keyPair);
    }

    /**
     * Load a password protected or clear PKCS8 key container.
     * @param certBuilder An object instance.
     * @param _key Key data.
     * @param base64Encoded Indicates if <code>_key</code> contains Base64 encoded data.
     * @param containerIsPasswordProtected Indicates if <code>_key</code> contains a password protected container.
     * @param password Used for decrypting password protected key.
     */
    public static void loadPkcs8Key(KeyMaterial certBuilder, byte[] _key, boolean base64Encoded, boolean containerIsPasswordProtected, String password) {
        // Every exception thrown in the body, including the ProtocolExceptions raised inside it,
        // is caught at the end and rethrown with code 271 and the PKCS8 prefix added to its
        // description.
        try {
            byte[] der = (base64Encoded) ? ensureEncoded(_key) : _key;

            if (containerIsPasswordProtected) {
                // For a protected container, the parser's child 0 is the outer sequence. Its
                // element 1 holds the encrypted bytes and its element 0 holds the algorithm OID
                // and its parameters.
                Asn1Parser browse = new Asn1Parser(der);

                byte[] encryptedContent = browse.readChildAt(0).readBytesAt(1);

                String keySettingsOid = browse.readChildAt(0).readChildAt(0).readOidString();
                byte[] kdfSalt = null;
                int kdfItCnt = 0;
                byte[] encIv = null; //... encryption IV
                String encCipher = ""; //... encryption cipher
                String macCipher = ""; //... mac cipher

                // This branch reads a two-part parameter structure: a key-derivation part (OID,
                // salt, iteration count and an optional MAC algorithm) and an encryption part
                // (cipher OID and IV).
                if (keySettingsOid.equals("")) {
                    final int ENC_DES3_CBC = 0;
                    final int ENC_AES128_CBC = 1;
                    final int ENC_AES256_CBC = 2;

                    int encryptionAlgorithm = ENC_DES3_CBC;

                    String pbkdfOid = browse.readChildAt(0).readChildAt(0).readChildAt(1).readChildAt(0).readOidString();
                    Asn1Parser _p = browse.readChildAt(0).readChildAt(0).readChildAt(1).readChildAt(0).readChildAt(1);

                    // Salt and iteration count are read from the key-derivation parameters and
                    // later passed unchanged to decryptPemBodyWithKdf.
                    kdfSalt = _p.readValue();
                    kdfItCnt = _p.readInt();

                    macCipher = "hmacsha1"; //... hmacSHA1

                    // The MAC algorithm element is optional. If reading it fails, the exception is
                    // swallowed and macCipher keeps its hmacsha1 default.
                    try {
                        String hmacType = _p.readChildAt(2).readOidString();

                        if (hmacType.equals("")) {
                            final String s = "hmacsha256";
                            macCipher = s; //... hmacSHA256
                        }
                    } catch (Exception ee) {
                        ; //... PBKDF2-SHA1 is default algorithm.
                    }

                    //... encryption cipher
                    Asn1Parser _ps = browse.readChildAt(0).readChildAt(0).readChildAt(1).readChildAt(1);
                    String encOid = _ps.readOidString();
                    // The IV is read from the encryption parameters here. The other branch has no
                    // IV, so encIv stays null there.
                    encIv = _ps.readValue();

                    if ((pbkdfOid.equals("")) && (keySettingsOid.equals(""))) {
                        if (encOid.equals("")) {
                            encryptionAlgorithm = ENC_DES3_CBC;
                        } else if (encOid.equals("")) {
                            encryptionAlgorithm = ENC_AES128_CBC;
                        } else if (encOid.equals("")) {
                            encryptionAlgorithm = ENC_AES256_CBC;
                        } else {
                            throw new ProtocolException(271, "Failed to decode PKCS8 private key: Unsupported encryption algorithm. (OID: " + encOid + ")");
                        }

                        // The chosen algorithm is turned into the cipher name string that
                        // decryptPemBodyWithKdf expects.
                        encCipher = (encryptionAlgorithm == ENC_DES3_CBC) ? "DES-EDE3-CBC" : ((encryptionAlgorithm == ENC_AES128_CBC) ? "AES-128-CBC" : "AES-256-CBC");
                    } else {
                        throw new ProtocolException(271, "Failed to decode PKCS8 private key: Unsupported PBKDF or PBES2 algorithm.");
                    }
                } else {
                    final String DES_CBC = "DES-CBC";
                    final String RC2_CBC = "RC2-CBC";

                    // In this branch the parameters hold only salt and iteration count. The scheme
                    // OID alone chooses between DES-CBC and RC2-CBC and the digest passed as
                    // macCipher, and an OID not listed is rejected.
                    Asn1Parser _ps = browse.readChildAt(0).readChildAt(0).readChildAt(1); //... Algorithm parameters

                    kdfSalt = _ps.readValue();
                    kdfItCnt = _ps.readInt();

                    String pbeOid = keySettingsOid;

                    if (pbeOid.equals("")) {
                        encCipher = DES_CBC;
                        macCipher = "";
                    } else if (pbeOid.equals("")) {
                        encCipher = RC2_CBC;
                        macCipher = "";
                    } else if (pbeOid.equals("")) {
                        encCipher = DES_CBC;
                        macCipher = "";
                    } else if (pbeOid.equals("")) {
                        encCipher = RC2_CBC;
                        macCipher = "";
                    } else if (pbeOid.equals("")) {
                        encCipher = DES_CBC;
                        macCipher = "SHA1";
                    } else {
                        if (!pbeOid.equals("")) {
                            throw new ProtocolException(271, "Failed to decode PKCS8 private key: Unsupported pbesType oid: " + pbeOid + ".");
                        }
                        encCipher = RC2_CBC;
                        macCipher = "SHA1";
                    }
                }

                // The decrypted bytes replace der, so the steps after this point handle protected
                // and clear containers the same way.
                der = decryptPemBodyWithKdf(encryptedContent, password, encCipher, kdfSalt, false, macCipher, kdfItCnt, encIv);
            }

            // The second OID in the DER key data is mapped by keyAlgorithmType to the key type
            // that loadDerKey uses to read the remaining fields.
            String ppk = getSecondOid(der);
            loadDerKey(certBuilder, keyAlgorithmType(ppk), der);
        } catch (Exception ee) {
            throw new ProtocolException(271, "Failed to decode PKCS8 private key: " + ProtocolException.describe(ee));
        }
    }
}
