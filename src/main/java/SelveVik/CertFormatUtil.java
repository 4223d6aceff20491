package SelveVik;
import static SelveVik.CertUtil.*;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Helpers for keys, certificates and certificate stores: key-usage tables, conversions between
// key objects and their ASN.1 or XML forms, key store loading and PEM body decryption.
public class CertFormatUtil extends CertChainUtil {
    public static int counter = 0;
    private static Object lock = new Object();
    private static ParsedFileCache CACHE = new ParsedFileCache();

    /** Returns true if the numeric identifer corresponds to a recognized algorithm identifier. */
    public static boolean isKnownAlgorithmId(int id) {
        return (id == 99 ||
                id == 21 ||
                id == 4  ||
                id == 18 ||
                id == 11 ||
                id == 6  ||
                id == 2  ||
                id == 14 ||
                id == 8  ||
                id == 13 ||
                id == 16);
    }


    /** Parses an ASN.1 time value from a String.
     *  @param tag ASN.1 tag of the value; 23 marks UTCTime.
     * 	@param input String containing the time value. */
    public static DateUtil loadCertificateFromString(int tag, String input)  {
        // Only tag 23 is parsed as UTCTime; any other tag is passed with isUtc false.
        boolean isUtc = (tag == 23);
        return DateUtil.fromUtcTime(input, isUtc).toUtc();
    }

    /** Creates an NameBuilder from the given String Base64 input.
     *  @param input String containing base64 encoded DER data. */
    public static NameBuilder decodeFromBase64(String input) {
        NameBuilder nb = new NameBuilder();
        nb.decode(AttributeList.toBytes(input));
        return nb;
    }


    /** Creates a Base64 text line representation of the specified NameBuilder object's binary data.
     * @param nb An NameBuilder containing DER formatted binary data.
     * @return Base64 text representation of the NameBuilder's data. */
    public static String formatDerAsText(NameBuilder nb) {
        return formatDerAsTextOpt(nb, false);
    }


    /**
     * The line-break flag goes in the third argument of formatBytes here and in the second in
     * formatDerAsTextAlt; the other position is false in each.
     */
    public static String formatDerAsTextOpt(NameBuilder nb, boolean lineBreaks) {
        return AttributeList.formatBytes(nb.getEncoded(), false, lineBreaks);
    }


    public static String formatDerAsTextAlt(NameBuilder nb, boolean lineBreaks) {
        return AttributeList.formatBytes(nb.getEncoded(), lineBreaks, false);
    }


    /** Returns a decoded Java String from the ASN.1 tagged String value.
     *  @param dn Decoder instance with an ASN.1 tagged String value. */
    static String decodeAsn1String(AsnDecoder dn) {

        // The decoding depends on the ASN.1 tag: 30 and 12 each have their own decoder, and every
        // other tag goes through toText.
        if (dn.expectedTag == 30)
            return StringUtil.decodeString(dn.content, "UTF-16BE");

        if (dn.expectedTag == 12)
            return StringUtil.decodeUtf8(dn.content);

        return StringUtil.toText(dn.content);
    }


    /** Returns a formatted time value for the specified date.
     *  Returns either the UTCTime format ("yyMMddHHmmss", tag 23) for years before 2050 or
     *  the GeneralizedTime format ("yyyyMMddHHmmss", tag 24) otherwise.
     *  @param date Date value to format.
     *  @param tag Single element array that receives the ASN.1 tag of the format used. */
    public static String formatUtcTime(Date date, int[] tag) {
        // A new SimpleDateFormat is made on each call because instances hold mutable state and are
        // not shared between threads here.
        DateFormat dfUtcTime = new SimpleDateFormat("yyMMddHHmmss");
        dfUtcTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        String strUtcTime = dfUtcTime.format(date)+"Z";

        // The four-digit form is always built, even when the two-digit one is returned, because
        // its year prefix is what the cutoff compares.
        DateFormat dfGeneralizedTime = new SimpleDateFormat("yyyyMMddHHmmss");
        dfGeneralizedTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        String strGeneralizedTime = dfGeneralizedTime.format(date)+"Z";

        // Comparing the four-digit year as text picks the encoding: 2049-12-31 23:59:59 gives
        // "491231235959Z" with tag 23, while 2050-01-01 00:00:00 gives "20500101000000Z" with tag
        // 24. Both strings are built in GMT, so the cutoff applies to the GMT year, not the local
        // one.
        if (strGeneralizedTime.substring(0, 4).compareTo("2050") < 0) {
            tag[0] = 23;
            return strUtcTime;
        }
        else {
            tag[0] = 24;
            return strGeneralizedTime;
        }
    }


