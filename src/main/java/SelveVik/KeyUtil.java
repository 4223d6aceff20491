package SelveVik;

/**
 * Key lookups on a server credential.
 */
class KeyUtil {

    /** The ECDSA key of a credential of key type 3, else null. */
    public static Object ecSigningKey(ServerCredential credential) {
        return credential.keyType() == 3 ? credential.getKey() : null;
    }

    /** The static ECDH key of a credential of key type 4, else null. */
    public static Object ecAgreementKey(ServerCredential credential) {
        return credential.keyType() == 4 ? credential.getKey() : null;
    }

    /**
     * The certificates of a WS-Security X509PKIPathv1 token (a DER SEQUENCE OF Certificate, the
     * target last) as PEM text, the target first.
     */
    public static byte[] fromPkiPath(byte[] pkiPath) {
        try {
            java.security.cert.CertPath path = java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertPath(new java.io.ByteArrayInputStream(pkiPath), "PkiPath");
            ByteBuilder pem = new ByteBuilder();
            for (java.security.cert.Certificate cert : path.getCertificates())
                pem.append(StringUtil.encodePem(cert.getEncoded(), "CERTIFICATE"));
            return pem.toBytes();
        } catch (java.security.cert.CertificateException ex) {
            throw new ProviderException(ex);
        }
    }
}
