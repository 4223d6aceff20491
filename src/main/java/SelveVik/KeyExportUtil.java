/*
 * Builds DER and PEM encodings of RSA, DSA and elliptic-curve keys from their raw component byte
 * arrays. It also turns dotted OIDs into symbolic names and parses a comma-separated
 * subject-alternative-name string into tagged extension objects. Each encoder decides between
 * private and public form from which components are present, writes that form into an Asn1Parser
 * tree, then encodes it and wraps it with a PEM label that matches the form. rsaKeyToPem takes its
 * inner PKCS#1 bytes from rsaKeyToDer and repeats its private-key test, so the two must change
 * together. The methods are static and share no mutable state.
 */
package SelveVik;
import static SelveVik.CertUtil.*;

public class KeyExportUtil extends CertFormatUtil
{
	/* KeyUsage bit masks and names, in bit order:
     *      digitalSignature        (0),
     *      nonRepudiation          (1),
     *      keyEncipherment         (2),
     *      dataEncipherment        (3),
	 *      keyAgreement            (4),
     *      keyCertSign             (5),
     *      cRLSign                 (6),
     *      encipherOnly            (7),
     *      decipherOnly            (8)
     */

	static public final int[] KEY_USAGE_BITS = new int[] {
		0b1000_0000,
		0b0100_0000,
		0b0010_0000,
		0b0001_0000,
		0b0000_1000,
		0b0000_0100,
		0b0000_0010,
		0b0000_0001
	};
		
	/**
	 * KEY_USAGE_BITS and these names share one index. Mask i is 0x80 >> i and tests bit i in the
	 * first content byte of a KeyUsage BIT STRING, because DER numbers BIT STRING bits from the
	 * most significant end. For example, index 5, Certificate Signing, pairs with mask
	 * 0b0000_0100.
	 */
	static public final String[] KEY_USAGE_NAMES = new String[] {
		/* 0 */ "Digital Signature",
		/* 1 */ "Non-Repudiation",
		/* 2 */ "Key Encipherment",
		/* 3 */ "Data Encipherment",
		/* 4 */ "Key Agreement",
		/* 5 */ "Certificate Signing",
		/* 6 */ "CRL Signing",
		/* 7 */ "Encipher Only",
		/* 8 */ "Decipher Only"
	};
	
