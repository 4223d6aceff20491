/*
 * Builds and checks X.509 certificates and PKCS#12 (PFX) files from key material.
 * createCertificate assembles a version 3 certificate, takes its issuer either from a CA entry or
 * from the subject itself, and signs the encoded header with the CA key or with the certified key.
 * encrypt packs a certificate, an optional CA chain and an optional private key into a
 * password-protected PFX, and adds an HMAC-SHA1 over the result unless fipsCompliantApi is set.
 * Verification strips the bit-string prefix from a signature and picks the hash from the algorithm
 * identifier before calling the key-specific check.
 */
package SelveVik;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Static certificate utility class. Pure static methods only.
 */
public class CertUtil extends KeyLoaderUtil
{
    /**
     * RSA signature OIDs, one per hash. getSignatureOid returns them from a hash name, and
     * getHashNameForOid maps them back.
     */
    private static final String OID_SHA1_RSA = "1.2.840.113549.1.1.5";
    private static final String OID_SHA256_RSA = "1.2.840.113549.1.1.11";
    private static final String OID_SHA384_RSA = "1.2.840.113549.1.1.12";
    private static final String OID_SHA512_RSA = "1.2.840.113549.1.1.13";
    private static final String OID_SHA224_RSA = "1.2.840.113549.1.1.14";

    /**
     * ECDSA signature OIDs. getEcdsaHashName accepts all five of them, while getEcdsaSignatureOid
     * only ever returns the SHA256, SHA384 or SHA512 one.
     */
    private static final String OID_ECDSA_SHA1 = "1.2.840.10045.4.1";
    private static final String OID_ECDSA_SHA256 = "1.2.840.10045.4.3.2";
    private static final String OID_ECDSA_SHA384 = "1.2.840.10045.4.3.3";
    private static final String OID_ECDSA_SHA512 = "1.2.840.10045.4.3.4";
    private static final String OID_ECDSA_SHA224 = "1.2.840.10045.4.3.1";

    /**
     * Legacy RSA signature OIDs. They are kept so that getHashNameForOid and getSignatureOid can
     * still name them.
     */
    private static final String OID_MD2_RSA = "1.2.840.113549.1.1.2";
    private static final String OID_MD5_RSA = "1.2.840.113549.1.1.4";

    /**
     * Masks for the bits of the first key usage byte, highest bit first, for the first eight names
     * in KEY_USAGE_NAMES at the same index.
     */
    public static final int[] KEY_USAGE_BITS = new int[] {
        0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };
    public static final String[] KEY_USAGE_NAMES = new String[] {
        "Digital Signature", "Non-Repudiation", "Key Encipherment",
        "Data Encipherment", "Key Agreement", "Certificate Signing",
        "CRL Signing", "Encipher Only", "Decipher Only" };

    public static int counter = 0;

    private static Object lock = new Object();
    private static ParsedFileCache CACHE = new ParsedFileCache();

    /**
     * Produces the private key info that encrypt shrouds. The check content carries the encoded
     * private key, the body carries the algorithm identifier, and the header value is the version.
     */
    private static ExtendedCodec createKeyInfo(EcKeyParams key)
    {
        ExtendedCodec ki = new ExtendedCodec();
        // Version 0 is the default. Only the Edwards branch raises it, and only when a public key
        // is appended.
        ki.header.decodedValue = 0;

        // Edwards keys follow the RFC 8410 layout: the raw private key is wrapped in an octet
        // string, the curve OID alone identifies the algorithm, and there are no parameters.
        if (key.isEdwards())
        {
            // raw private key, optional public key as [1]
            BerBuffer os = new BerBuffer();
            // The key is wrapped in one octet string here, and check.content places it inside the
            // private key field, so the field holds an octet string inside an octet string.
            os.writeOctetString(key.privateKey);
            ki.check.content = os.toByteArray();
            ki.body.algorithm.oid = key.getOid();
            ki.body.paramsDecoder.present = false;
            ki.extra.setPrimitive(false);

            // Per RFC 5958 a public key may only be appended at version 1, so the header value and
            // the trailer are set together.
            if (key.hasPublicKey())
            {
                ki.header.decodedValue = 1;
                BerBuffer os2 = new BerBuffer();
                // 0x81 is a context-specific primitive tag [1], so the public key bytes follow the
                // tag directly, with no inner bit string header.
                os2.writeElement(key.publicKey, 0x81);
                ki.trailer = os2.toByteArray();
            }
        }
        else
        {
            // ECPrivateKey sequence with the public point as [1]
            BerBuffer os = new BerBuffer();
            // Builds the RFC 5915 ECPrivateKey: version, private scalar, and the public point in
            // explicit tag [1].
            os.beginSequence();
            // ECPrivateKey version 1.
            os.writeInteger(1);
            // The scalar is left-padded to the curve's field size so its length is fixed; for
            // example, a 31-byte scalar on a 32-byte field gets one leading zero byte.
            os.writeElement(EcKeyParams.leftPad(key.privateKey,
                    EcKeyParams.getFieldSize(key.getCurve())), 4);
            // false requests the uncompressed point form, which is written as the bit string
            // below.
            byte[] pub = key.getPublicKeyBytes(false);
            // 0xa1 opens a constructed explicit [1]; the bit string nested inside carries the
            // standard 0x03 tag.
            os.beginExplicit(0xa1);
            os.writeBitString(pub, 0x03);
            os.endExplicit();
            os.endSequence();
            ki.check.content = os.toByteArray();
            ObjectIdentifier dctx = new ObjectIdentifier();
            dctx.oid = key.getOid();
            // id-ecPublicKey identifies the algorithm; the curve OID goes into the parameters,
            // unlike the Edwards form.
            ki.body.algorithm.oid = "1.2.840.10045.2.1";
            ki.body.paramsDecoder = dctx;
            ki.extra.setPrimitive(true);
        }

        return ki;
    }