    /** Extracts an RSA private+public key pair from a CertificateEntry public or private key.
     *  Returns a RsaKeyData with any extracted private/public key components.
     *  Returns null if the public/private key does not exist for the certificate.
     *  @param ei CertificateEntry from which to extract the RSA key components. */
    public static Object extractRsaKey(CertificateEntry ei) {
        return extractRsaKeyOptional(ei, false);
    }

    public static Object extractRsaKeyOptional(CertificateEntry ei, boolean excludePrivate) {
        // With excludePrivate set, getPrivateKey is never called, so only the public components
        // are extracted.
        RSAPrivateKey prv = (!excludePrivate ? ((RSAPrivateKey)ei.getPrivateKey()) : null);
        RSAPublicKey pub = (RSAPublicKey)ei.getPublicKey();
        // An empty public key string means the entry has no public key, so any object from
        // getPublicKey is ignored. Likewise, the private key is dropped unless hasPrivateKey
        // reports one.
        if (ei.getPublicKeyString().length() <= 0)
            pub = null;
        if (!ei.hasPrivateKey())
            prv = null;
        return buildRsaKeyStructure(prv, pub);
    }


    /** Builds a RsaKeyData from the given RSA private and public keys.
     *  Returns null if both keys are null.
     *  @param prv RSA private key, or null.
     *  @param pub RSA public key, or null. */
    public static Object buildRsaKeyStructure(RSAPrivateKey prv, RSAPublicKey pub) {

        if (prv == null && pub == null)
            return null;

        RsaKeyData rkp = new RsaKeyData();

        if (pub != null) {
            rkp.modulus = bigIntegerToBytes(pub.getModulus());
            rkp.publicExponent = bigIntegerToBytes(pub.getPublicExponent());
        }

        // The private key is applied after the public one, so its modulus wins when both are
        // given. A CRT private key also supplies the public exponent, so the private side wins for
        // that field too.
        if (prv != null) {
            rkp.modulus = bigIntegerToBytes(prv.getModulus());
            rkp.privateExponent = bigIntegerToBytes(prv.getPrivateExponent());
            if (prv instanceof RSAPrivateCrtKey) {
                RSAPrivateCrtKey crt = (RSAPrivateCrtKey)prv;
                rkp.publicExponent = bigIntegerToBytes(crt.getPublicExponent());
                rkp.primeP = bigIntegerToBytes(crt.getPrimeP());
                rkp.primeQ = bigIntegerToBytes(crt.getPrimeQ());
                rkp.primeExponentP = bigIntegerToBytes(crt.getPrimeExponentP());
                rkp.primeExponentQ = bigIntegerToBytes(crt.getPrimeExponentQ());
                rkp.crtCoefficient = bigIntegerToBytes(crt.getCrtCoefficient());
            }
        }

        return rkp;
    }


    /** Extracts a DSA private+public key pair from a CertificateEntry public or private key.
     *  Returns a DsaKeyData with any extracted private/public key components.
     *  Returns null if the public/private key does not exist for the certificate.
     *  @param ei CertificateEntry from which to extract the DSA key components. */
    public static Object extractDsaKey(CertificateEntry ei) {

        DSAPrivateKey prv = (DSAPrivateKey)ei.getPrivateKey();
        DSAPublicKey pub = (DSAPublicKey)ei.getPublicKey();
        if (ei.getPublicKeyString().length() <= 0)
            pub = null;
        if (!ei.hasPrivateKey())
            prv = null;
        return buildDsaKeyStructure(prv, pub);
    }

    public static Object buildDsaKeyStructure(DSAPrivateKey prv, DSAPublicKey pub) {

        if (prv == null && pub == null)
            return null;

        DsaKeyData kp = new DsaKeyData();
        DSAParams kparms = null;

        if (pub != null) {
            kp.y = bigIntegerToBytes(pub.getY());
            kparms = pub.getParams();
        }

        if (prv != null) {
            kp.x = bigIntegerToBytes(prv.getX());
            kparms = prv.getParams();
        }

        // Domain parameters come from the private key when present, since it is read last;
        // otherwise they come from the public key. If neither key carries them, p, q and g stay
        // unset.
        if (kparms != null) {
            kp.p = bigIntegerToBytes(kparms.getP());
            kp.g = bigIntegerToBytes(kparms.getG());
            kp.q = bigIntegerToBytes(kparms.getQ());
        }

        return kp;
    }