    /**
     * Maps a dotted OID to a short name by exact string comparison down an if-else chain. When
     * nothing matches it returns the input itself, so callers can display the result either way.
     * No normalization is done: "1.2.840.113549.1.1.11" gives "RSA_SHA256RSA", but the same OID
     * with a leading space, or an unknown "1.2.3", comes back unchanged. A null argument throws
     * NullPointerException at the first equals call.
     */
    public static String oidToName(String strOID)
    {
        if (strOID.equals("1.2.840.113549")) {
            return"RSA";
        } else if (strOID.equals("1.2.840.113549.1")) {
            return"PKCS";
        } else if (strOID.equals("1.2.840.113549.2")) {
            return"RSA_HASH";
        } else if (strOID.equals("1.2.840.113549.3")) {
            return"RSA_ENCRYPT";
        } else if (strOID.equals("1.2.840.113549.1.1")) {
            return"PKCS_1";
        } else if (strOID.equals("1.2.840.113549.1.2")) {
            return"PKCS_2";
        } else if (strOID.equals("1.2.840.113549.1.3")) {
            return"PKCS_3";
        } else if (strOID.equals("1.2.840.113549.1.4")) {
            return"PKCS_4";
        } else if (strOID.equals("1.2.840.113549.1.5")) {
            return"PKCS_5";
        } else if (strOID.equals("1.2.840.113549.1.6")) {
            return"PKCS_6";
        } else if (strOID.equals("1.2.840.113549.1.7")) {
            return"PKCS_7";
        } else if (strOID.equals("1.2.840.113549.1.8")) {
            return"PKCS_8";
        } else if (strOID.equals("1.2.840.113549.1.9")) {
            return"PKCS_9";
        } else if (strOID.equals("1.2.840.113549.1.10")) {
            return"PKCS_10";
        } else if (strOID.equals("1.2.840.113549.1.12")) {
            return"PKCS_12";
        } else if (strOID.equals("1.2.840.113549.1.1.2")) {
            return"RSA_MD2";
        } else if (strOID.equals("1.2.840.113549.1.1.3")) {
            return"RSA_MD4";
        } else if (strOID.equals("1.2.840.113549.1.1.4")) {
            return"RSA_MD5";
        } else if (strOID.equals("1.2.840.113549.1.1.1")) {
            return"RSA_RSA";
        } else if (strOID.equals("1.2.840.113549.1.1.2")) {
            return"RSA_MD2RSA";
        } else if (strOID.equals("1.2.840.113549.1.1.3")) {
            return"RSA_MD4RSA";
        } else if (strOID.equals("1.2.840.113549.1.1.4")) {
            return"RSA_MD5RSA";
        } else if (strOID.equals("1.2.840.113549.1.1.5")) {
            return"RSA_SHA1RSA";
        } else if (strOID.equals("1.2.840.113549.1.1.6")) {
            return"RSA_SETOAEP_RSA";
        } else if (strOID.equals("1.2.840.113549.1.1.11")) {
            return"RSA_SHA256RSA";
        } else if (strOID.equals("1.2.840.113549.1.1.12")) {
            return"RSA_SHA384RSA";
        } else if (strOID.equals("1.2.840.113549.1.1.13")) {
            return"RSA_SHA512RSA";
        } else if (strOID.equals("1.2.840.113549.1.1.14")) {
            return"RSA_SHA224RSA";
        } else if (strOID.equals("1.2.840.113549.1.3.1")) {
            return"RSA_DH";
        } else if (strOID.equals("1.2.840.113549.1.7.1")) {
            return"RSA_data";
        } else if (strOID.equals("1.2.840.113549.1.7.2")) {
            return"RSA_signedData";
        } else if (strOID.equals("1.2.840.113549.1.7.3")) {
            return"RSA_envelopedData";
        } else if (strOID.equals("1.2.840.113549.1.7.4")) {
            return"RSA_signEnvData";
        } else if (strOID.equals("1.2.840.113549.1.7.5")) {
            return"RSA_digestedData";
        } else if (strOID.equals("1.2.840.113549.1.7.5")) {
            return"RSA_hashedData";
        } else if (strOID.equals("1.2.840.113549.1.7.6")) {
            return"RSA_encryptedData";
        } else if (strOID.equals("1.2.840.113549.1.9.1")) {
            return"RSA_emailAddr";
        } else if (strOID.equals("1.2.840.113549.1.9.2")) {
            return"RSA_unstructName";
        } else if (strOID.equals("1.2.840.113549.1.9.3")) {
            return"RSA_contentType";
        } else if (strOID.equals("1.2.840.113549.1.9.4")) {
            return"RSA_messageDigest";
        } else if (strOID.equals("1.2.840.113549.1.9.5")) {
            return"RSA_signingTime";
        } else if (strOID.equals("1.2.840.113549.1.9.6")) {
            return"RSA_counterSign";
        } else if (strOID.equals("1.2.840.113549.1.9.7")) {
            return"RSA_challengePwd";
        } else if (strOID.equals("1.2.840.113549.1.9.8")) {
            return"RSA_unstructAddr";
        } else if (strOID.equals("1.2.840.113549.1.9.9")) {
            return"RSA_extCertAttrs";
        } else if (strOID.equals("1.2.840.113549.1.9.15")) {
            return"RSA_SMIMECapabilities";
        } else if (strOID.equals("1.2.840.113549.1.9.15.1")) {
            return"RSA_preferSignedData";
        } else if (strOID.equals("1.2.840.113549.3.2")) {
            return"RSA_RC2CBC";
        } else if (strOID.equals("1.2.840.113549.3.4")) {
            return"RSA_RC4";
        } else if (strOID.equals("1.2.840.113549.3.7")) {
            return"RSA_DES_EDE3_CBC";
        } else if (strOID.equals("1.2.840.113549.3.9")) {
            return"RSA_RC5_CBCPad";
        } else if (strOID.equals("1.2.840.10046")) {
            return"ANSI_x942";
        } else if (strOID.equals("1.2.840.10046.2.1")) {
            return"ANSI_x942_DH";
        } else if (strOID.equals("1.2.840.10040")) {
            return"X957";
        } else if (strOID.equals("1.2.840.10040.4.1")) {
            return"X957_DSA";
        } else if (strOID.equals("1.2.840.10040.4.3")) {
            return"DATA_STRUCTURE";
        } else if (strOID.equals("2.16.840.1.101.3.4.3.2")) {
            return"dsa-with-sha256";
        } else if (strOID.equals("2.5")) {
            return"DS";
        } else if (strOID.equals("2.5.8")) {
            return"DSALG";
        } else if (strOID.equals("2.5.8.1")) {
            return"DSALG_CRPT";
        } else if (strOID.equals("2.5.8.2")) {
            return"DSALG_HASH";
        } else if (strOID.equals("2.5.8.3")) {
            return"DSALG_SIGN";
        } else if (strOID.equals("2.5.8.1.1")) {
            return"DSALG_RSA";
        } else if (strOID.equals("1.3.14")) {
            return"OIW";
        } else if (strOID.equals("1.3.14.3.2")) {
            return"OIWSEC";
        } else if (strOID.equals("1.3.14.3.2.2")) {
            return"OIWSEC_md4RSA";
        } else if (strOID.equals("1.3.14.3.2.3")) {
            return"OIWSEC_md5RSA";
        } else if (strOID.equals("1.3.14.3.2.4")) {
            return"OIWSEC_md4RSA2";
        } else if (strOID.equals("1.3.14.3.2.6")) {
            return"OIWSEC_desECB";
        } else if (strOID.equals("1.3.14.3.2.7")) {
            return"OIWSEC_desCBC";
        } else if (strOID.equals("1.3.14.3.2.8")) {
            return"OIWSEC_desOFB";
        } else if (strOID.equals("1.3.14.3.2.9")) {
            return"OIWSEC_desCFB";
        } else if (strOID.equals("1.3.14.3.2.10")) {
            return"OIWSEC_desMAC";
        } else if (strOID.equals("1.3.14.3.2.11")) {
            return"OIWSEC_rsaSign";
        } else if (strOID.equals("1.3.14.3.2.12")) {
            return"OIWSEC_dsa";
        } else if (strOID.equals("1.3.14.3.2.13")) {
            return"OIWSEC_shaDSA";
        } else if (strOID.equals("1.3.14.3.2.14")) {
            return"OIWSEC_mdc2RSA";
        } else if (strOID.equals("1.3.14.3.2.15")) {
            return"OIWSEC_shaRSA";
        } else if (strOID.equals("1.3.14.3.2.16")) {
            return"OIWSEC_dhCommMod";
        } else if (strOID.equals("1.3.14.3.2.17")) {
            return"OIWSEC_desEDE";
        } else if (strOID.equals("1.3.14.3.2.18")) {
            return"OIWSEC_sha";
        } else if (strOID.equals("1.3.14.3.2.19")) {
            return"OIWSEC_mdc2";
        } else if (strOID.equals("1.3.14.3.2.20")) {
            return"OIWSEC_dsaComm";
        } else if (strOID.equals("1.3.14.3.2.21")) {
            return"OIWSEC_dsaCommSHA";
        } else if (strOID.equals("1.3.14.3.2.22")) {
            return"OIWSEC_rsaXchg";
        } else if (strOID.equals("1.3.14.3.2.23")) {
            return"OIWSEC_keyHashSeal";
        } else if (strOID.equals("1.3.14.3.2.24")) {
            return"OIWSEC_md2RSASign";
        } else if (strOID.equals("1.3.14.3.2.25")) {
            return"OIWSEC_md5RSASign";
        } else if (strOID.equals("1.3.14.3.2.26")) {
            return"OIWSEC_sha1";
        } else if (strOID.equals("1.3.14.3.2.27")) {
            return"OIWSEC_dsaSHA1";
        } else if (strOID.equals("1.3.14.3.2.28")) {
            return"OIWSEC_dsaCommSHA1";
        } else if (strOID.equals("1.3.14.3.2.29")) {
            return"OIWSEC_sha1RSASign";
        } else if (strOID.equals("1.3.14.7.2")) {
            return"OIWDIR";
        } else if (strOID.equals("1.3.14.7.2.1")) {
            return"OIWDIR_CRPT";
        } else if (strOID.equals("1.3.14.7.2.2")) {
            return"OIWDIR_HASH";
        } else if (strOID.equals("1.3.14.7.2.3")) {
            return"OIWDIR_SIGN";
        } else if (strOID.equals("1.3.14.7.2.2.1")) {
            return"OIWDIR_md2";
        } else if (strOID.equals("1.3.14.7.2.3.1")) {
            return"OIWDIR_md2RSA";
        } else if (strOID.equals("2.16.840.1.101.2.1")) {
            return"INFOSEC";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.1")) {
            return"INFOSEC_sdnsSignature";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.2")) {
            return"INFOSEC_mosaicSignature";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.3")) {
            return"INFOSEC_sdnsConfidentiality";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.4")) {
            return"INFOSEC_mosaicConfidentiality";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.5")) {
            return"INFOSEC_sdnsIntegrity";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.6")) {
            return"INFOSEC_mosaicIntegrity";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.7")) {
            return"INFOSEC_sdnsTokenProtection";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.8")) {
            return"INFOSEC_mosaicTokenProtection";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.9")) {
            return"INFOSEC_sdnsKeyManagement";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.10")) {
            return"INFOSEC_mosaicKeyManagement";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.11")) {
            return"INFOSEC_sdnsKMandSig";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.12")) {
            return"INFOSEC_mosaicKMandSig";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.13")) {
            return"INFOSEC_SuiteASignature";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.14")) {
            return"INFOSEC_SuiteAConfidentiality";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.15")) {
            return"INFOSEC_SuiteAIntegrity";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.16")) {
            return"INFOSEC_SuiteATokenProtection";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.17")) {
            return"INFOSEC_SuiteAKeyManagement";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.18")) {
            return"INFOSEC_SuiteAKMandSig";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.19")) {
            return"INFOSEC_mosaicUpdatedSig";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.20")) {
            return"INFOSEC_mosaicKMandUpdSig";
        } else if (strOID.equals("2.16.840.1.101.2.1.1.21")) {
            return"INFOSEC_mosaicUpdatedInteg";
        } else {
            // Unmatched OIDs pass through as given, so a non-null input never yields null.
            return strOID;
        }
    }
	