    /**
     * Produces PFX bytes in three steps: an optional key bag in a plain data content, the
     * certificate bags in an encrypted data content, then an outer version 3 structure holding
     * both with an optional MAC. kd may be null, which yields a certificate-only file. A PKCS#12
     * PBE OID, AES-256, AES-128 or 3DES is accepted for each of encryptAlg and certEncryptAlg; any
     * other value throws ProviderException 271.
     */
    public static byte[] encrypt(X509CertificateStructure c, String passwd,
            KeyMaterial kd, CertificateEntry ka,
            String encryptAlg, String certEncryptAlg)
    {
        ContentInfoParser ci = null;
        CompositeDecoder fid = null;
        // One salt buffer serves the key and the certificate encryption. It is refilled with
        // random bytes before each use, at 16 bytes when fipsCompliantApi is set and 8 otherwise.
        byte[] salt = new byte[CryptoConfigBase.fipsCompliantApi ? 16 : 8];

        if (kd != null)
        {
            ExtendedCodec ki = null;

            // The key info layout depends on the key type. ECDSA and EdDSA keys share
            // createKeyInfo, which branches on isEdwards.
            if (kd.isRsa())
                ki = CertUtil.buildRsaKeyInfo(kd.getRsaPrivateParams());
            else if (kd.isDsa())
                ki = CertUtil.buildDsaKeyInfo(kd.getDsaPrivateParams());
            else if (kd.isEcdsa())
                ki = CertUtil.createKeyInfo(kd.getEcdsaPrivateParams());
            else if (kd.isEddsa())
                ki = CertUtil.createKeyInfo(kd.getEddsaPrivateParams());

            // True selects the PKCS#12 PBE scheme, which derives its key from password, salt and
            // iterations inside encryptContent. False selects PBES2 with PBKDF2, done inline
            // below.
            boolean pbesaEnc = false;

            // The six PKCS#12 PBE OIDs; encryptContent maps each of them to RC4, 3DES or RC2 with
            // its key size.
            if (encryptAlg.equals("1.2.840.113549.1.12.1.1") || encryptAlg.equals("1.2.840.113549.1.12.1.2") ||
                    encryptAlg.equals("1.2.840.113549.1.12.1.3") || encryptAlg.equals("1.2.840.113549.1.12.1.4") ||
                    encryptAlg.equals("1.2.840.113549.1.12.1.5") || encryptAlg.equals("1.2.840.113549.1.12.1.6"))
            {
                pbesaEnc = true;

                // The salt is filled only after the OID has been accepted, so an unsupported
                // algorithm throws before any random bytes are drawn.
                CryptoFacade.fillRandomBytes(salt, 0, salt.length);
            }
            else if (encryptAlg.equals("2.16.840.1.101.3.4.1.42") ||
                    encryptAlg.equals("2.16.840.1.101.3.4.1.2") ||
                    encryptAlg.equals("1.2.840.113549.3.7"))
            {
                CryptoFacade.fillRandomBytes(salt, 0, salt.length);
            }
            else
            {
                throw new ProviderException(
                        271,
                        "The PFX key encrypt algorithm " + encryptAlg +
                                " is not supported.");
            }

            // Shrouded key bag value: first holds the algorithm identifier, second the ciphertext.
            FileEntryBase ep = new FileEntryBase();

            // PKCS#12 PBE parameters are just salt and iteration count; the password goes straight
            // to encryptContent.
            if (pbesaEnc)
            {
                SequenceEncoder ra = new SequenceEncoder();
                ra.headerEncoder.content = salt;
                // 2000 iterations are used for the PKCS#12 PBE, for PBKDF2 and for both the key
                // and the certificates.
                ra.bodyEncoder.decodedValue = 2000;
                ep.first.algorithm.oid = encryptAlg;
                ep.first.paramsDecoder = ra;
                byte[] encContent = CertUtil.encryptContent(
                        ki.encode(), encryptAlg, ra.headerEncoder.content, ra.bodyEncoder.decodedValue, passwd);
                ep.second.content = encContent;
            }
            else
            {
                // PBES2 branch: the key and IV lengths follow the cipher, 32+16 bytes for AES-256,
                // 16+16 for AES-128 and 24+8 for 3DES.
                int keySize = 0;
                int ivSize = 0;

                if (encryptAlg.equals("2.16.840.1.101.3.4.1.42"))
                {
                    keySize = 32;
                    ivSize = 16;
                }
                else if (encryptAlg.equals("2.16.840.1.101.3.4.1.2"))
                {
                    keySize = 16;
                    ivSize = 16;
                }
                else if (encryptAlg.equals("1.2.840.113549.3.7"))  // 3des
                {
                    keySize = 24;
                    ivSize = 8;
                }

                byte[] finalKey = new byte[keySize];
                byte[] iv = new byte[ivSize];

                byte[] output;

                try
                {
                    // A single PBKDF2-HMAC-SHA256 run yields keySize + ivSize bytes, which are
                    // then split; for AES-256 that is 48 bytes.
                    output = CryptoFacade.pbkdf2("hmacsha256",
                            StringUtil.encodeString(passwd),
                            salt, 2000, keySize + ivSize);
                }
                catch(Exception x)
                {
                    throw new ProviderException(9999, x.getMessage());
                }

                // For AES-256, output bytes 0..31 become the key and bytes 32..47 become the IV.
                System.arraycopy(output, 0, finalKey, 0, keySize);
                System.arraycopy(output, keySize, iv, 0, ivSize);

                // The PRF OID written into the parameters must name HMAC-SHA256, the PRF used
                // above, or a reader derives a different key. The IV is stored as well so it can
                // be recovered.
                SequenceCodec ac = CertUtil.createPbkdf2Params(encryptAlg,
                        "1.2.840.113549.2.9",
                        salt, 2000, iv);

                DerWriter sib = new DerWriter();
                ac.encode(sib);
                // The PBES2 OID replaces the cipher OID at the outer level; the cipher OID moves
                // into the encoded PBES2 parameters.
                ep.first.algorithm.oid = "1.2.840.113549.1.5.13";
                ep.first.paramsDecoder.setEncoded(sib.toByteArray());
                byte[] encContent = CertUtil.encryptContent(
                        ki.encode(), encryptAlg, finalKey, iv);
                ep.second.content = encContent;
            }

            // local key id attribute
            fid = new CompositeDecoder();
            // The key bag and the end certificate both carry this attribute, so readers can pair
            // them.
            fid.headDecoder.oid = "1.2.840.113549.1.9.21";
            ByteArrayWriter es = new ByteArrayWriter();
            // A constant ID; it matches because the same fid object is later passed with the end
            // certificate.
            es.content = StringUtil.intToBytes(0x0100_0000);
            fid.tailDecoder.add(es);

            // friendly name attribute made of random digits
            CompositeDecoder cna = new CompositeDecoder();
            cna.headDecoder.oid = "1.2.840.113549.1.9.20";
            String cName = "";

            // Eighteen characters, each one drawn by nextRandomBounded(9).
            for(int i = 0; i < 18; ++i)
                cName += CryptoFacade.nextRandomBounded(9);

            AsnDecoder lba = new AsnDecoder();
            // Tag 30 is the ASN.1 BMPString, which is why the name is encoded as UTF-16BE.
            lba.setTag(30);
            lba.content = StringUtil.toBytes(cName, "UTF-16BE");
            cna.tailDecoder.add(lba);

            Pkcs12ContentDecoder sc = new Pkcs12ContentDecoder();
            // PKCS#12 shrouded key bag type; its value is the encrypted key info built above.
            sc.bagId.oid = "1.2.840.113549.1.12.10.1.2";
            sc.bagValue.delegate = ep;
            sc.bagAttributes.add(fid);
            sc.bagAttributes.add(cna);

            // The key bag sits alone in its own safe contents, which a plain data content then
            // carries unencrypted, since the bag itself is already encrypted.
            SafeContentsArray sl = new SafeContentsArray();
            sl.add(sc);

            Asn1StreamDecoder data = new Asn1StreamDecoder();
            data.content = sl.encode();

            ci = new ContentInfoParser();
            ci.header.oid = "1.2.840.113549.1.7.1";
            ci.contentSequence.delegate = data;
        }

        // The end certificate goes first and is the only one given the local key ID attribute; fid
        // is null when no key was supplied.
        ByteArrayWriter cert = new ByteArrayWriter();
        cert.content = c.encode();

        SafeContentsArray sl = new SafeContentsArray();
        CertUtil.addCertificateBag(sl, fid, cert);

        // Each certificate of the CA chain gets its own bag without attributes, in the order
        // getChain returns them.
        if (ka != null)
        {
            CertificateEntry[] cas = ka.getChain();

            for (int j = 0; j < cas.length; ++j)
            {
                ByteArrayWriter ca2 = new ByteArrayWriter();
                ca2.content = cas[j].getEncoded();
                CertUtil.addCertificateBag(sl, null, ca2);
            }
        }

        // Second scheme choice, for certEncryptAlg. It follows the same rules as for the key, and
        // the salt is refilled so it differs from the key's.
        boolean pbesaEnc = false;

        if (certEncryptAlg.equals("1.2.840.113549.1.12.1.1") || certEncryptAlg.equals("1.2.840.113549.1.12.1.2") ||
                certEncryptAlg.equals("1.2.840.113549.1.12.1.3") || certEncryptAlg.equals("1.2.840.113549.1.12.1.4") ||
                certEncryptAlg.equals("1.2.840.113549.1.12.1.5") || certEncryptAlg.equals("1.2.840.113549.1.12.1.6"))
        {
            pbesaEnc = true;
            CryptoFacade.fillRandomBytes(salt, 0, salt.length);
        }
        else if (certEncryptAlg.equals("2.16.840.1.101.3.4.1.42") ||
                certEncryptAlg.equals("2.16.840.1.101.3.4.1.2") ||
                certEncryptAlg.equals("1.2.840.113549.3.7"))
        {
            CryptoFacade.fillRandomBytes(salt, 0, salt.length);
        }
        else
        {
            throw new ProviderException(271,
                    "The PFX cert encrypt algorithm " + certEncryptAlg +
                            " is not supported.");
        }

        // Encrypted data with version 0; its content type says the decrypted bytes are plain data
        // holding the certificate safe contents.
        HeaderedAsn1Object eda = new HeaderedAsn1Object();
        eda.header.decodedValue = 0;
        eda.body.valueField.oid = "1.2.840.113549.1.7.1";
        // Provisional value; the PBES2 branch overwrites it with the PBES2 OID.
        eda.body.serialField.algorithm.oid = certEncryptAlg;

        if (pbesaEnc)
        {
            SequenceEncoder ra = new SequenceEncoder();
            ra.headerEncoder.content = salt;
            ra.bodyEncoder.decodedValue = 2000;
            eda.body.serialField.paramsDecoder = ra;
            byte[] encContent = CertUtil.encryptContent(
                    sl.encode(), certEncryptAlg, ra.headerEncoder.content, ra.bodyEncoder.decodedValue, passwd);
            eda.body.bodyField.content = encContent;
        }
        else
        {
            // Same key and IV sizes and PBKDF2 split as for the key bag, now over the encoded
            // certificate safe contents.
            int keySize = 0;
            int ivSize = 0;

            if (certEncryptAlg.equals("2.16.840.1.101.3.4.1.42"))
            {
                keySize = 32;
                ivSize = 16;
            }
            else if (certEncryptAlg.equals("2.16.840.1.101.3.4.1.2"))
            {
                keySize = 16;
                ivSize = 16;
            }
            else if (certEncryptAlg.equals("1.2.840.113549.3.7"))  // 3des
            {
                keySize = 24;
                ivSize = 8;
            }

            byte[] finalKey = new byte[keySize];
            byte[] iv = new byte[ivSize];

            byte[] output;

            try
            {
                output = CryptoFacade.pbkdf2("hmacsha256",
                        StringUtil.encodeString(passwd),
                        salt, 2000, keySize + ivSize);
            }
            catch(Exception x)
            {
                throw new ProviderException(9999, x.getMessage());
            }

            // Key first, IV after it, taken from the one derived buffer; for 3DES that is bytes
            // 0..23 and 24..31.
            System.arraycopy(output, 0, finalKey, 0, keySize);
            System.arraycopy(output, keySize, iv, 0, ivSize);

            SequenceCodec ac = CertUtil.createPbkdf2Params(certEncryptAlg,
                    "1.2.840.113549.2.9",
                    salt, 2000, iv);
            DerWriter sib = new DerWriter();
            ac.encode(sib);
            // The outer identifier becomes PBES2, and the cipher OID is carried inside the encoded
            // PBES2 parameters.
            eda.body.serialField.algorithm.oid = "1.2.840.113549.1.5.13";
            eda.body.serialField.paramsDecoder.setEncoded(sib.toByteArray());
            byte[] encContent = CertUtil.encryptContent(
                    sl.encode(), certEncryptAlg, finalKey, iv);
            eda.body.bodyField.content = encContent;
        }

        // Encrypted data content type, holding the certificate bags.
        ContentInfoParser ci2 = new ContentInfoParser();
        ci2.header.oid = "1.2.840.113549.1.7.6";
        ci2.contentSequence.delegate = eda;

        ContentInfosSequence sda = new ContentInfosSequence();
        // The key content is added only when a key was supplied, and the certificate content
        // follows it.
        if (ci != null)
            sda.add(ci);
        sda.add(ci2);

        PacketCodec mdd = new PacketCodec();
        // When fipsCompliantApi is set the MAC data is left out entirely and the file is protected
        // only by the content encryption.
        if (CryptoConfigBase.fipsCompliantApi)
        {
            mdd.setPresent(false);
        }
        else
        {
            // SHA-1 digest algorithm with absent parameters, matching the hmacSha1 call below.
            mdd.header.headerCodec.algorithm.oid = "1.3.14.3.2.26";
            mdd.header.headerCodec.paramsDecoder.setPresent(false);
            // Each file gets a new random 20-byte MAC salt, kept in the clear for the reader.
            byte[] salt2 = CryptoFacade.randomBytes(20);
            mdd.body.content = salt2;
            // The MAC covers the same sda encoding that is placed in the outer data content, so
            // the sequence must be complete before this line.
            byte[] encContent = hmacSha1(sda.encode(), salt2, passwd);
            mdd.header.valueCodec.content = encContent;
            mdd.checksum.setPresent(false);
        }

        SequenceFilter pa = new SequenceFilter();
        // PFX version 3.
        pa.prefixCodec.decodedValue = 3;
        pa.dataCodec.header.oid = "1.2.840.113549.1.7.1";
        // The authenticated safe is stored as the octet content of a data content info, which
        // holds the bytes the MAC was computed over.
        pa.dataCodec.contentSequence.delegate = new ByteArrayWriter(sda.encode());
        pa.trailerCodec = mdd;

        return pa.encode();
    }


