/*
 * Reads a BouncyCastle FIPS keystore image. load splits the outer sequence into an encrypted store
 * and an integrity block, checks a password-derived HMAC over the encrypted part, then decrypts
 * the store and walks its entries. Every key comes from computeHmac, which uses the password saved
 * by load plus a per-purpose label, and decrypt uses that key for AES-CCM. Private-key entries
 * append their certificate chain to certificates and a PEM private key to aliases. After the walk,
 * load builds entry from the first certificate and keyStore from the first PEM key.
 */
package SelveVik;

import java.util.Vector;

class BcfksKeyStore {


    /* keystore contents */
    public Vector certificates = new Vector();  // decoded certificates
    /**
     * Despite its name, holds PEM-encoded private keys, one per private-key entry, appended by
     * readPrivateKey in entry order; load reads index 0.
     */
    public Vector aliases = new Vector();       // PEM format keys

    /* other variables */

    public byte[] rawData = CryptoConfigBase.EMPTY_BYTES;
    /**
     * Built at the end of load from the first collected certificate; null until a load succeeds.
     */
    public EncodedKey entry = null;
    /**
     * Filled from the first PEM private key in aliases at the end of load.
     */
    public KeyMaterial keyStore = null;

    /**
     * Set by load and read by computeHmac, so it must hold the keystore password before any MAC or
     * decryption key is derived.
     */
    private String password = "";
    private String keyAlgorithm = "";


    /** 
     * Parse file data of BouncyCastle FIPS keystore.
     *
     * @param password  keystore password.
     */
    public void load(byte[] data, String password) throws ProviderException
    {
        // Null or empty input returns at once and leaves every field unchanged, including the
        // password.
        if (data == null || data.length == 0)
            return;
        this.password = password;
        byte[] plain;

        // The outer sequence needs at least two elements: child 0 holds the store protection and
        // encrypted bytes, child 1 the integrity check.
        BerBuffer root = new BerBuffer(data);
        root.parseChildren();
        if (root.getChildCount() < 2)
            throw new ProviderException(447, "No more data.");

        /* check password correctness */
        root.getChild(0).parseChildren();
        // Child 0 must be exactly a pair: a PBES2 algorithm identifier whose parameters feed
        // decrypt, and the encrypted store octets.
        if (root.getChild(0).getChildCount() != 2)
            throw new ProviderException(447, "No more data.");
        PkixAlgorithmIdentifier protAlg = new PkixAlgorithmIdentifier();
        protAlg.decode(root.getChild(0).getChild(0).getData());
        if (!protAlg.algorithm.oid.equals("1.2.840.113549.1.5.13")) // PBES2
            throw new ProviderException("BCFKS KeyStore cannot recognize protection algorithm.");
        root.getChild(0).getChild(1).parseChildren();
        byte[] storeEnc = root.getChild(0).getChild(1).readValue();

        root.getChild(1).parseChildren();
        // The integrity block must have three parts: the MAC algorithm, the PBKDF2 parameters for
        // the MAC key, and the expected MAC value.
        if (root.getChild(1).getChildCount() != 3)
            throw new ProviderException(447, "No more data.");
        PkixAlgorithmIdentifier hmacAlg = new PkixAlgorithmIdentifier();
        hmacAlg.decode(root.getChild(1).getChild(0).getData());
        String hmacAlgOid = hmacAlg.algorithm.oid;
        PkixAlgorithmIdentifier hmacParams = new PkixAlgorithmIdentifier();
        hmacParams.decode(root.getChild(1).getChild(1).getData());
        root.getChild(1).getChild(2).parseChildren();
        // The MAC covers the raw encoding of the still-encrypted child 0 and is checked before
        // anything is decrypted.
        if (!StringUtil.equalsBytes(root.getChild(1).getChild(2).readValue(), computeMac(root.getChild(0).data, hmacAlgOid, hmacParams)))
            throw new ProviderException("BCFKS KeyStore corrupted: MAC calculation failed.");

        /* process data */
        /* decrypt */
        plain = decrypt(storeEnc, "STORE_ENCRYPTION", protAlg.paramsDecoder);
        // decrypt turns any exception from the cipher into null, which becomes an exception here.
        if (plain == null)
            throw new ProviderException("Decrypted failed.");
        BerBuffer bcStore = new BerBuffer(plain);
        bcStore.parseChildren();
        bcStore.getChild(0).readInt();
        StringUtil.toHex(bcStore.getChild(2).readValue());
        StringUtil.toHex(bcStore.getChild(3).readValue());
        // Element 4 of the decrypted store is the sequence of entries; each entry is split into
        // its children before readEntry reads them by index.
        bcStore.getChild(4).parseChildren();

        for (int i=0; i < bcStore.getChild(4).getChildCount(); i++) {
                bcStore.getChild(4).getChild(i).parseChildren();
                readEntry(bcStore.getChild(4).getChild(i));
         }

        // rawData is replaced only after every entry has been read without throwing.
        this.rawData = data;
        // On a fresh instance, load throws when no certificate was collected, for example when
        // every entry is a secret key.
        this.entry = certificates.size() == 0 ? null : new EncodedKey((CertificateHolder)certificates.get(0));
        if (this.entry == null)
            throw new ProviderException("error");
        this.keyStore = new KeyMaterial();
        // Only the first private key goes into keyStore; any further keys stay in aliases.
        CertUtil.loadPem(this.keyStore, (String)aliases.get(0));
    }