    /** Extracts an EC private+public key pair from a CertificateEntry public or private key.
     *  Returns a EcKeyParams with any extracted private/public key components.
     *  Returns null if the public/private key does not exist for the certificate.
     *  @param ei CertificateEntry from which to extract the EC key components. */
    public static Object extractEcKey(CertificateEntry ei) {
        return extractEcKeyOptional(ei, false);
    }

    public static Object extractEcKeyOptional(CertificateEntry ei, boolean excludePrivate) {

        ECPrivateKey prv = (!excludePrivate ? ((ECPrivateKey)ei.getPrivateKey()) : null);
        ECPublicKey pub = (ECPublicKey)ei.getPublicKey();
        if (ei.getPublicKeyString().length() <= 0)
            pub = null;
        if (!ei.hasPrivateKey())
            prv = null;
        return buildEcKeyStructure(prv, pub);
    }

    public static Object buildEcKeyStructure(ECPrivateKey prv, ECPublicKey pub) {

        if (prv == null && pub == null)
            return null;

        EcKeyParams kp = new EcKeyParams();
        ECParameterSpec spec = null;
        int curveId = -1;

        // The curve is taken from the private key first. The public key's spec is consulted only
        // when no curve has been found yet.
        if (prv != null) {
            spec = prv.getParams();
            curveId = EcKeyData.getCurveIdFromSpec(spec);
            byte[] b = bigIntegerToBytes(prv.getS());
            kp.privateKey = EcKeyParams.encode(b, EcKeyParams.curveOid(curveId));
        }

        if (pub != null) {
            spec = pub.getParams();
            if (curveId == -1)
                curveId = EcKeyData.getCurveIdFromSpec(spec);
            byte[] bx = bigIntegerToBytes(pub.getW().getAffineX());
            kp.publicX = EcKeyParams.encode(bx, EcKeyParams.curveOid(curveId));
            byte[] by = bigIntegerToBytes(pub.getW().getAffineY());
            kp.publicY = EcKeyParams.encode(by, EcKeyParams.curveOid(curveId));
        }

        // An unrecognized curve is an error only when a spec was actually read. A caller never
        // sees a result whose curveId is -1 alongside a spec.
        if (spec != null) {
            if (curveId == -1)
                throw new ProviderException(280, "Error decoding key: Unsupported EC algorithm.");
            kp.curve = curveId;
        }

        return kp;
    }


    /** Extracts an EdDsa private+public key pair from a CertificateEntry public or private key.
     *  Returns a EcKeyParams with any extracted private/public key components.
     *  Returns null if the public/private key does not exist for the certificate.
     *  @param ei CertificateEntry from which to extract the EdDSA key components. */
    public static Object extractEdKey(CertificateEntry ei) {

        EdDsaPrivateKey eddsaPrv = (EdDsaPrivateKey)ei.getPrivateKey();
        EdDsaPublicKey eddsaPub = (EdDsaPublicKey)ei.getPublicKey();

        if (ei.getPublicKeyString().length() <= 0)
            eddsaPub = null;
        if (!ei.hasPrivateKey())
            eddsaPrv = null;
        return buildEdKeyStructure(eddsaPrv, eddsaPub);
    }

    public static Object buildEdKeyStructure(EdDsaPrivateKey eddsaPrv, EdDsaPublicKey eddsaPub) {

        if (eddsaPrv == null && eddsaPub == null)
            return null;

        EcKeyParams kp = new EcKeyParams();
        EdDsaParameterSpec spec = null;
        int curveId = -1;

        if (eddsaPrv != null) {
            curveId = eddsaPrv.getCurve().getAlgorithm();
            byte[] bx = eddsaPrv.getPrivateKeyBytes();
            kp.privateKey = bx;
        }

        if (eddsaPub != null) {
            spec = eddsaPub.getSpec();
            if (curveId == -1)
                curveId = spec.getAlgorithm();
            byte[] bx = eddsaPub.getKeyBytes();
            kp.publicKey = bx;
        }

        // Unlike the EC path, this one always requires a curve, so a key pair with no identifiable
        // algorithm throws instead of returning partial data.
        if (curveId == -1)
            throw new ProviderException(280, "Error decoding key: Unsupported EdDSA algorithm.");
        kp.curve = curveId;

        return kp;
    }