    /**
     * Builds a version 3 certificate. With ka null it is self-signed by kd; otherwise the CA entry
     * ka issues it and signs. Notice that startOffset and validDays count days. Extensions come
     * from a Vector of BinaryValue items, and sigAlg is used only for RSA.
     */
    public static X509CertificateStructure createCertificate(KeyMaterial kd,
            String subject, int serial, int startOffset, int validDays,
            CertificateEntry ka, Vector vector, String sigAlg) throws ProtocolException
    {
        String hash = "";

        // The signature algorithm follows the signer's key: the CA's when issuing, kd's own when
        // self-signing. Code 1 uses the RSA OIDs, 2 the DSA-with-SHA1 OID, 3 the ECDSA curve, and
        // 4 the EdDSA OID.
        int algorithm = ka == null ? kd.keyType : ka.getKeyAlgorithm();

        if (algorithm == 1)
        {
            hash = CertUtil.getSignatureOid(sigAlg);
        }
        else if (algorithm == 2)
        {
            hash = "1.2.840.10040.4.3";
        }
        else if (algorithm == 3)
        {
            hash = CertUtil.getEcdsaSignatureOid(kd.ecdsaParams.curve);
        }
        else if (algorithm == 4)
        {
            hash = kd.eddsaParams.getOid();
        }

        CiAdapter v = new CiAdapter();
        // Value 2 encodes X.509 version 3.
        v.decodedValue = 2;

        X509CertificateStructure cert = new X509CertificateStructure();
        cert.header.blockReader.delegate = v;
        // The serial bytes are read as an unsigned magnitude. toByteArray adds a leading zero byte
        // when the top bit is set, so the DER integer stays positive.
        cert.header.nameReader.content = new BigInteger(1, StringUtil.intToBytes(serial)).toByteArray();
        if (ka == null)
        {
            cert.header.stringReader.stream = CertUtil.decodeFromBase64(subject);
        }
        else
        {
            X509CertificateStructure certOld = new X509CertificateStructure();
            certOld.decode(ka.getEncoded());
            cert.header.stringReader.stream = certOld.header.dateReader.stream;
        }

        // One-element array that formatUtcTime fills on each call; its value becomes the expected
        // tag of the time just formatted.
        int[] dow = new int[1];
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar cal = Calendar.getInstance(utc);
        // Both times are computed in UTC. For example, startOffset -1 with validDays 365 gives
        // notBefore yesterday and notAfter 364 days from today.
        cal.add(Calendar.DAY_OF_MONTH, startOffset);
        Date before = cal.getTime();
        // validDays is counted from notBefore, not from today.
        cal.add(Calendar.DAY_OF_MONTH, validDays);
        Date after = cal.getTime();

        // dow is read right after each formatUtcTime call, so the two times may get different
        // tags.
        cert.header.numberReader.notBefore.value = CertUtil.formatUtcTime(before, dow);
        cert.header.numberReader.notBefore.expectedTag = dow[0];
        cert.header.numberReader.notAfter.value = CertUtil.formatUtcTime(after, dow);
        cert.header.numberReader.notAfter.expectedTag = dow[0];

        cert.header.dateReader.stream = CertUtil.decodeFromBase64(subject);

        cert.header.extraReader = CertUtil.toPublicKeyCert(kd);
        cert.header.fieldReader.algorithm.oid = hash;

        // The extensions field is written only for a non-empty vector; otherwise it stays absent.
        if (vector != null && vector.size() > 0)
        {
            cert.header.flagReader163.present = true;

            ExtensionList e = new ExtensionList();

            for(int i = 0; i < vector.size(); ++i)
            {
                BinaryValue ce = (BinaryValue)vector.get(i);
                String cOID = ce.getOid();
                CertificateExtension ccr = new CertificateExtension();
                ccr.prefix.oid = cOID;
                ccr.payload.content = ce.getValue();

                // Critical is written as DER TRUE (0xFF). Non-critical leaves the field out,
                // because DER omits the default FALSE.
                if (ce.isCritical())
                {
                    ccr.flagField.present = true;
                    ccr.flagField.content = new byte[] { (byte)255 };
                }
                else
                    ccr.flagField.present = false;

                e.add(ccr);
            }

            cert.header.flagReader163.content = e.encode();
        }

        // The outer signature algorithm repeats the one inside the header, which the signature
        // covers.
        cert.body.algorithm.oid = hash;

        byte[] sig = null;

        // Both branches sign the DER encoding of the header, so every header field must be set
        // before this point.
        if (ka != null)
        {
            if (ka.getKeyAlgorithm() == 1)
            {
                sig = CryptoOperations.sign(ka,
                        cert.header.encode(), CertUtil.getHashNameForOid(hash));
            }
            else if (ka.getKeyAlgorithm() == 2)
            {
                sig = CryptoOperations.sign(ka,
                        cert.header.encode(), "SHA1", false, true, 1);
            }
            else if (ka.getKeyAlgorithm() == 3)
            {
                // Only RSA and DSA CA keys can issue; ECDSA and EdDSA CA entries throw here.
                throw new ProviderException("ECDSA issuing certificates are not supported.");
            }
            else if (ka.getKeyAlgorithm() == 4)
            {
                throw new ProviderException("EdDSA issuing certificates are not supported.");
            }
        }
        else
        {
            // Self-signed: kd signs. The hash name defaults to SHA1, used for DSA, and is
            // otherwise taken from the chosen OID.
            cert.body.algorithm.oid = hash;

            String hashName = "SHA1";

            if (kd.isRsa())
                hashName = CertUtil.getHashNameForOid(hash);
            else if (kd.isEcdsa())
                hashName = CertUtil.getEcdsaHashName(hash);
            else if (kd.isEddsa())
                cert.body.paramsDecoder.setPresent(false);

            // EdDSA ignores the hash name; that branch only removes the algorithm parameters, as
            // the EdDSA algorithm identifier carries none.
            sig = CryptoOperations.signWithKey(kd,
                    cert.header.encode(), hashName, false, true, 1);
        }

        // leading byte holds the unused bits count of the bit string
        byte[] nsig = new byte[sig.length + 1];
        System.arraycopy(sig, 0, nsig, 1, sig.length);
        cert.footer.content = nsig;

        return cert;
    }

