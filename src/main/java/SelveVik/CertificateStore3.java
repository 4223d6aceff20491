package SelveVik;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

/**
 * A loaded certificate store as a CertificateEntry uses it: entries are found by thumbprint,
 * issuer and serial number, or subject and encoded bytes, and described as CertificateDetails.
 */
interface CertificateStore3
{
    /** Loads the store of the given store type from its bytes (or file name) and password. */
    void load(int storeType, byte[] data, String password);

    Hashtable getAliases();

    /** The entry whose thumbprint (MD5, SHA-1 or SHA-256, in hex) is given. */
    CertificateDetails findByThumbprint(String alias);

    CertificateDetails findByIssuerSerial(String issuer, String serial);

    /** The entry with the given subject, or whose encoding is data when data is given. */
    CertificateDetails findBySubject(String alias, byte[] data);

    PrivateKey getPrivateKey(String alias);

    PublicKey getPublicKey(String alias, byte[] data);

    String getPublicKeyPem(String alias, byte[] data);

    boolean hasPrivateKey(String alias);

    String getKeyAlias(String alias);

    int size();

    CertificateEntry[] getCertificateEntryChain(String alias);

    void enumerate(CertificateProvider provider) throws Exception;

    Certificate[] getCertificateChain(String alias);

    X509Certificate getCertificate();

    void setCertificate(X509Certificate cert);
}