    /** Converts the key of a CertificateEntry to an XML formatted string.
     *  Handles RSA and DSA keys; returns "" for any other key or a missing key. */
    public static String keyToXml(CertificateEntry ei, boolean exportPrivateKey) {
        // Determine key type, get bytes
        if (ei == null)
            return "";
        // Key algorithm 1 is handled as RSA and 2 as DSA. Every other value yields "", as does an
        // entry with no extractable key.
        if (ei.getKeyAlgorithm() == 1) {
            Object rsakey = extractRsaKey(ei);
            if (rsakey == null)
                return "";
            else
                return rsaKeyToXml((RsaKeyData)rsakey, exportPrivateKey);
        }
        else if (ei.getKeyAlgorithm() == 2) {
            Object dsakey = extractDsaKey(ei);
            if (dsakey == null)
                return "";
            else
                return dsaKeyToXml((DsaKeyData)dsakey, exportPrivateKey);
        }
        else
            return "";
    }


    /** Convert an RsaKeyData key to an XML text string representing the key.
     *  @param key Key object (RsaKeyData containing key data).
     *  @param exportPrivateKey True to export private key information; false to export public key only. */
    public static String rsaKeyToXml(RsaKeyData key, boolean exportPrivateKey) {
        StringBuffer sb = new StringBuffer();
        KeyValidator.checkKey(key);
        sb.append("<RSAKeyValue>");
        appendXmlElement(sb, "Modulus", key.modulus);
        appendXmlElement(sb, "Exponent", key.publicExponent);
        if (exportPrivateKey) {
            appendXmlElement(sb, "P", key.primeP);
            appendXmlElement(sb, "Q", key.primeQ);
            appendXmlElement(sb, "DP", key.primeExponentP);
            appendXmlElement(sb, "DQ", key.primeExponentQ);
            appendXmlElement(sb, "InverseQ", key.crtCoefficient);
            appendXmlElement(sb, "D", key.privateExponent);
        }
        sb.append("</RSAKeyValue>");
        return sb.toString();
    }


    /** Convert a DsaKeyData key to an XML text string representing the key.
     *  @param key Key object (DsaKeyData containing key data).
     *  @param exportPrivateKey True to export private key information; false to export public key only. */
    public static String dsaKeyToXml(DsaKeyData key, boolean exportPrivateKey) {
        KeyValidator.checkKey(key);
        StringBuffer sb = new StringBuffer();
        sb.append("<DSAKeyValue>");
        appendXmlElement(sb, "P", key.p);
        appendXmlElement(sb, "Q", key.q);
        appendXmlElement(sb, "G", key.g);
        appendXmlElement(sb, "Y", key.y);
        appendXmlElement(sb, "J", key.j);
        if (exportPrivateKey)
            appendXmlElement(sb, "X", key.x);
        sb.append("</DSAKeyValue>");
        return sb.toString();
    }


    /** Appends a single XML encoded element to the specified StringBuffer. */
    private static void appendXmlElement(StringBuffer sb, String tag, byte[] data) {
        // Null or empty components are left out entirely rather than written as empty elements.
        // This is how a public-only key omits its private fields.
        if (data == null || data.length <= 0)
            return;
        sb.append("<"+tag+">");
        sb.append(StringUtil.trimLines(StringUtil.toBase64(data, false)));
        sb.append("</"+tag+">");
    }


    /** Converts the specified BigInteger value to a raw byte array (including any sign bit).
     * Returns null if the big integer is null.
     * @param number BigInteger value to convert to raw bytes. */
    private static byte[] bigIntegerToBytes(BigInteger number) {
        // toByteArray returns two's complement with a sign byte, for example 255 becomes {0x00,
        // 0xFF}. Leading zeros can therefore appear in the XML and DER output.
        if (number == null)
            return null;
        else
            return number.toByteArray();
    }