	/**
	 * Encodes the key as a PKCS#1 SEQUENCE of INTEGERs. The private form is RSAPrivateKey (version
	 * 0, n, e, d, p, q, dP, dQ, qInv) and the public form is RSAPublicKey (n, e). With isPem true
	 * the DER is wrapped under "RSA PRIVATE KEY" or "RSA PUBLIC KEY" and the PEM text is returned
	 * as bytes; otherwise the raw DER is returned.
	 */
	public static byte[] rsaKeyToDer(RsaKeyData key, boolean isPem) {
        Asn1Parser p = new Asn1Parser();
        p.useSequenceTag();
        // The key counts as private if it has a private exponent, or if it has both primes even
        // without one. A key holding only p or only q is treated as public. Example: n, e, p and q
        // set with d empty gives isPrivate true, so version 0 is written.
        boolean isPrivate = (key.privateExponent != null && key.privateExponent.length > 0) ||
                            (key.primeP != null && key.primeP.length > 0 && key.primeQ != null && key.primeQ.length > 0);
        
        if (isPrivate) {
            // Version 0 leads only the private form; the public form starts directly with the
            // modulus.
            p.writeInteger(0);
        }
        
        if (key.modulus != null && key.modulus.length > 0) p.writeIntegerBytes(key.modulus);
        if (key.publicExponent != null && key.publicExponent.length > 0) p.writeIntegerBytes(key.publicExponent);

        if (key.privateExponent != null && key.privateExponent.length > 0) {
            p.writeIntegerBytes(key.privateExponent);
        }
        
        // Each component is written only when non-null and non-empty, always in the fixed PKCS#1
        // order. An absent one is skipped rather than written as zero, so every later field moves
        // up one position in the sequence.
        if (key.primeP != null && key.primeP.length > 0) p.writeIntegerBytes(key.primeP);
        if (key.primeQ != null && key.primeQ.length > 0) p.writeIntegerBytes(key.primeQ);
        if (key.primeExponentP != null && key.primeExponentP.length > 0) p.writeIntegerBytes(key.primeExponentP);
        if (key.primeExponentQ != null && key.primeExponentQ.length > 0) p.writeIntegerBytes(key.primeExponentQ);
        if (key.crtCoefficient != null && key.crtCoefficient.length > 0) p.writeIntegerBytes(key.crtCoefficient);

        if (isPem) {
            // The label is chosen from the same isPrivate flag that decided whether version 0 was
            // written, so label and content agree.
            return StringUtil2.toPem(p.encode(), "RSA " + (isPrivate ? "PRIVATE" : "PUBLIC") + " KEY");
        } else {
	        return p.encode();
		}
    }
	
