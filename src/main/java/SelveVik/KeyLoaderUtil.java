/*
 * Decodes asymmetric keys from several text and binary containers into a shared KeyMaterial
 * object: SSH2 encrypted private blobs, OpenSSH public key lines and wire blobs, openssh-key-v1
 * private keys, PEM public and private keys (PKCS#1-style, EC and PKCS#8/SubjectPublicKeyInfo),
 * and raw DER. Each loader sets keyData.keyType (1 for rsaParams, 2 for dsaParams, 3 for
 * ecdsaParams, 4 for eddsaParams) and fills only the matching parameter group. SSH formats are
 * read in order as length-prefixed fields through BinaryPacketBuffer. PEM and DER input is
 * unwrapped to ASN.1, and the type is picked from the PEM label or the algorithm OID, then passed
 * to decodePublicKeyAsn1 or decodePrivateKeyAsn1. Failures are raised as ProviderException with
 * code 271 or 280.
 */
package SelveVik;
import static SelveVik.CertUtil.*;

// Key and certificate helpers: loading keys from SSH, OpenSSH and PEM formats, and decoding their ASN.1 contents.
public class KeyLoaderUtil extends CertParseUtil {

    /**
     * Single-bit masks for one byte, highest bit first: 0x80 is bit 7 and 0x01 is bit 0.
     */
    public static final int[] KEY_USAGE_BITS = new int[] {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};

    /**
     * Display labels for key usage bits, listed in bit order starting at the highest bit.
     */
    public static final String[] KEY_USAGE_NAMES = new String[] {
            "Digital Signature", "Non-Repudiation", "Key Encipherment", "Data Encipherment",
            "Key Agreement", "Certificate Signing", "CRL Signing", "Encipher Only", "Decipher Only"
    };

    private static Object lock = new Object();
    private static ParsedFileCache CACHE = new ParsedFileCache();

    /**
     * Reads an SSH2 encrypted private key: a header int and a skipped int, then the algorithm
     * name, the cipher name and the ciphertext. The ciphertext is decrypted with the password and
     * the plaintext is parsed according to the algorithm prefix. Results go into keyData and the
     * method returns nothing.
     */
    public static void loadSsh2EncryptedKey(KeyMaterial keyData, byte[] keyBytes, String password) {
        byte[] encKey = ensureEncoded(keyBytes);

        // The buffer reads fields one after another, so each read must follow the exact field
        // order of the format.
        BinaryPacketBuffer pubKeyBuffer = new BinaryPacketBuffer(encKey);

        // Input that does not begin with this fixed magic int is rejected before any other field
        // is read.
        if (pubKeyBuffer.readInt() != 0x3f6ff9eb) {
            throw new ProviderException(271, "Cannot open certificate store: Invalid header in \"SSH2 ENCRYPTED PRIVATE\" data.");
        }
        // This int is read only to move past it; its value is not used.
        pubKeyBuffer.readInt();
        String algorithm = pubKeyBuffer.readString();
        String cipher = pubKeyBuffer.readString();

        byte[] cipherText = pubKeyBuffer.readBytes();

        byte[] plainText = decryptPemBody(cipherText, password, cipher, null, true);
        // The name is lowercased so the prefix tests below match whatever case the file uses.
        algorithm = algorithm.toLowerCase();
        BinaryPacketBuffer plainBuffer = new BinaryPacketBuffer(plainText);

        if (algorithm.startsWith("if-modn{sign{rsa")) {
            try {
                keyData.keyType = 1;

                // The first int of the plaintext is skipped before the RSA numbers are read.
                plainBuffer.readInt();

                // The order in the blob is public exponent, private exponent, modulus, CRT
                // coefficient, then the two primes. The prime read first is stored in primeQ.
                keyData.rsaParams.publicExponent = plainBuffer.readMpint();
                keyData.rsaParams.privateExponent = plainBuffer.readMpint();
                keyData.rsaParams.modulus = plainBuffer.readMpint();
                keyData.rsaParams.crtCoefficient = plainBuffer.readMpint();

                keyData.rsaParams.primeQ = plainBuffer.readMpint();
                keyData.rsaParams.primeP = plainBuffer.readMpint();

                // The same fillCrtParameters step runs after the PKCS#1/PKCS#8 RSA decode, applied
                // to the numbers read above.
                fillCrtParameters(keyData);
            }
            catch (Exception ex) {
                // A wrong password yields garbage plaintext, so any read or conversion failure in
                // this branch is reported as an incorrect password.
                throw new ProviderException(280, "Error decoding key: Password was incorrect.");
            }
        } else if (algorithm.startsWith("dl-modp{sign{dsa")) {
            try {
                keyData.keyType = 2;

                // Two leading ints are skipped before the DSA numbers, which come in the order p,
                // g, q, y, x.
                plainBuffer.readInt();
                plainBuffer.readInt();

                keyData.dsaParams.p = plainBuffer.readMpint();
                keyData.dsaParams.g = plainBuffer.readMpint();
                keyData.dsaParams.q = plainBuffer.readMpint();
                keyData.dsaParams.y = plainBuffer.readMpint();
                keyData.dsaParams.x = plainBuffer.readMpint();
            }
            catch (Exception ex) {
                throw new ProviderException(280, "Error decoding key: Password was incorrect.");
            }
        } else if (algorithm.startsWith("ec-modp")) {
            try {
                keyData.keyType = 3;

                plainBuffer.readInt();
                plainBuffer.readInt();

                // The curve is given by its name string and is mapped to the internal curve id.
                keyData.ecdsaParams.curve = EcKeyData.getCurveIdByName(plainBuffer.readString());
                // mpint encoding drops leading zero bytes, so the scalar can be shorter than the
                // curve size. padToLength receives the curve's key length to restore a fixed
                // width.
                keyData.ecdsaParams.privateKey = EcKeyParams.padToLength(plainBuffer.readMpint(), keyData.ecdsaParams.getKeyLength());
                // The blob carries only the private scalar, so the public point is derived from
                // it.
                keyData.ecdsaParams.computePublicKey();
            }
            catch (Exception ex) {
                throw new ProviderException(280, "Error decoding key: Password was incorrect.");
            }
        } else
            throw new ProviderException(280, "Unsupported key type.");
    }