    /**
     * Entry i of this table is the bit mask, within the first key-usage byte, for the name at
     * index i of KEY_USAGE_NAMES.
     */
    public static final int[] KEY_USAGE_BITS = new int[] {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
    public static final String[] KEY_USAGE_NAMES = new String[] { "Digital Signature", "Non-Repudiation", "Key Encipherment", "Data Encipherment", "Key Agreement", "Certificate Signing", "CRL Signing", "Encipher Only", "Decipher Only" };


    public static KeyStore openKeyStore(int keyFormat, String provider) {

        // Default keystore type is 'jks'
        String type = "jks";

        // Formats 2 and 3 select PKCS#12, and every other format keeps the JKS default.
        switch(keyFormat) {

            // PKCS#12 (.p12/.pfx) keystore format
            case 2:
            case 3:
                type = "pkcs12";
                break;

            case 4:
            case 5:
                type = "jks";
                break;
        }

        // FIPS mode overrides both the requested type and the provider, whatever the caller
        // passed.
        if (CryptoConfigBase.fipsCompliantApi) {
            // Ensure it's a FIPS compliant type
            provider = "BCFIPS";
            type = "fips";
        }

        try {
            // A null or empty provider means the platform default provider is used.
            if (provider == null || provider.length() <= 0)
                return KeyStore.getInstance(type);
            else
                return KeyStore.getInstance(type, provider);
        }
        catch (Exception ex) {
            throw new ProviderException(271, "Cannot open certificate store: "+ProviderException.describe(ex));
        }
    }


    public static Vector<CertificateEntry> readCertificatesFromFile(String filePath, String storePassword, boolean tryPKCS12)  {
        Vector<CertificateEntry> certificates = new Vector<CertificateEntry>();
        InputStream fsIn = null;
        try {
            fsIn = new FileInputStream(filePath);
        }
        catch (Exception ex) {
            throw new ProviderException(ex);
        }

        try {
            // Passing "" as the provider makes openKeyStore fall back to the default provider,
            // unless FIPS mode overrides it.
            KeyStore ks = openKeyStore((tryPKCS12 ? 2 : 4), "");
            char[] password = null;
            // An empty password is passed as null, so the store is loaded without an integrity
            // check on the password.
            if (storePassword != null && storePassword.length() > 0)
                password = storePassword.toCharArray();
            ks.load(fsIn, password);

            Enumeration<String> aliases = ks.aliases();
            while(aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cert = ks.getCertificate(alias);
                // Keep only X.509 certificates
                if (cert instanceof X509Certificate) {
                    certificates.add(new CertificateEntry(cert.getEncoded()));
                }
            }
        }
        catch (Exception ex) {
            // When PKCS#12 was requested and the key store fails, the file is parsed again as text
            // by CertificateContainer. Without that request, the original error is rethrown.
            if (tryPKCS12) {
                // The key store could not read the PKCS#12 file:
                // try loading it as a CertificateContainer instance
                CertificateContainer cs2 = new CertificateContainer();
                try {
                    String text = StringUtil.readFileText(filePath);
                    cs2.loadBytes(StringUtil.stringToBytes(text), true, storePassword);
                }
                catch (CodedException2 fe) {
                    throw new ProviderException(fe);
                }

                Vector<EncodedKey> certs = cs2.getCertificates();
                for (int i=0; i < certs.size(); i++) {
                    CertificateHolder certHolder = certs.get(i).keyPacket;
                    certificates.add(new CertificateEntry(certHolder.getEncoded()));
                }
            }
            else
                throw new ProviderException(ex);
        }
        finally {
            // The stream is closed on every path. Errors on close are ignored so they cannot mask
            // the load result.
            try { fsIn.close(); } catch (Exception t) { }
        }

        return certificates;
    }


    /** Returns the system's trusted CA certificates; results are cached per store. */
    public static Vector<CertificateEntry> getSystemTrustedCertificates() {

        // Locking on CACHE makes concurrent callers wait while the first one reads the store, and
        // later callers get the cached vector.
        synchronized(CACHE) {

            Vector<CertificateEntry> certificates = null;

            // Loads certs from javax.net.ssl.trustStore or "java.home"\lib\security\cacerts
            if (!CryptoConfigBase.isDalvik()) {

                // Try to get TrustStore info from java properties
                try {
                    String trustStoreFile = System.getProperty("javax.net.ssl.trustStore");
                    String trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword");

                    // Without the javax.net.ssl.trustStore property, the store under java.home is
                    // used, and its path doubles as the cache key.
                    if (StringUtil.isNullOrEmpty(trustStoreFile)) {
                        String location = System.getProperty("java.home");
                        trustStoreFile = PathJoiner.join(location, "lib\\security\\cacerts");
                    }

                    // Reuse certificates already read from this store
                    certificates = CACHE.lookup(trustStoreFile);

                    if (certificates == null) {
                        // If the store cannot be read as JKS, try PKCS#12
                        try {
                            // The store is read as JKS first; if that throws, it is read again
                            // with the PKCS#12 and text fallback.
                            certificates = readCertificatesFromFile(trustStoreFile, trustStorePassword, false);
                        }
                        catch (Exception ex) {
                            certificates = readCertificatesFromFile(trustStoreFile, trustStorePassword, true);
                        }
                        CACHE.store(trustStoreFile, certificates);
                        return certificates;
                    }

                    return certificates;
                }
                catch (Exception ex) {
                    // The trust store could not be read
                }
            }

            // On Android use the issuers accepted by the default trust manager
            else
            {
                // Reuse certificates already read
                certificates = CACHE.lookup("ANDROID_CAS");
                if (certificates != null)
                    return certificates;

                certificates = new Vector<CertificateEntry>();

                try {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init((KeyStore) null);

                    TrustManager[] trustManagers = tmf.getTrustManagers();
                    // Only the first trust manager's issuers are collected. If none exist, the
                    // empty vector is returned but not cached, so the next call tries again.
                    if (trustManagers.length > 0) {
                        X509Certificate[] certs = ((X509TrustManager) trustManagers[0]).getAcceptedIssuers();
                        for (int i=0; i < certs.length; i++) {
                            certificates.add(new CertificateEntry(certs[i].getEncoded()));
                        }

                        CACHE.store("ANDROID_CAS", certificates);
                    }
                }
                catch (Exception e) {
                    // Could not find certificate store for system certs
                }
            }

            // On the non-Android path, a store that cannot be read leaves certificates null, so
            // callers must handle a null result as well as an empty one.
            return certificates;
        }
    }


    /** Reads a file where the specified path contents is returned as a byte array.
     * @param filename Path to the file.
     * @return byte[] Returns the contents from the file
     * as a byte array or throws and exception upon error. */
    public static byte[] readFileBytes(String filename) {
        byte[] data = null;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(filename);
        }
        catch (IOException ex) {
            throw new ProviderException(303, "Could not open file ("+filename+").");
        }

        // Read file data
        File f = new File(filename);
        // The buffer is sized from the file length at the time of the call. The cast to int limits
        // this method to files under 2 GB.
        data = new byte[(int)f.length()];
        int bytesRead = 0;
        int pos = 0;
        try {
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full or the stream ends.
            while((bytesRead = fin.read(data, pos, data.length - pos)) > 0 && pos < data.length)
                pos += bytesRead;
        }
        catch (IOException ex) {
            throw new ProviderException(305, "Could not read file contents ("+filename+").");
        }
        finally {
            try { fin.close(); } catch (IOException ex) { }
        }

        // A file that shrank after its length was taken leaves the buffer short, which is reported
        // as an unexpected end of file.
        if (pos < data.length)
            throw new ProviderException(305, "Could not read file contents: Reached unexpected EOF ("+filename+").");

        return data;
    }