    /**
     * Reads the entry by index: 0 is the type code and 4 the encrypted body, with an optional
     * sixth element when the entry has six children.
     */
    private void readEntry(BerBuffer child) throws ProviderException
    {
        int dataType = child.getChild(0).readInt();
        StringUtil.toText(child.getChild(1).readValue());
        StringUtil.toHex(child.getChild(2).readValue());
        StringUtil.toHex(child.getChild(3).readValue());
        byte[] encEntry = child.getChild(4).readValue();
        if (child.getChildCount() == 6)
            StringUtil.toText(child.getChild(5).readValue());
        // Types 1 and 3 are read as private keys whose body's second element is a certificate
        // chain; types 2 and 4 are read as secret keys; any other type aborts the load.
        if (dataType == 1 || dataType == 3) { // private key
            BerBuffer privateKeyEntry = new BerBuffer(encEntry);
            privateKeyEntry.parseChildren();

            privateKeyEntry.getChild(0).parseChildren();
            readPrivateKey(privateKeyEntry.getChild(0));

            privateKeyEntry.getChild(1).parseChildren();
            // Certificates are appended in chain order, so certificates holds the chains of all
            // private-key entries one after another.
            for (int i=0; i < privateKeyEntry.getChild(1).getChildCount(); i++) {
                CertificateHolder cert = new CertificateHolder();
                cert.decode(privateKeyEntry.getChild(1).getChild(i).getData());
                certificates.add(cert);
            }
        } else if (dataType == 2 || dataType == 4) { // secret key
            BerBuffer privateKeyEntry = new BerBuffer(encEntry);
            privateKeyEntry.parseChildren();

            readSecretKey(privateKeyEntry);
        } else
            throw new ProviderException("BCFKS KeyStore unable to recover secret key: type not recognized");
    }

    /**
     * Decrypts under the SECRET_KEY_ENCRYPTION label, then parses the result as an OID followed by
     * the key value; a protection algorithm other than PBES2 aborts the load.
     */
    private void readSecretKey(BerBuffer p) throws ProviderException
    {
        PkixAlgorithmIdentifier protAlg = new PkixAlgorithmIdentifier();
        protAlg.decode(p.getChild(0).getData());
        if (!protAlg.algorithm.oid.equals("1.2.840.113549.1.5.13")) // PBES2
            throw new ProviderException("BCFKS KeyStore cannot recognize protection algorithm.");
        byte[] priv = decrypt(p.getChild(1).readValue(), "SECRET_KEY_ENCRYPTION", protAlg.paramsDecoder);

        BerBuffer keyInfo = new BerBuffer(priv);
        keyInfo.parseAll();
        keyInfo.getChild(0).readOidString();
        keyInfo.getChild(1).readValue();
    }