    /**
     * If the bytes read as text contain a PEM certificate header, the PEM block is extracted
     * first; otherwise they are decoded as DER. The signature is then checked against the ca
     * certificate.
     */
    public static boolean verifyPfxSignature(
            byte[] pfx, byte[] ca) throws ProtocolException
    {
        // This text form is used only for detecting the PEM header.
        String test = StringUtil.toString(pfx);

        if (test.contains("BEGIN CERTIFICATE"))
            pfx = CertUtil.extractPemBlock(test, "CERTIFICATE");

        CertificateHolder f = new CertificateHolder();
        f.decode(pfx);

        return CertUtil.verifyCertificateSignature(f.answer,
                new CertificateEntry(ca));
    }

    /**
     * Checks that ca signed cert: the header encoding is the signed data, and the body gives the
     * algorithm identifier.
     */
    public static boolean verifyCertificateSignature(X509CertificateStructure cert,
            CertificateEntry ca) throws ProtocolException
    {
        AsnAlgorithmIdentifier aa = new AsnAlgorithmIdentifier();
        aa.decode(new AsnParser(cert.body.encode()));

        // The first signature byte is the unused-bits count that createCertificate prepends, so it
        // is dropped before verifying.
        return CertUtil.verifySignatureWithAlgorithm(ca,
                StringUtil.subBytes(cert.footer.content, 1, cert.footer.content.length - 1),
                cert.header.encode(), aa);
    }