    /**
     * Parses one OpenSSH public key line of the form "algorithm base64 [comment]". The optional
     * comment is stored under the "Comment" attribute, and the base64 part is handed to
     * loadSshPublicKey.
     */
    public static void loadSshPublicLine(KeyMaterial keyData, String input) {
        input = input.trim();

        // Each accepted prefix includes its trailing space, so a bare algorithm name with no key
        // data fails here.
        if (!(input.startsWith("ssh-rsa ") || input.startsWith("ssh-dsa ") || input.startsWith("ssh-dss ") || input.startsWith("ssh-ed25519 ") || input.startsWith("ssh-ed448 ") || input.startsWith("ecdsa-sha2-nistp256 ") || input.startsWith("ecdsa-sha2-nistp384 ") || input.startsWith("ecdsa-sha2-nistp521 ")))
            throw new ProviderException(271, "Cannot open certificate store: Unrecognized SSH public key algorithm.");

        // Example: for "ssh-rsa AAAAB3 user@host", index1 is 8 (start of the base64) and index2 is
        // 14. The key text is then "AAAAB3" and the comment is "user@host". With no second space
        // index2 is -1, and the key runs to the end of the line.
        int index1 = input.indexOf(' ') + 1;
        int index2 = input.indexOf(' ', index1);

        // The comment is stored only when text follows the key and that text is not blank after
        // trimming.
        if (index2 > 0 && StringUtil.substring(input, index2 + 1, input.length()).trim().length() > 0)
            HashtableUtil.put(keyData.attributes, "Comment", StringUtil.substring(input, index2 + 1, input.length()).trim());

        loadSshPublicKey(keyData, StringUtil.toBytes(StringUtil.substring(input, index1, index2 > 0 ? index2 : input.length())));
    }