    /** Hashes the data with the named algorithm and returns the digest as text.
     * @param algorithm Name of the hash algorithm.
     * @param data byte[] to hash.
     * @returns Text form of the digest, or "" if data is null or empty or the digest is null. */
    public static String computeDigestString(String algorithm, byte[] data) {

        if (data == null || data.length == 0)
            return "";

        // If the digest throws, the pre-set empty buffer is encoded instead. Only a null digest
        // returns "" directly.
        byte[] digest = CryptoConfigBase.EMPTY_BYTES;
        try {
            digest = CryptoFacade.digest(algorithm, data);
            if (digest == null) {
                return "";
            }
        }
        catch (Exception ex) {
            // fall back to the empty digest
        }
        return StringUtil.toText(StringUtil.encodeRange(8, digest, 0, digest.length));
    }



    /** Decodes the rawData buffer assuming it is a PEM encoded data and
     *  returns an new buffer with any "PEM" encoded binary data stripped off.
     *  If the rawData is not encoded and does not contain "PEM" type data,
     *  simply returns rawData.
     *  @param rawData byte[] buffer of binary or possibly encoded "PEM" data. */
    protected static byte[] decodePemPayload(byte[] rawData) {
        Vector restrictions = new Vector();
        Vector cipherArgs = new Vector();
        Vector blocks = new Vector();

        // PEM data: return the first decoded block
        if (parsePemBlocks(StringUtil.trimLines(StringUtil.toText(rawData)), restrictions, cipherArgs, blocks))
            return (byte[]) blocks.get(0);
        // Not PEM data: return it as is
        else
            return rawData;
    }