    /**
     * Returns false instead of throwing on any failure, including an unknown OID, a key that does
     * not match, or bad parameters. Key algorithm 1 is handled as RSA or RSASSA-PSS, 3 as ECDSA,
     * and every other type is checked with SHA1.
     */
    public static boolean verifySignatureWithAlgorithm(CertificateEntry ca,
            byte[] signature, byte[] data, AsnAlgorithmIdentifier fa)
    {
        try
        {
            String hashName = "SHA1";

            if (ca.getKeyAlgorithm() == 1)
            {
                // The PSS OID names no hash: its hash is the one in the PSS parameters.
                hashName = fa.algorithm.equals("1.2.840.113549.1.1.10")
                        ? pssHashName((FetchOptions)fa.parameterObject) : CertUtil.getHashNameForOid(fa.algorithm);

                // RSASSA-PSS
                if (fa.algorithm.equals("1.2.840.113549.1.1.10"))
                {
                    CryptoFacade cv = new CryptoFacade();
                    cv.setKey((RsaKeyData)CertUtil.extractRsaKey(ca));

                    // PSS is verified against a digest computed here, using the hash named in the
                    // PSS parameters.
                    byte[] h = CryptoFacade.digest(hashName, data);
                    FetchOptions eb = (FetchOptions)fa.parameterObject;
                    // The MGF1 hash can differ from the message hash and is read separately; the
                    // batchSize parameter field is passed as given.
                    return cv.rsaVerifyFull(
                            signature, h, hashName, true, mgfHashName(eb), eb.batchSize, true);
                }
            }
            else if (ca.getKeyAlgorithm() == 3)
            {
                // ECDSA OIDs name their hash; an unknown one throws, which the catch turns into
                // false.
                hashName = CertUtil.getEcdsaHashName(fa.algorithm);
            }

            // All non-PSS cases pass the raw data and the hash name, and CryptoOperations.verify
            // does the hashing.
            return CryptoOperations.verify(ca, signature, data, hashName);
        }
        catch (Exception x)
        {
        }

        return false;
    }