    /**
     * Decodes an SSH wire-format public key blob: an algorithm name followed by the algorithm's
     * public fields. Only public values are set. For EdDSA the private key is cleared explicitly.
     */
    public static void loadSshPublicKey(KeyMaterial keyData, byte[] encKey) {
        // The key comes as the SSH wire blob or as its base64 text (the middle of an OpenSSH
        // public key line); it is read as the blob. (ensureEncoded turns binary into base64.)
        if (!StringUtil.isBinary(encKey))
            encKey = StringUtil.decodeBase64(StringUtil.toText(encKey).trim());
        // From here on encKey is the binary blob whichever form the caller passed.
        BinaryPacketBuffer pubKeyBuffer = new BinaryPacketBuffer(encKey);

        String algorithm = "";

        try {
            algorithm = pubKeyBuffer.readString();
        }
        catch (ProviderException ex) {
            // If even the leading algorithm string cannot be read, the data is not an SSH blob at
            // all, so a format error is raised instead of a key error.
            throw new ProviderException(ex, 271, "Cannot open certificate store: Unknown key structure. Please verify that the PEM data is correctly encoded.");
        }

        if (algorithm.equalsIgnoreCase("ssh-rsa")) {
            try {
                keyData.keyType = 1;

                // SSH wire order for RSA is exponent first, then modulus, which is the reverse of
                // the ASN.1 order.
                keyData.rsaParams.publicExponent = pubKeyBuffer.readBytes();
                keyData.rsaParams.modulus = pubKeyBuffer.readBytes();
            }
            catch (Exception ex) {
                throw new ProviderException(280, "Error decoding key: Password was incorrect.");
            }
        }
        else
        if (algorithm.equalsIgnoreCase("ssh-dss")) {
            try {
                keyData.keyType = 2;

                // DSS fields come in the order p, q, g, y.
                keyData.dsaParams.p = pubKeyBuffer.readBytes();
                keyData.dsaParams.q = pubKeyBuffer.readBytes();
                keyData.dsaParams.g = pubKeyBuffer.readBytes();
                keyData.dsaParams.y = pubKeyBuffer.readBytes();
            }
            catch (Exception ex) {
                throw new ProviderException(280, "Error decoding key: Password was incorrect.");
            }
        }
        else
        if (algorithm.startsWith("ecdsa-sha2-")) {
            try {
                keyData.keyType = 3;

                // ECDSA blobs repeat the curve name as a string, followed by the encoded public
                // point.
                keyData.ecdsaParams.curve = EcKeyData.getCurveIdByName(pubKeyBuffer.readString());
                keyData.ecdsaParams.setPublicKey(pubKeyBuffer.readBytes());
            }
            catch (Exception ex) {
                throw new ProviderException(280, "Error decoding key: Password was incorrect.");
            }
        }
        else
        if (algorithm.equalsIgnoreCase("ssh-ed25519") || algorithm.equalsIgnoreCase("ssh-ed448")) {
            keyData.keyType = 4;
            // Curve id 3 is used for Ed25519 and 4 for Ed448, the same ids set by the OpenSSH
            // private key loader.
            keyData.eddsaParams.curve = algorithm.equalsIgnoreCase("ssh-ed25519") ? 3 : 4;

            keyData.eddsaParams.publicKey = pubKeyBuffer.readBytes();
            // Only a public key is present, so any private key already in keyData is cleared.
            keyData.eddsaParams.privateKey = null;
        }
        else
            throw new ProviderException(271, "Cannot open certificate store: Unrecognized SSH public key algorithm.");
    }