    /** Ensures the certData is properly encoded from a binary format.
     *  Any binary data passed in is converted to a base64 encoded form.
     *  Previously base64 encoded data is unaltered and left alone.
     *  @param certData Byte[] data to ensure is encoded.
     *  @return Encoded certificate data. */
    public static byte[] ensureEncoded(byte[] certData) {
        // Data already detected as encoded is returned unchanged, so calling this twice does not
        // encode the data twice.
        if (StringUtil.isBinary(certData))
            certData = StringUtil.encode(1, certData);
        return certData;
    }


    /** Decrypts an encrypted PEM body with the named cipher. */
    public static byte[] decryptPemBody(final byte[] body, final String password, final String cipher, final byte[] iv, final boolean deriveIv) {
        return decryptPemBodyWithKdf(body, password, cipher, iv, deriveIv, null, 0, null);
    }


    public static byte[] decryptPemBodyWithKdf(final byte[] body, final String password, final String cipher, final byte[] iv, final boolean deriveIv, final String kdf, final int iterations, final byte[] keyDataIV) {
        // check if the body is encrypted
        if (cipher == null || cipher.equalsIgnoreCase("none"))
            return body;

        byte[] finalBody = body;

        // Use crypto symmetric algorithms to decrypt body
        CryptoFacade crypto = new CryptoFacade();
        byte[] decipherResult = null, key = null, keyData = null;

        // initiate pbkdf1 parameters
        String algorithmId;
        String IVString = "";
        int keyLen, IDate = 1;
        boolean splitKey = false;

        // decipher pbkdf1 parameters
        if (cipher.equals("DES-EDE3-CBC") ||
                cipher.equals("3des-cbc") ||
                cipher.equals("DES-EDE3-CFB")) {
            algorithmId = "3des";
            keyLen = 24;
            if (cipher.equals("DES-EDE3-CBC"))
                IDate = 2;
        }
        else if (cipher.equalsIgnoreCase("AES-128-CBC")) {
            algorithmId = "aes";
            keyLen = 16;
            IDate = 2;
        }
        else if (cipher.equalsIgnoreCase("AES-256-CBC")) {
            algorithmId = "aes";
            keyLen = 32;
            IDate = 2;
        }
        else if (cipher.equalsIgnoreCase("DES-CBC") || cipher.equalsIgnoreCase("RC2-CBC")) {
            algorithmId = (cipher.equalsIgnoreCase("DES-CBC") ? "des" : "rc2");
            keyLen = 16;
            IDate = 2;
            splitKey = true; // the derived buffer holds the key followed by the IV
        }
        else
            throw new ProviderException(271, "Cannot open certificate store: Unknown algorithm identifer \""+cipher+"\".");

        // Key buffer to obtain from pbkdf1
        key = new byte[keyLen];

        // Iv buffer
        if (deriveIv)
            keyData = new byte[8];
        else
            keyData = null;

        try {
            // initiate parameters
            byte[] salt2 = iv;

            // Only kdf names containing "hmac" select PBKDF2. Any other value, including null,
            // falls through to PBKDF1, which is refused in FIPS mode.
            if (!StringUtil.isNullOrEmpty(kdf) && kdf.contains("hmac"))
                key = CryptoFacade.pbkdf2(kdf, StringUtil.encodeString(password), salt2, iterations, key.length);
            else {

                if (CryptoConfigBase.fipsCompliantApi)
                    throw new ProviderException(9999, "PBKDF1 is not supported in FIPS mode");

                if (iv != null && iv.length > 8)
                    salt2 = StringUtil.copyRange(iv, 0, 8);
                // call pbkdf1
                Pbkdf1Deriver pbkdf1 = new Pbkdf1Deriver();
                if (kdf != null)
                    pbkdf1.setAlgorithm(kdf);
                pbkdf1.setPassword(password);
                pbkdf1.setSalt(salt2);
                pbkdf1.deriveIntoWithOrder(iterations, key, null, deriveIv);
            }
            // The IV is chosen in this order: the derived buffer when deriveIv is set, otherwise
            // the header IV. A non-empty keyDataIV overrides both.
            byte[] keyDataIV2 = deriveIv ? keyData : iv;
            if (keyDataIV != null && keyDataIV.length > 0)
                keyDataIV2 = keyDataIV;

            // For DES and RC2 the 16 derived bytes are split. Bytes 0..7 become the key and bytes
            // 8..15 the IV, which replaces any IV chosen above.
            if (splitKey) {
                keyDataIV2 = StringUtil.copyRange(key, 8, 8);
                key = StringUtil.copyRange(key, 0, 8);
            }

            // get the decrypted data
            synchronized(lock) {
                // Cipher names ending in "CFB" select mode 4 and all others mode 1. IDate is 2 for
                // every cipher except "3des-cbc" and "DES-EDE3-CFB", which keep 1.
                crypto.initSymmetric(algorithmId, key, keyDataIV2, true, (cipher.endsWith("CFB") ? 4 : 1), IDate);
                finalBody = crypto.symDecrypt(body, 0, body.length, true);
            }
        }
        catch(Exception ex) {
            // Error 9999 (PBKDF1 refused in FIPS mode) is rethrown unchanged so callers can tell
            // it apart. Every other failure is wrapped as error 271.
            if (ex instanceof ProviderException && ((ProviderException)ex).getErrorCode() == 9999)
                throw (ProviderException)ex;
            throw new ProviderException(ex, 271, "Cannot open certificate store: Could not decrypt data ("+ProviderException.describe(ex)+").");
        }

        return finalBody;
    }