    /**
     * Wraps the PKCS#1 bytes from rsaKeyToDer in the generic key container. A private key becomes
     * SEQUENCE { 0, AlgorithmIdentifier, OCTET STRING(inner) }. A public key becomes SEQUENCE {
     * AlgorithmIdentifier, BIT STRING(inner) }. The isPrivate test must stay the same as the one
     * in rsaKeyToDer, or the outer form and the inner encoding will disagree.
     */
    public static String rsaKeyToPem(RsaKeyData key) {
        Asn1Parser p = new Asn1Parser();
        p.useSequenceTag();
        boolean isPrivate = (key.privateExponent != null && key.privateExponent.length > 0) ||
                            (key.primeP != null && key.primeP.length > 0 && key.primeQ != null && key.primeQ.length > 0);
        // Inner PKCS#1 encoding of the key
        byte[] privKey = rsaKeyToDer(key, false);
        
        // Wrap it with the rsaEncryption algorithm identifier
        if (isPrivate) {
            // Version 0 of the outer container appears only in the private form.
            p.writeInteger(0);
            
            // The AlgorithmIdentifier is rsaEncryption with an explicit NULL parameter. It is
            // built as its own nested sequence and added as one child; the public branch builds
            // the identical one.
            Asn1Parser algorithm = new Asn1Parser();
            algorithm.useSequenceTag();
            algorithm.writeOid("1.2.840.113549.1.1.1");
            algorithm.writeNull();
            p.writeChild(algorithm);
            
            // privKey must be raw DER, which is why rsaKeyToDer is called with isPem false; PEM
            // bytes here would embed text inside the octet string.
            p.writeTagged(privKey, 4);
        } else {
            Asn1Parser algorithm = new Asn1Parser();
            algorithm.useSequenceTag();
            algorithm.writeOid("1.2.840.113549.1.1.1");
            algorithm.writeNull();
            p.writeChild(algorithm);
            
            p.writeUnsignedBytesWithTag(privKey, 3);
        }

        String type = isPrivate ? "PRIVATE KEY" : "PUBLIC KEY";
        // toPem produces bytes, and bytesToString turns them into the returned String, unlike
        // rsaKeyToDer which hands back bytes.
        return StringUtil2.bytesToString(StringUtil2.toPem(p.encode(), type));
    }
	