    /**
     * Parses an openssh-key-v1 private key. The header (magic, cipher, KDF, KDF options, key
     * count) comes first, then the public key, which is skipped, then the private block. When the
     * KDF is bcrypt that block is decrypted with AES first. The private fields for the key type
     * are then copied into keyData.
     */
    public static void loadOpenSshPrivateKey(KeyMaterial keyData, byte[] encKey, String password) {
        try {
            // These defaults stay in place when the KDF is "none": empty salt, zero rounds, and
            // key and IV buffers sized 32 and 16 bytes for deriveBcryptKey to fill.
            byte[] saltBytes = new byte[0];
            byte[] key = new byte[32];
            byte[] iv = new byte[16];
            int rounds = 0;

            BinaryPacketBuffer privKeyBuffer = new BinaryPacketBuffer(encKey);

            // The magic is a zero-terminated string at the very start, not a length-prefixed one.
            if (!privKeyBuffer.readCString().equalsIgnoreCase("openssh-key-v1"))
                throw new ProviderException("Error decoding MAGIC.");

            // Lowercased so that the "aes", "-cbc" and "-ctr" tests further down ignore case.
            String cipherName = privKeyBuffer.readString().toLowerCase();
            String kdf = privKeyBuffer.readString();

            if (kdf.equalsIgnoreCase("none")) {
                // Empty KDF options
                privKeyBuffer.readString();
            } else {
                // KDF options: length, salt and rounds
                privKeyBuffer.readInt();
                // The salt and round count feed deriveBcryptKey below.
                saltBytes = privKeyBuffer.readBytes();
                rounds = privKeyBuffer.readInt();
            }

            // Number of keys and length of the public key blob
            privKeyBuffer.readInt();
            privKeyBuffer.readInt();

            // Fills key and iv from the password, salt and rounds. They are used only in the
            // bcrypt branch further down.
            deriveBcryptKey(password, kdf, saltBytes, rounds, key, iv);

            // Skip the public key
            String kftype = privKeyBuffer.readString();
            // The public section is skipped field by field according to its type. An unrecognised
            // type skips nothing, so later reads start at the wrong place.
            if (kftype.equalsIgnoreCase("ssh-rsa")) {
                privKeyBuffer.readBytes();
                privKeyBuffer.readBytes();
            }
            else
            if (kftype.equalsIgnoreCase("ssh-dss")) {
                privKeyBuffer.readBytes();
                privKeyBuffer.readBytes();
                privKeyBuffer.readBytes();
                privKeyBuffer.readBytes();
            }
            else
            if (kftype.startsWith("ecdsa-sha2-")) {
                privKeyBuffer.readString();
                privKeyBuffer.readBytes();
            }
            else
            if (kftype.equalsIgnoreCase("ssh-ed25519") || kftype.equalsIgnoreCase("ssh-ed448"))
                privKeyBuffer.readBytes();

            // Length of the private section. It is only used when that section is encrypted.
            int encBlockLen = privKeyBuffer.readInt();
            if (StringUtil.equalsIgnoreCase(kdf, "bcrypt")) {
                CryptoFacade crypto = new CryptoFacade();
                int algMode;
                if (cipherName.startsWith("aes")) {
                    // The mode code passed to initSymmetric is 1 for CBC and 6 for CTR. For
                    // example "aes256-ctr" gives mode 6, and "chacha20" is rejected because it
                    // lacks the "aes" prefix.
                    if (cipherName.indexOf("-cbc") > 0)
                        algMode = 1;
                    else
                    if (cipherName.indexOf("-ctr") > 0)
                        algMode = 6;
                    else
                        throw new ProviderException("Unsupported cipher name: " + cipherName);
                } else
                    throw new ProviderException("Unsupported cipher name: " + cipherName);

                // Both decryption and the final-block flag are requested, and exactly encBlockLen
                // bytes are taken from the buffer.
                crypto.initSymmetric("aes", key, iv, true, algMode, 1);
                byte[] dres = crypto.symDecrypt(privKeyBuffer.readRaw(encBlockLen), 0, encBlockLen, true);

                // Continue reading from the decrypted block
                privKeyBuffer.clear();
                privKeyBuffer.write(dres, 0, dres.length);
            }

            // Check integers
            privKeyBuffer.readInt();
            privKeyBuffer.readInt();

            String keyType = privKeyBuffer.readString();
            // OpenSSH stores RSA private fields as modulus, exponent, private exponent, CRT
            // coefficient, p, q. This differs from both the wire public order and the ASN.1 order.
            if (keyType.equalsIgnoreCase("ssh-rsa")) {
                keyData.keyType = 1;

                keyData.rsaParams.modulus = privKeyBuffer.readBytes();
                keyData.rsaParams.publicExponent = privKeyBuffer.readBytes();
                keyData.rsaParams.privateExponent = privKeyBuffer.readBytes();
                keyData.rsaParams.crtCoefficient = privKeyBuffer.readBytes();
                keyData.rsaParams.primeP = privKeyBuffer.readBytes();
                keyData.rsaParams.primeQ = privKeyBuffer.readBytes();
            }
            else
            if (keyType.equalsIgnoreCase("ssh-dss")) {
                keyData.keyType = 2;

                keyData.dsaParams.p = privKeyBuffer.readBytes();
                keyData.dsaParams.q = privKeyBuffer.readBytes();
                keyData.dsaParams.g = privKeyBuffer.readBytes();
                keyData.dsaParams.y = privKeyBuffer.readBytes();
                keyData.dsaParams.x = privKeyBuffer.readBytes();
            }
            else
            if (keyType.startsWith("ecdsa-sha2-")) {
                // The curve name and public point come first, then the scalar. The scalar is
                // widened to the curve's key length just as in the SSH2 loader.
                keyData.keyType = 3;

                keyData.ecdsaParams.curve = EcKeyData.getCurveIdByName(privKeyBuffer.readString());
                keyData.ecdsaParams.setPublicKey(privKeyBuffer.readBytes());
                keyData.ecdsaParams.privateKey = EcKeyParams.padToLength(privKeyBuffer.readBytes(), keyData.ecdsaParams.getKeyLength());
            }
            else
            if (keyType.equalsIgnoreCase("ssh-ed25519")) {
                // The private blob holds the private key followed by the public key, so only its
                // first half is kept. For example, 64 bytes become a 32-byte private key.
                byte[] keyPub = privKeyBuffer.readBytes();
                byte[] keyBuf = privKeyBuffer.readBytes();

                String comment = privKeyBuffer.readString();

                byte[] keyBuf2 = new byte[keyBuf.length / 2];
                System.arraycopy(keyBuf, 0, keyBuf2, 0, keyBuf2.length);

                keyData.keyType = 4;
                keyData.eddsaParams.curve = 3;
                keyData.eddsaParams.privateKey = keyBuf2;
                keyData.eddsaParams.publicKey = keyPub;
                
                // Add key comment
                HashtableUtil.put(keyData.attributes, "comment", comment);
            }
            else
            if (keyType.equalsIgnoreCase("ssh-ed448")) {
                // The same split as for Ed25519, with curve id 4. For example, a 114-byte blob
                // gives 57 private bytes.
                byte[] keyPub = privKeyBuffer.readBytes();
                byte[] keyBuf = privKeyBuffer.readBytes();

                String comment = privKeyBuffer.readString();

                byte[] keyBuf2 = new byte[keyBuf.length / 2];
                System.arraycopy(keyBuf, 0, keyBuf2, 0, keyBuf2.length);

                keyData.keyType = 4;
                keyData.eddsaParams.curve = 4;
                keyData.eddsaParams.privateKey = keyBuf2;
                keyData.eddsaParams.publicKey = keyPub;

                // Add key comment
                HashtableUtil.put(keyData.attributes, "comment", comment);
            }
        }
        catch (ProtocolException ex) {
            // Low-level parse failures and any other unexpected exceptions are wrapped with code
            // 271. ProviderException instances are rethrown unchanged so their own messages reach
            // the caller.
            throw new ProviderException(271, "Failed to decode OpenSSH private key: " + ProviderException.describe(ex));
        }
        catch (ProviderException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new ProviderException(271, "Failed to decode OpenSSH private key: " + ProviderException.describe(ex));
        }
    }