    /**
     * Decrypts under the PRIVATE_KEY_ENCRYPTION label, decodes the private key structure and
     * appends its encoding, wrapped as a PEM PRIVATE KEY block, to aliases.
     */
    private void readPrivateKey(BerBuffer p) throws ProviderException
    {
        PkixAlgorithmIdentifier protAlg = new PkixAlgorithmIdentifier();
        protAlg.decode(p.getChild(0).getData());
        if (!protAlg.algorithm.oid.equals("1.2.840.113549.1.5.13")) // PBES2
            throw new ProviderException("BCFKS KeyStore cannot recognize protection algorithm.");
        byte[] priv = decrypt(p.getChild(1).readValue(), "PRIVATE_KEY_ENCRYPTION", protAlg.paramsDecoder);
        ExtendedCodec ep = new ExtendedCodec();
        ep.decode(priv);
        keyAlgorithm = ep.body.algorithm.oid;
        aliases.add(StringUtil.asString(StringUtil.toPem(ep.getEncoded(), "PRIVATE KEY")));
    }

    /**
     * Derives the MAC key with PBKDF2 under the INTEGRITY_CHECK label and returns the HMAC-SHA512
     * of values.
     */
    private byte[] computeMac(byte[] values, String usingHmac, PkixAlgorithmIdentifier pbkdMac)
    {
        byte[] key;
        byte[] storeSalt = null;
        int iterationCount = 0;
        int keyLength = 0;
        PkixAlgorithmIdentifier pbkdMacPrf = new PkixAlgorithmIdentifier();

        if (!pbkdMac.algorithm.oid.equals("1.2.840.113549.1.5.12")) // PBKDF2
            throw new ProviderException("BCFKS KeyStore: unrecognized MAC PBKD.");
        BerBuffer bufferEntry = new BerBuffer(pbkdMac.paramsDecoder.getEncoded());
        bufferEntry.parseAll();
        storeSalt = bufferEntry.getChild(0).readValue();
        iterationCount = bufferEntry.getChild(1).readInt();
        // Three parameters mean salt, iterations and PRF, which leaves keyLength at 0; four add an
        // explicit key length before the PRF.
        if (bufferEntry.getChildCount() == 3)
            pbkdMacPrf.decode(bufferEntry.getChild(2).getData());
        else if (bufferEntry.getChildCount() == 4) {
            keyLength = bufferEntry.getChild(2).readInt();
            pbkdMacPrf.decode(bufferEntry.getChild(3).getData());
        }

        try {
            // For any other MAC OID, the ProviderException thrown here is caught by the handler
            // below, so the caller gets null, not an exception.
            if (usingHmac.equals("1.2.840.113549.2.11")) {  // hmacWithSHA512
                key = computeHmac("INTEGRITY_CHECK", storeSalt, iterationCount, keyLength, pbkdMacPrf.algorithm.oid);
                return CryptoFacade.hmac("HMACSHA512", key, values);
            }
            else
                throw new ProviderException("HMAC algorithm \"" + usingHmac + "\" is not supported.");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Derives an AES key from the PBES2 parameters and decrypts values with AES-CCM, returning
     * null if the cipher throws.
     */
    private byte[] decrypt(byte[] values, String keyType, AsnDecoder paramsDecoder)
    {
        byte[] key;
        byte[] storeSalt = null;
        // These defaults apply when the parameters omit them: a key length of 32 and a nonce
        // length of 12.
        int iterationCount = 0, keyLength = 32;
        PkixAlgorithmIdentifier pbkdParams = new PkixAlgorithmIdentifier();
        byte[] ivBytes = null;
        int ivLength = 12;

        BerBuffer bufferEntry = new BerBuffer(paramsDecoder.getEncoded());
        bufferEntry.parseAll();
        // Child 0 names the key derivation function. Its parameters are read only for PBKDF2;
        // otherwise salt stays null, iterations stay 0 and the PRF stays undecoded.
        if (bufferEntry.getChild(0).getChild(0).readOidString().equals("1.2.840.113549.1.5.12")) {  // PBKDF2
            storeSalt = bufferEntry.getChild(0).getChild(1).getChild(0).readValue();
            iterationCount = bufferEntry.getChild(0).getChild(1).getChild(1).readInt();
            if (bufferEntry.getChild(0).getChild(1).getChildCount() == 3)
                pbkdParams.decode(bufferEntry.getChild(0).getChild(1).getChild(2).getData());
            else if (bufferEntry.getChild(0).getChild(1).getChildCount() == 4) {
                keyLength = bufferEntry.getChild(0).getChild(1).getChild(2).readInt();
                pbkdParams.decode(bufferEntry.getChild(0).getChild(1).getChild(3).getData());
            }
        }
        // Child 1 is the encryption scheme; for AES-256-CCM its parameters give the nonce and its
        // length.
        if (bufferEntry.getChild(1).getChild(0).readOidString().equals("2.16.840.1.101.3.4.1.47")) {    // id-aes256-CCM, NIST
            ivBytes = bufferEntry.getChild(1).getChild(1).getChild(0).readValue();
            ivLength = bufferEntry.getChild(1).getChild(1).getChild(1).readInt();
        }

        // keyType keeps the derived keys apart: the same password and salt give different keys for
        // store, private-key and secret-key encryption.
        key = computeHmac(keyType, storeSalt, iterationCount, keyLength, pbkdParams.algorithm.oid);

        try {
            CryptoFacade hm = new CryptoFacade();
            hm.initSymmetric("aes-ccm", key, ivBytes, true, 2, 1);
            hm.symInitIv(ivBytes, ivLength, new byte[]{});
            return hm.symDecryptTag(values, 0, values.length, true);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds the PBKDF2 input as the UTF-16 password followed by the UTF-16 label, then picks the
     * HMAC from the PRF OID. An unknown PRF or a failed derivation yields null. For example,
     * password "ab" with label "X" gives 00 61 00 62 00 00 00 58 00 00.
     */
    private byte[] computeHmac(String keyType, byte[] salt, int iterationCount, int keyLength, String providerName)
    {
        byte[] passwordBytes = toUtf16Bytes(password);
        byte[] typeBytes = toUtf16Bytes(keyType);
        byte[] keyInput = new byte[passwordBytes.length + typeBytes.length];
        System.arraycopy(passwordBytes, 0, keyInput, 0, passwordBytes.length);
        System.arraycopy(typeBytes, 0, keyInput, passwordBytes.length, typeBytes.length);
        if (providerName.equals("1.2.840.113549.2.11")) {  // hmacWithSHA512
            try {
                return CryptoFacade.pbkdf2("HMACSHA512", keyInput, salt, iterationCount, keyLength);
            } catch (Exception e) {
                return null;
            }
        } else if (providerName.equals("2.16.840.1.101.3.4.2.16")) {  // hmacWithSHA3-512
            try {
                return CryptoFacade.pbkdf2("HMACSHA3_512", keyInput, salt, iterationCount, keyLength);
            } catch (Exception e) {
                return null;
            }
        } else
            return null;
    }

    /**
     * Writes each char high byte first and adds two zero bytes, so "ab" becomes 00 61 00 62 00 00;
     * an empty string gives an empty array with no terminator.
     */
    public static byte[] toUtf16Bytes(String str)
    {
        byte[] rv;
        if (str.length() > 0) {
            rv = new byte[2 * str.length() + 2];

            for (int i = 0; i != str.length(); i++) {
                rv[i * 2] = (byte)(str.charAt(i) >>> 8);
                rv[i * 2 + 1] = (byte)str.charAt(i);
            }
        } else
            rv = new byte[0];
        return rv;
    }

}