	/**
	 * Encodes a DSA key in the same outer layout as rsaKeyToPem, under the DSA algorithm OID, with
	 * the domain parameters p, q and g as a SEQUENCE inside the AlgorithmIdentifier. Privacy is
	 * decided by x alone. When x is present y is never written, and when x is absent y is encoded,
	 * so p, q, g and one of x or y must be set.
	 */
	public static String dsaKeyToPem(DsaKeyData key) {
        Asn1Parser p = new Asn1Parser();
        p.useSequenceTag();
        boolean isPrivate = (key.x != null && key.x.length > 0);
        if (isPrivate) p.writeInteger(0);

        Asn1Parser algorithm = new Asn1Parser();
        algorithm.useSequenceTag();
        algorithm.writeOid("1.2.840.10040.4.1");

        // p, q, g go in that fixed order, the order of the DSA parameter sequence.
        Asn1Parser params = new Asn1Parser();
        params.useSequenceTag();
        params.writeIntegerBytes(key.p);
        params.writeIntegerBytes(key.q);
        params.writeIntegerBytes(key.g);
        algorithm.writeChild(params);

        p.writeChild(algorithm);

        if (isPrivate) {
            // The private value is first encoded as a DER INTEGER, and that encoding is placed
            // inside the tag-4 octet string. The public branch does the same inside the tag-3 bit
            // string, so each wrapper holds an INTEGER rather than the bare key bytes.
            Asn1Parser privateValue = new Asn1Parser();
            privateValue.writeIntegerBytes(key.x);
            p.writeTagged(privateValue.encode(), 4);
        } else {
            Asn1Parser publicValue = new Asn1Parser();
            publicValue.writeIntegerBytes(key.y);
            p.writeUnsignedBytesWithTag(publicValue.encode(), 3);
        }

        String type = isPrivate ? "PRIVATE KEY" : "PUBLIC KEY";
        return StringUtil2.bytesToString(StringUtil2.toPem(p.encode(), type));
    }
	