    /**
     * Decodes a PEM public key. The key type comes from the PEM label, or from the algorithm OID
     * for a generic "PUBLIC KEY" block, and the ASN.1 decoding is then left to
     * decodePublicKeyAsn1.
     */
    public static void loadPublicKeyPem(KeyMaterial keyData, String pemBlock) {
        boolean isPkcs8 = false;
        byte[] asnData = null;

        // The specific labels must be tested before the generic one, because "RSA PUBLIC KEY" also
        // contains "PUBLIC KEY".
        if (pemBlock.contains("RSA PUBLIC")) {
            asnData = StringUtil.decodePem(StringUtil.toBytes(pemBlock), "RSA PUBLIC KEY");
            keyData.keyType = 1;
        } else if (pemBlock.contains("DSA PUBLIC")) {
            asnData = StringUtil.decodePem(StringUtil.toBytes(pemBlock), "DSA PUBLIC KEY");
            keyData.keyType = 2;
        } else if (pemBlock.contains("EC PUBLIC")) {
            asnData = StringUtil.decodePem(StringUtil.toBytes(pemBlock), "EC PUBLIC KEY");
            keyData.keyType = 3;
        } else if (pemBlock.contains("PUBLIC KEY")) {
            // Generic key, the algorithm is given by an OID
            isPkcs8 = true;
            asnData = StringUtil.decodePem(StringUtil.toBytes(pemBlock), "PUBLIC KEY");

            // Determine algorithm type
            String oid = getFirstOid(asnData);
            // Two OIDs map to RSA and four map to the EdDSA type; any other OID is rejected before
            // decoding.
            if (oid.equals("1.2.840.113549.1.1.1") || oid.equals("1.2.840.113549.1.1.10"))
                keyData.keyType = 1;
            else if (oid.equals("1.2.840.10040.4.1"))
                keyData.keyType = 2;
            else if (oid.equals("1.2.840.10045.2.1"))
                keyData.keyType = 3;
            else if (oid.equals("1.3.101.112") || oid.equals("1.3.101.113") || oid.equals("1.3.101.110") || oid.equals("1.3.101.111"))
                keyData.keyType = 4;
            else
                throw new ProviderException(271, "Unknown algorithm OID: " + oid);
        } else
            throw new ProviderException(271, "Unknown key format.");

        decodePublicKeyAsn1(keyData, asnData, isPkcs8);
    }