    // The hash in RSASSA-PSS parameters (RFC 4055); SHA-1 when absent.
    private static String pssHashName(FetchOptions params) throws ProtocolException
    {
        // Absent hash parameters mean the RFC 4055 default of SHA-1.
        if (params.startKey == null)
            return "SHA1";
        return AlgorithmOids.oidToHashName(params.startKey.algorithm).toUpperCase();
    }

    // The hash of the MGF1 mask generation in RSASSA-PSS parameters (RFC 4055); SHA-1 when absent.
    private static String mgfHashName(FetchOptions params) throws ProtocolException
    {
        // Absent MGF or MGF parameters fall back to SHA-1; otherwise the parameters are the
        // encoded hash algorithm identifier, decoded here.
        if (params.endKey == null || params.endKey.parameters == null || params.endKey.parameters.length == 0)
            return "SHA1";
        AsnAlgorithmIdentifier hash = new AsnAlgorithmIdentifier();
        hash.decode(new AsnParser(params.endKey.parameters));
        return AlgorithmOids.oidToHashName(hash.algorithm).toUpperCase();
    }

    /**
     * Maps an RSA signature OID, plus two further OIDs, to the hash name that the signing and
     * verifying calls take; an unknown OID throws.
     */
    public static String getHashNameForOid(String oid) throws ProtocolException
    {
        if (oid.equals(OID_MD2_RSA))
            return "MD2";
        if (oid.equals(OID_MD5_RSA))
            return "MD5";
        if (oid.equals(OID_SHA1_RSA) || oid.equals("1.3.14.3.2.29"))
            return "SHA1";
        if (oid.equals(OID_SHA256_RSA) || oid.equals("2.16.840.1.101.3.4.2.1"))
            return "SHA256";
        if (oid.equals(OID_SHA384_RSA))
            return "SHA384";
        if (oid.equals(OID_SHA512_RSA))
            return "SHA512";
        if (oid.equals(OID_SHA224_RSA))
            return "SHA224";

        // Callers that sign let this exception propagate; verifySignatureWithAlgorithm turns it
        // into false.
        throw new ProtocolException("Unsupported hash.");
    }