	/**
	 * Encodes ECDSA or ECDH keys under id-ecPublicKey (1.2.840.10045.2.1), with the named-curve
	 * OID as the algorithm parameter. Any other curve type returns the empty string instead of
	 * throwing. forcePublic produces the public form even when a private scalar exists, which lets
	 * one key yield both its private and public PEM.
	 */
	public static String ecKeyToPem(EcKeyParams key, boolean forcePublic)
    {
        if (!key.isEcdsaCurve() && !key.isEcdhCurve()) {
            return "";
        }

        boolean isPrivate = forcePublic ? false : key.hasPrivateKey();

        Asn1Parser pkey = new Asn1Parser();

        // Each coordinate is passed through toFixedLength with this width so X and Y have matching
        // lengths. If toFixedLength yields exactly fieldSize bytes, a 32-byte field gives a point
        // of 1 + 32 + 32 = 65 bytes.
        int fieldSize = key.getFieldSize();

        // Every beginSequence or beginConstructed must be closed by its matching end call in
        // reverse order; the indentation mirrors that nesting.
        pkey.beginSequence();
            
            if (isPrivate) pkey.writeInteger(0);

            pkey.beginSequence();
                pkey.writeOid("1.2.840.10045.2.1");
                pkey.writeOid(key.getCurveOid());
            pkey.endSequence();

            if (isPrivate) {
                // The private body is an inner ECPrivateKey sequence inside the tag-4 octet
                // string: version 1, the scalar as an octet string, and optionally the public
                // point in a [1] wrapper. No [0] curve parameters are written inside, so the curve
                // appears only in the outer AlgorithmIdentifier.
                pkey.beginConstructed(4);
                    pkey.beginSequence();
                    pkey.writeInteger(1);
                    pkey.writeBytesWithTag(key.privateKey, 4);
                    // The point is added only when the key has one, so a key with only a private
                    // scalar still encodes.
                    if (key.hasPublicKey()) {
                        // Uncompressed point: 0x04 || X || Y
                        ByteBuilder point = new ByteBuilder();
                        point.appendByte((byte)0x04);
                        point.append(EcKeyParams.toFixedLength(key.publicX, fieldSize));
                        point.append(EcKeyParams.toFixedLength(key.publicY, fieldSize));

                        // 0xA1 is the context-specific constructed tag 1 that holds the public
                        // point.
                        pkey.beginConstructed(0xA1);
                            pkey.writeUnsignedBytesWithTag(point.toBytes(), 3);
                        pkey.endConstructed();
                    }
                    pkey.endSequence();
                pkey.endConstructed();
            } else {
                // In the public form the same uncompressed point becomes the subjectPublicKey bit
                // string directly, so publicX and publicY must be set here.
                ByteBuilder point = new ByteBuilder();
                point.appendByte((byte)0x04);
                point.append(EcKeyParams.toFixedLength(key.publicX, fieldSize));
                point.append(EcKeyParams.toFixedLength(key.publicY, fieldSize));
                pkey.writeUnsignedBytesWithTag(point.toBytes(), 3);
            }

        pkey.endSequence();

        String type = isPrivate ? "PRIVATE KEY" : "PUBLIC KEY";
        return StringUtil2.bytesToString(StringUtil2.toPem(pkey.encode(), type));
    }

