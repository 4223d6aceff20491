/*
 * Builds the header of a JSON Web Signature. An integer algorithm code gives the "alg" entry,
 * option bits choose certificate headers, and text added through appendKeyId is split into
 * certificates when addHeaders builds the chain. reset returns the algorithm, the options and the
 * appended text to zero and empty.
 */
package SelveVik;

import java.util.Vector;

class JwsHeader extends JoseHeaderBase {
    /**
     * RSA codes are 3 to 5 and 9 to 11, ECDSA codes 6 to 8 and 12; algorithmName lists the names.
     */
    private int algorithm;
    /**
     * Bit 0x01 asks for x5c, 0x02 for x5t, 0x04 for x5t#S256 and 0x08 for a JWK, so options 0x05
     * gives x5c and x5t#S256.
     */
    private int options;
    private PacketBuffer keyIdBuilder = new PacketBuffer();

    public JwsHeader() {
        reset();
    }

    public void setAlgorithm(int alg) {
        algorithm = alg;
    }

    /**
     * Returns the "alg" text for the current code, for example "ES384" for 7, and changes nothing.
     */
    public String clearAll() {
        return algorithmName(algorithm);
    }

    @Override
    public void reset() {
        super.reset();
        algorithm = 0;
        options = 0;
        keyIdBuilder.clear();
    }

    public boolean isRsa() {
        return algorithm == 3 || algorithm == 4 || algorithm == 5   //RS256 - RS384 - RS512
                || algorithm == 9 || algorithm == 10 || algorithm == 11; //PS256  - PS384  - PS512
    }

    public boolean isEcdsa() {
        return algorithm == 6 || algorithm == 7 || algorithm == 8   //ES256 - ES384 - ES512
                || algorithm == 12;   //ES256K
    }

    public void appendKeyId(String v) {
        keyIdBuilder.append(v);
    }

    public String getKeyId() {
        return keyIdBuilder.getText();
    }

    public void setOptions(int v) {
        options = v;
    }

    public int getOptions() {
        return options;
    }

    public boolean includesCertificate() {
        return (options & 0x01) != 0;
    }

    public boolean includesX5tThumbprint() {
        return (options & 0x02) != 0;
    }

    public boolean includesX5tS256() {
        return (options & 0x04) != 0;
    }

    public boolean includesJwk() {
        return (options & 0x08) != 0;
    }

    @Override
    protected void addHeaders(Vector skip4caller) {
        addHeader(skip4caller, "alg", clearAll(), 2);
        // The chain is built only for RSA or ECDSA with some option set; a certificate option then
        // throws error 205 if the message's private key is accessible or its issuer name is empty.
        if (getOptions() != 0 && (isEcdsa() || isRsa())) {
            if ((includesCertificate() || includesX5tThumbprint() || includesX5tS256())
                    && (message.isPrivateKeyAccessible() || StringUtil.isEmpty(message.getIssuerName())))
                throw new ProviderException(205, "Certificate must be set to an X.509 certificate for the specified IncludeCertificateFormat.");

            // Earlier certificates are cleared first, so each call rebuilds the list from the
            // appended text, adding every chain entry as encoded bytes.
            clearCertificates();
            Vector<? extends CertificateEntry> chain = new Vector<CertificateEntry>();
            CertUtil.buildCertificatePath(message, CertUtil.splitCertificates(keyIdBuilder.getText()), chain);
            for (int i = 0; i < chain.size(); i++)
                addCertificate(StringUtil.encodeBytes(chain.get(i).getCertificateBytes()));
        }
        StringList certificates = getCertificates();
        // x5c writes the whole list, while x5t and x5t#S256 take hashes from the first
        // certificate, so those options need at least one in the list.
        if (includesCertificate() && (isRsa() || isEcdsa())) {
            PacketBuffer wr = new PacketBuffer();
            writeCertificates(certificates, wr);
            addX5c(wr.getText());
        }
        if (includesX5tThumbprint())
            setX5t(new CertificateEntry(7, certificates.get(0), "", "*").getIssuerHash());

        if (includesX5tS256())
            setX5tS256(new CertificateEntry(7, certificates.get(0), "", "*").getSubjectHash());

        // A JWK option fails with error 206, after the other headers are set.
        if (includesJwk())
            throw new ProviderException(206, "JWK is not yet implemented for IncludeCertificateFormat.");
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Codes outside the table give an empty name, and 99 gives "none".
     */
    private static String algorithmName(int alg) {
        switch (alg) {
            case 0:
                return "HS256";
            case 1:
                return "HS384";
            case 2:
                return "HS512";
            case 3:
                return "RS256";
            case 4:
                return "RS384";
            case 5:
                return "RS512";
            case 6:
                return "ES256";
            case 7:
                return "ES384";
            case 8:
                return "ES512";
            case 9:
                return "PS256";
            case 10:
                return "PS384";
            case 11:
                return "PS512";
            case 12:
                return "ES256K";
            case 99:
                return "none";
            default:
                return "";
        }
    }
}