    /**
     * Fills public parameters from decoded ASN.1. For PKCS#8 (SubjectPublicKeyInfo), element 0 is
     * the algorithm identifier and element 1 the BIT STRING. Otherwise the elements are the bare
     * key fields. Every exception, including the unknown-type one, is turned into code 280 with
     * the cause's text.
     */
    private static void decodePublicKeyAsn1(KeyMaterial keyData, byte[] asnData, boolean isPkcs8) {
        String errorText = "";
        try {
            BerBuffer asn = new BerBuffer(asnData);
            // Fetch data
            asn.decode();

            if (keyData.keyType == 1) {
                if (isPkcs8) {
                    String keyType = getFirstOid(asnData);
                    if (!"1.2.840.113549.1.1.1".equals(keyType) && !"1.2.840.113549.1.1.10".equals(keyType))
                        throw new Exception("Invalid PKCS8 RSA key data.");

                    // The BIT STRING content is itself DER: a sequence of modulus then public
                    // exponent.
                    BerBuffer bitStringBlock = new BerBuffer(asn.get(1).getBitString());

                    bitStringBlock.decode();
                    
                    keyData.rsaParams.modulus = bitStringBlock.get(0).getValue();
                    keyData.rsaParams.publicExponent = bitStringBlock.get(1).getValue();
                }
                else {
                    keyData.rsaParams.modulus = asn.get(0).getValue();
                    keyData.rsaParams.publicExponent = asn.get(1).getValue();
                }
            }
            else
            if (keyData.keyType == 2) {
                if (isPkcs8) {
                    // Check algorithm OID
                    String keyType = getFirstOid(asnData);
                    if (!"1.2.840.10040.4.1".equals(keyType))
                        throw new Exception("Invalid PKCS8 DSA key data");

                    // DSA domain parameters p, q, g sit in the parameters sequence of the
                    // algorithm identifier; y is an INTEGER encoded inside the BIT STRING.
                    keyData.dsaParams.p = asn.get(0).get(1).get(0).getValue();
                    keyData.dsaParams.q = asn.get(0).get(1).get(1).getValue();
                    keyData.dsaParams.g = asn.get(0).get(1).get(2).getValue();

                    BerBuffer pubkeyBlock = new BerBuffer(asn.get(1).getBitString());

                    pubkeyBlock.decode();
                    keyData.dsaParams.y = pubkeyBlock.getValue();
                }
                else {
                    // Bare form: four integers in the order p, q, g, y.
                    keyData.dsaParams.p = asn.get(0).getValue();
                    keyData.dsaParams.q = asn.get(1).getValue();
                    keyData.dsaParams.g = asn.get(2).getValue();
                    keyData.dsaParams.y = asn.get(3).getValue();
                }
            }
            else
            if (keyData.keyType == 3) {
                // Check algorithm OID
                String keyType = getFirstOid(asnData);
                // The OID is checked even for an "EC PUBLIC KEY" label, so such input must still
                // carry the algorithm identifier layout.
                if (!"1.2.840.10045.2.1".equals(keyType))
                    throw new Exception("Invalid PKCS8 ECC key data");

                // Tag 0x30 means the curve is described by explicit parameters, which are matched
                // to a known curve id. Any other tag is read as a named-curve OID.
                if (asn.get(0).get(1).getTag() == 0x30) {
                    // Long form of parameters
                    java.security.spec.ECParameterSpec params = parseEcParameters(asn.get(0).get(1).getValue());

                    keyData.ecdsaParams.curve = EcKeyData.getCurveIdFromSpec(params);
                }
                else
                    // OID form of parameters
                    keyData.ecdsaParams.setCurveOid(asn.get(0).get(1).getOid());

                keyData.ecdsaParams.setPublicKey(asn.get(1).getBitString());
            } else if (keyData.keyType == 4) {
                // For EdDSA the algorithm OID alone selects the curve, and the BIT STRING is the
                // raw public key.
                keyData.eddsaParams.setCurveOid(asn.get(0).get(0).getOid());
                keyData.eddsaParams.publicKey = asn.get(1).getBitString();
            }
            else
                throw new ProviderException(280, "Unknown key type.");
        }
        catch (Exception ex) {
            errorText = ProviderException.describe(ex);
        }

        // Errors are gathered as text and raised once here, so callers see one code whatever
        // failed.
        if (!StringUtil.isNullOrEmpty(errorText))
            throw new ProviderException(280, "Error decoding key: " + errorText);
    }

    /**
     * Decodes a PEM private key in the same way as loadPublicKeyPem. For generic PKCS#8 blocks the
     * algorithm OID is taken with getSecondOid, and the ASN.1 is then handed to
     * decodePrivateKeyAsn1.
     */
    public static void loadPrivateKeyPem(KeyMaterial keyData, String pemBlock) {
        boolean isPkcs8 = false;
        byte[] asnData = null;

        // Checking specific labels first keeps "RSA PRIVATE KEY" and similar labels out of the
        // generic "PRIVATE KEY" branch.
        if (pemBlock.contains("RSA PRIVATE")) {
            asnData = StringUtil.decodePem(StringUtil.toBytes(pemBlock), "RSA PRIVATE KEY");
            keyData.keyType = 1;
        } else if (pemBlock.contains("DSA PRIVATE")) {
            asnData = StringUtil.decodePem(StringUtil.toBytes(pemBlock), "DSA PRIVATE KEY");
            keyData.keyType = 2;
        } else if (pemBlock.contains("EC PRIVATE")) {
            asnData = StringUtil.decodePem(StringUtil.toBytes(pemBlock), "EC PRIVATE KEY");
            keyData.keyType = 3;
        } else if (pemBlock.contains("PRIVATE KEY")) {
            // PKCS#8, generic key
            isPkcs8 = true;
            asnData = StringUtil.decodePem(StringUtil.toBytes(pemBlock), "PRIVATE KEY");

            // Determine algorithm type
            String oid = getSecondOid(asnData);
            if (oid.equals("1.2.840.113549.1.1.1") || oid.equals("1.2.840.113549.1.1.10"))
                keyData.keyType = 1;
            else if (oid.equals("1.2.840.10040.4.1"))
                keyData.keyType = 2;
            else if (oid.equals("1.2.840.10045.2.1"))
                keyData.keyType = 3;
            else if (oid.equals("1.3.101.112") || oid.equals("1.3.101.113") || oid.equals("1.3.101.110") || oid.equals("1.3.101.111"))
                keyData.keyType = 4;
            else
                throw new ProviderException(271, "Unknown algorithm OID: " + oid);
        } else
            throw new ProviderException(271, "Unknown key format.");

        decodePrivateKeyAsn1(keyData, asnData, isPkcs8);
    }