    /**
     * Handles EdDSA and XDH curves only and returns the empty string for any other. The algorithm
     * sequence carries just the curve OID with no parameters, and the key bytes are written raw
     * rather than as integers or coordinate pairs.
     */
    public static String ecKeyToPemAlt(EcKeyParams key, boolean forcePublic)
    {
        if (!key.isEdDsaCurve() && !key.isXdhCurve()) {
            return "";
        }

        boolean isPrivate = forcePublic ? false : (key.privateKey != null && key.privateKey.length > 0);
        // useParams only records whether public key bytes exist; it controls the version number
        // and the trailing public key field, not any algorithm parameters.
        boolean useParams = (key.publicKey != null && key.publicKey.length > 0);

        Asn1Parser pkey = new Asn1Parser();

        pkey.beginSequence();
            
            // The version is 1 when public bytes will follow and 0 otherwise. Example: private
            // plus public gives version 1 and a 0x81 field at the end; private only gives version
            // 0 and nothing after the private key.
            if (isPrivate) pkey.writeInteger(useParams ? 1 : 0);

            pkey.beginSequence();
                pkey.writeOid(key.getCurveOid());
            pkey.endSequence();
            
            if (isPrivate) {
                // The private key bytes go in an inner octet string, which is itself wrapped by
                // the outer tag-4 octet string, giving two layers of octet string around the raw
                // key.
                pkey.beginConstructed(4);
                    pkey.writeBytesWithTag(key.privateKey, 4);
                pkey.endConstructed();
                // 0x81 is the context-specific primitive tag 1. It is written after the private
                // key wrapper has closed, as the last element of the outer sequence.
                if (useParams) pkey.writeBytesWithTag(key.publicKey, 0x81);
            } else {
                // The public form writes the raw public key bytes as a bit string and ignores any
                // private key.
                pkey.writeUnsignedBytesWithTag(key.publicKey, 3);
            }

        pkey.endSequence();

        String type = isPrivate ? "PRIVATE KEY" : "PUBLIC KEY";
        return StringUtil2.bytesToString(StringUtil2.toPem(pkey.encode(), type));
    }

    /**
     * Splits the input on commas into "type:value" entries and builds one SubjectAltNameExtension
     * per entry. Each entry keeps its value text unchanged and gets the context-specific tag 0x80
     * | n, where n is its GeneralName choice. Example: "DNS:a,EMAIL:b" yields tags 0x82 and 0x81.
     * An unknown type, dirname or othername throws ProtocolException, so the whole call fails and
     * no partial list is returned.
     */
    public static Extensions parseSubjectAltNames(String s) {
        Extensions ext = new Extensions();
        String[] lines = StringUtil2.split(s, ",");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // The split is at the first colon, so the value may contain more colons: "uri:a:b"
            // gives the value "a:b". A missing colon (-1) or a colon at position 0 is rejected.
            int split = line.indexOf(':');
            if (split <= 0 || split >= line.length()) {
                throw new ProtocolException("Bad format in SubjectAltNames");
            }
            // Lowercasing makes "DNS" and "dns" equal, and prefix matching below also accepts
            // longer type words such as "emailAddress" or "ipAddress".
            String type = line.substring(0, split).toLowerCase();
            String value = line.substring(split + 1);
            
            SubjectAltNameExtension entry = new SubjectAltNameExtension();
            entry.value = value;
            Asn1Object obj = entry;

            // GeneralName choice numbers
            int tag = 0;
            if (type.startsWith("email")) {
                tag = 1;
            } else if (type.startsWith("uri")) {
                tag = 6;
            } else if (type.startsWith("dns")) {
                tag = 2;
            } else if (type.startsWith("rid")) {
                tag = 8;
            } else if (type.startsWith("ip")) {
                tag = 7;
            } else if (type.startsWith("dirname")) {
                tag = 4;
                throw new ProtocolException(type + " not supported.");
            } else if (type.startsWith("othername")) {
                throw new ProtocolException(type + " not supported.");
            } else {
                throw new ProtocolException(type + " not supported.");
            }
            // Context-specific implicit tag
            obj.setExpectedTag(0x80 | tag);
            // Entries are added in input order, so the extension keeps the order in which the
            // names were given.
            ext.add(obj);
        }
        return ext;
    }
}