    // 1.2.840.113549.1.1.1, RSA encryption
    // 1.2.840.10040.4.1,    DSA


    /** Builds RSA public/private key ASN.1 encoded information.
     *  @param rsakey RsaKeyData object to encode. */
    static ExtendedCodec buildRsaKeyInfo(RsaKeyData rsakey) {

        RsaKeySequence keyData = new RsaKeySequence();
        keyData.tagField.decodedValue = 0;
        keyData.flagsField.content = withLeadingZero(rsakey.modulus);
        keyData.sizeField.content  = withLeadingZero(rsakey.publicExponent);
        keyData.typeField.content  = withLeadingZero(rsakey.privateExponent);
        keyData.nameField.content  = withLeadingZero(rsakey.primeP);
        keyData.valueField.content  = withLeadingZero(rsakey.primeQ);
        keyData.extraField.content  = withLeadingZero(rsakey.primeExponentP);
        keyData.checksumField.content  = withLeadingZero(rsakey.primeExponentQ);
        keyData.trailerField.content  = withLeadingZero(rsakey.crtCoefficient);
        keyData.paddingField.primitive = false;

        ExtendedCodec params = new ExtendedCodec();
        params.header.start = 0;
        // The OID marks the structure as RSA encryption, and it wraps the encoded sequence of key
        // components.
        params.body.algorithm.oid = "1.2.840.113549.1.1.1";
        params.check.content = keyData.encode();
        params.extra.primitive = true;

        return params;
    }

    /** Builds DSA public/private key ASN.1 encoded information.
     *  @param dsakey DsaKeyData object to encode. */
    static ExtendedCodec buildDsaKeyInfo(DsaKeyData dsakey) {

        // Key parameters
        ChainedCodec keyParams = new ChainedCodec();
        keyParams.trailerCodec.content = withLeadingZero(dsakey.g);
        keyParams.headerCodec.content = withLeadingZero(dsakey.p);
        keyParams.bodyCodec.content = withLeadingZero(dsakey.q);

        // Private key value
        ParamIntItem keyData = new ParamIntItem();
        keyData.content = withLeadingZero(dsakey.x);

        ExtendedCodec params = new ExtendedCodec();
        params.header.decodedValue = 0;
        // The OID marks the structure as DSA. The parameters p, q and g travel alongside the
        // algorithm, and only x is placed in the key body.
        params.body.algorithm.oid = "1.2.840.10040.4.1";
        params.body.paramsDecoder = keyParams;
        params.check.content = keyData.encode();
        params.extra.primitive = true;

        return params;
    }


}