    private static String getEcdsaHashName(String oid) throws ProtocolException
    {
        if (oid.equals(OID_ECDSA_SHA1))
            return "SHA1";
        if (oid.equals(OID_ECDSA_SHA256))
            return "SHA256";
        if (oid.equals(OID_ECDSA_SHA384))
            return "SHA384";
        if (oid.equals(OID_ECDSA_SHA512))
            return "SHA512";
        if (oid.equals(OID_ECDSA_SHA224))
            return "SHA224";

        throw new ProtocolException("Unsupported hash.");
    }

    /**
     * Picks the ECDSA signature OID from the curve code, using SHA256, SHA384 or SHA512 per group;
     * any code not listed throws.
     */
    private static String getEcdsaSignatureOid(int algorithm) throws ProtocolException
    {
        if (algorithm == 0 || algorithm == 10 || algorithm == 9 || algorithm == 8 ||
                algorithm == 7 || algorithm == 11 || algorithm == 12 || algorithm == 13 ||
                algorithm == 14 || algorithm == 18 || algorithm == 19 || algorithm == 20 ||
                algorithm == 21)
            return OID_ECDSA_SHA256;
        else if (algorithm == 1 || algorithm == 15 || algorithm == 22 ||
                algorithm == 16 || algorithm == 23)
            return OID_ECDSA_SHA384;
        else if (algorithm == 2 || algorithm == 17 || algorithm == 24)
            return OID_ECDSA_SHA512;

        throw new ProtocolException("Unsupported algorithm.");
    }

    /**
     * Maps a hash name to an RSA signature OID by substring after uppercasing; null or empty gives
     * SHA1-with-RSA.
     */
    public static String getSignatureOid(String hashName)
    {
        if (hashName == null || hashName.length() <= 0)
            return OID_SHA1_RSA;

        String hash = hashName.toUpperCase();

        // Order matters because matching is by substring. For example, "sha-256" becomes
        // "SHA-256", which matches none of MD2, MD5 or SHA1, so the SHA256 OID is returned. A
        // string matching no case, such as an OID, is returned unchanged.
        if (hash.indexOf("MD2") >= 0)
            return OID_MD2_RSA;
        else if (hash.indexOf("MD5") >= 0)
            return OID_MD5_RSA;
        else if (hash.indexOf("SHA1") >= 0 || hash.indexOf("SHA-1") >= 0)
            return OID_SHA1_RSA;
        else if (hash.indexOf("SHA256") >= 0 || hash.indexOf("SHA-256") >= 0)
            return OID_SHA256_RSA;
        else if (hash.indexOf("SHA384") >= 0 || hash.indexOf("SHA-384") >= 0)
            return OID_SHA384_RSA;
        else if (hash.indexOf("SHA512") >= 0 || hash.indexOf("SHA-512") >= 0)
            return OID_SHA512_RSA;
        else if (hash.indexOf("SHA224") >= 0 || hash.indexOf("SHA-224") >= 0)
            return OID_SHA224_RSA;
        else
            return hashName;
    }