    /**
     * Loads a DER private key whose type the caller supplies. The input is treated as PKCS#8
     * exactly when getSecondOid finds an OID, and as the bare per-algorithm structure otherwise.
     */
    public static void loadDerKey(KeyMaterial keyData, int keyType, byte[] buffer) {
        keyData.keyType = keyType;

        String keyDataType = getSecondOid(buffer);
        decodePrivateKeyAsn1(keyData, buffer, StringUtil.isNullOrEmpty(keyDataType) == false);
    }

    /**
     * Fills private parameters from decoded ASN.1. PKCS#8 input has version, algorithm identifier
     * and a privateKey OCTET STRING at indexes 0 to 2. Bare input starts with a version followed
     * by the key fields. As with the public decoder, every failure becomes code 280.
     */
    private static void decodePrivateKeyAsn1(KeyMaterial keyData, byte[] asnData, boolean isPkcs8) {
        String errorText = "";
        try {
            BerBuffer asn = new BerBuffer(asnData);
            // Fetch data
            asn.decode();

            if (keyData.keyType == 1) {
                if (isPkcs8) {
                    String keyType = getSecondOid(asnData);
                    if (!"1.2.840.113549.1.1.1".equals(keyType) && !"1.2.840.113549.1.1.10".equals(keyType))
                        throw new Exception("Invalid PKCS8 RSA key data");
                    // The OCTET STRING holds a complete RSA private key sequence, which is decoded
                    // on its own.
                    BerBuffer rsaBlock = new BerBuffer(asn.get(2).getValue());

                    rsaBlock.decode(); // Ignore version field. Usually 0

                    // Indexes 1 to 8 are n, e, d, p, q, d mod (p-1), d mod (q-1) and the CRT
                    // coefficient; index 0 is the version.
                    keyData.rsaParams.modulus = rsaBlock.get(1).getValue();
                    keyData.rsaParams.publicExponent = rsaBlock.get(2).getValue();

                    keyData.rsaParams.privateExponent = rsaBlock.get(3).getValue();
                    keyData.rsaParams.primeP = rsaBlock.get(4).getValue();
                    keyData.rsaParams.primeQ = rsaBlock.get(5).getValue();
                    keyData.rsaParams.primeExponentP = rsaBlock.get(6).getValue();
                    keyData.rsaParams.primeExponentQ = rsaBlock.get(7).getValue();
                    keyData.rsaParams.crtCoefficient = rsaBlock.get(8).getValue();

                }
                else {
                    keyData.rsaParams.modulus = asn.get(1).getValue();
                    keyData.rsaParams.publicExponent = asn.get(2).getValue();

                    keyData.rsaParams.privateExponent = asn.get(3).getValue();
                    keyData.rsaParams.primeP = asn.get(4).getValue();
                    keyData.rsaParams.primeQ = asn.get(5).getValue();
                    keyData.rsaParams.primeExponentP = asn.get(6).getValue();
                    keyData.rsaParams.primeExponentQ = asn.get(7).getValue();
                    keyData.rsaParams.crtCoefficient = asn.get(8).getValue();
                }

                // Runs on the RSA numbers for both layouts, as in the SSH2 loader.
                fillCrtParameters(keyData);
            }
            else
            if (keyData.keyType == 2) {
                if (isPkcs8) {
                    String oid = getSecondOid(asnData);
                    if (!"1.2.840.10040.4.1".equals(oid))
                        throw new Exception("Invalid PKCS8 DSA key data");
                    // p, q, g come from the algorithm parameters, and the OCTET STRING wraps the
                    // INTEGER x. y is not present in this layout and is not set.
                    keyData.dsaParams.p = asn.get(1).get(1).get(0).getValue();
                    keyData.dsaParams.q = asn.get(1).get(1).get(1).getValue();
                    keyData.dsaParams.g = asn.get(1).get(1).get(2).getValue();

                    BerBuffer dsaBlock = new BerBuffer(asn.get(2).getValue());
                    dsaBlock.decode();

                    keyData.dsaParams.x = dsaBlock.getValue();
                }
                else {
                    // Bare DSA layout: version, then p, q, g, y, x.
                    keyData.dsaParams.p = asn.get(1).getValue();
                    keyData.dsaParams.q = asn.get(2).getValue();
                    keyData.dsaParams.g = asn.get(3).getValue();
                    keyData.dsaParams.y = asn.get(4).getValue();
                    keyData.dsaParams.x = asn.get(5).getValue();
                }
            }
            else
            if (keyData.keyType == 3) {
                if (isPkcs8) {
                    // Check algorithm OID
                    String oid = getSecondOid(asnData);
                    if (!"1.2.840.10045.2.1".equals(oid))
                        throw new Exception("Invalid PKCS8 ECC key data");

                    // The parameters are read from the algorithm identifier first; explicit
                    // parameters are identified by tag 0x30, as in the public decoder.
                    if (asn.get(1).get(1).getTag() == 0x30) {
                        // Long form of parameters
                        java.security.spec.ECParameterSpec params = parseEcParameters(asn.get(1).get(1).getValue());
                        keyData.ecdsaParams.curve = EcKeyData.getCurveIdFromSpec(params);
                    }
                    else
                        // OID form of parameters
                        keyData.ecdsaParams.setCurveOid(asn.get(1).get(1).getOid());

                    // Parse the embedded ECKEY block
                    asn = new BerBuffer(asn.get(2).getValue());
                    // From here asn is the inner EC private key structure, so the code below
                    // handles PKCS#8 and bare "EC PRIVATE KEY" input the same way.
                    asn.decode();
                }

                // Index 1 of ECPrivateKey is the private key octet string.
                keyData.ecdsaParams.privateKey = asn.get(1).getValue();

                // Both optional parts of the EC private key structure may be absent; each one
                // stays null when missing.
                BerBuffer ecParams = null;
                BerBuffer ecPublicKey = null;

                // With four elements, index 2 is [0] parameters and index 3 is [1] public key.
                // With three elements, only the tag reveals which of the two is present.
                if (asn.size() == 4) {
                    // Both [0] parameters and [1] public key are present
                    ecParams = asn.get(2).get(0);
                    ecPublicKey = asn.get(3).get(0);
                }
                else if (asn.size() == 3) {
                    // Only one of [0] parameters or [1] public key is present
                    if ((asn.get(2).getTag() & 0x20) == 0x20 && (asn.get(2).getTag() & 0x0f) == 0)
                        ecParams = asn.get(2).get(0);

                    // Example: tag 0xA1 has the constructed bit 0x20 and low nibble 1, so it holds
                    // the public key. Tag 0xA0 has low nibble 0, so it holds the parameters.
                    if ((asn.get(2).getTag() & 0x20) == 0x20 && (asn.get(2).getTag() & 0x0f) == 1)
                        ecPublicKey = asn.get(2).get(0);
                }

                if (ecParams != null) {
                    // A SEQUENCE tag (0x30) has bit 0x10 set, marking explicit parameters, while
                    // an OID tag (0x06) does not.
                    if ((ecParams.getTag() & 0x10) == 0x10) {
                        // Long form of parameters
                        java.security.spec.ECParameterSpec params = parseEcParameters(ecParams.getValue());
                        keyData.ecdsaParams.curve = EcKeyData.getCurveIdFromSpec(params);
                    } else
                        // OID form of parameters
                        keyData.ecdsaParams.setCurveOid(ecParams.getOid());
                }

                // Without an embedded public key, the point is derived from the private scalar.
                if (ecPublicKey != null)
                    keyData.ecdsaParams.setPublicKey(ecPublicKey.getBitString());
                else
                    keyData.ecdsaParams.computePublicKey();
            }
            else if (keyData.keyType == 4) {
                // The algorithm OID picks the EdDSA curve.
                keyData.eddsaParams.setCurveOid(asn.get(1).get(0).getOid());

                // The privateKey OCTET STRING wraps a second OCTET STRING, so the inner value is
                // decoded to reach the raw key bytes.
                BerBuffer osp = new BerBuffer(asn.get(2).getValue());
                osp.decodeValue();
                keyData.eddsaParams.privateKey = osp.getValue();

                // Optional trailing fields are scanned. Constructed ones such as 0xA0 are skipped,
                // and a primitive tag with bits 0x81 set (for example 0x81) is taken as the public
                // key.
                for (int i = 3; asn.size() > i; i++) {
                    if ((asn.get(i).getTag() & 0x20) == 0x20)
                        continue;

                    if ((asn.get(i).getTag() & 0x81) == 0x81)
                        keyData.eddsaParams.publicKey = asn.get(i).getValue();
                }

                // computePublicKey runs even when a public key was found above.
                keyData.eddsaParams.computePublicKey();
            }
            else
                throw new ProviderException(280, "Unknown key type.");
        } catch (Exception ex) {
            errorText = ProviderException.describe(ex);
        }

        if (!StringUtil.isNullOrEmpty(errorText))
            throw new ProviderException(280, "Error decoding key: " + errorText);
    }

}