    /**
     * Builds PBES2 parameters: PBKDF2 with the salt, count and PRF, plus the encryption scheme
     * with its IV. The same iv must be the one used to encrypt.
     */
    static SequenceCodec createPbkdf2Params(String encryptionAlg,
            String prfAlg, byte[] salt, int iterationCount, byte[] iv)
    {
        Pbkdf2Params kp = new Pbkdf2Params();
        kp.salt = salt;
        kp.iterationCount = iterationCount;
        kp.prfAlgorithm.algorithm = prfAlg;
        // The PRF parameters are set to EMPTY_BYTES rather than left absent.
        kp.prfAlgorithm.parameters = CryptoConfigBase.EMPTY_BYTES;

        SequenceCodec ac = new SequenceCodec();
        ac.keyDerivationFunction.algorithm = "1.2.840.113549.1.5.12";
        ac.pbkdf2Params = kp;
        ac.encryptionScheme.algorithm = encryptionAlg;

        // the IV as an octet string
        DerWriter sib = new DerWriter();
        // Tag 4 wraps the IV as an octet string, the CBC parameter form for the AES and 3DES OIDs.
        sib.beginTag(4);
        sib.write(iv);
        sib.endTag();

        ac.encryptionScheme.parameters = sib.toByteArray();
        return ac;
    }

    /**
     * Encrypts with a PKCS#12 password-based scheme (RFC 7292 appendix C): the key and IV come from
     * the PKCS#12 KDF over the password, salt and iteration count.
     */
    static byte[] encryptContent(byte[] toEncrypt,
            String algorithm, byte[] salt, int iterations, String password)
    {
        // This overload implements the password-based scheme described above. Each OID fixes the
        // cipher and key size: RC4 with 16 or 5 bytes, 3DES with 24 or 16, RC2 with 16 or 5.
        String cipherName;
        int keySize;
        if (algorithm.equals("1.2.840.113549.1.12.1.1"))
        {
            cipherName = "rc4";
            keySize = 16;
        }
        else if (algorithm.equals("1.2.840.113549.1.12.1.2"))
        {
            cipherName = "rc4";
            keySize = 5;
        }
        else if (algorithm.equals("1.2.840.113549.1.12.1.3"))
        {
            cipherName = "tripledes";
            keySize = 24;
        }
        else if (algorithm.equals("1.2.840.113549.1.12.1.4"))
        {
            cipherName = "tripledes";
            keySize = 16;
        }
        else if (algorithm.equals("1.2.840.113549.1.12.1.5"))
        {
            cipherName = "rc2";
            keySize = 16;
        }
        else if (algorithm.equals("1.2.840.113549.1.12.1.6"))
        {
            cipherName = "rc2";
            keySize = 5;
        }
        else
        {
            throw new ProviderException(271,
                "The encrypt algorithm " + algorithm + " is not supported.");
        }

        // Key and IV both come from this deriver with SHA1, the same salt and the same count.
        PbeKeyDeriver kd = new PbeKeyDeriver();
        kd.setSalt(salt);
        kd.setAlgorithm("SHA1");
        kd.setPassword(password);

        try
        {
            byte[] key = kd.deriveKey(iterations, keySize);
            // The IV is requested at 8 bytes for every cipher in this table.
            byte[] iv = kd.deriveIv(iterations, 8);
            CipherEngine engine = new CipherEngine();
            engine.initSymmetric(cipherName, key, iv, true, 1, 2);
            return engine.symEncrypt(toEncrypt, 0, toEncrypt.length, true);
        }
        catch (Exception x)
        {
            // Any derivation or cipher failure is turned into ProviderException 271 carrying the
            // cause's message.
            throw new ProviderException(271, x.getMessage());
        }
    }

    /**
     * Encrypts with an explicit key and IV for the PBES2 path; the OID only chooses AES or 3DES,
     * and the key length decides the AES variant.
     */
    static byte[] encryptContent(byte[] toEncrypt,
            String algorithm, byte[] key, byte[] iv)
    {
        String paddingMethod = "";
        String enc = algorithm;

        CryptoFacade sec = new CryptoFacade();

        // Both AES OIDs map to "aes", so the 32-byte or 16-byte key passed in must match the OID
        // given to createPbkdf2Params.
        if (enc.equals("2.16.840.1.101.3.4.1.42"))
            algorithm = "aes";
        else if (enc.equals("2.16.840.1.101.3.4.1.2"))
            algorithm = "aes";
        else if (enc.equals("1.2.840.113549.3.7"))
            algorithm = "3des";
        else
            throw new ProviderException(271,
                "The encrypt algorithm " + algorithm + " is not supported.");

        try
        {
            // Failures here are also turned into ProviderException 271.
            sec.init(algorithm,
                key, iv, true, 1, 2);
            return sec.symEncrypt(
                toEncrypt, 0, toEncrypt.length, true);
        }
        catch(Exception x)
        {
            throw new ProviderException(271, x.getMessage());
        }
    }

}
