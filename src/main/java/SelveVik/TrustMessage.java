package SelveVik;

import java.math.BigInteger;

/**
 * Builds TrustRequest and TrustResponse XML fragments for the certificate read from the configured
 * store.
 */
public class TrustMessage implements Cloneable {

    /**
     * The <i>X509IssuerName</i> element.
     */
    private PacketBuffer issuerName = new PacketBuffer();

    /**
     * The <i>X509SerialNumber</i> element.
     */
    private PacketBuffer serialNumber = new PacketBuffer();

    /**
     * The bytes of the local certificate.
     */
    private byte[] certificateBytes = new byte[0];

    /**
     * The content identifier for the certificate being exchanged (<i>CertificateContentID</i>).
     */
    private PacketBuffer contentId = new PacketBuffer();

    /**
     * The <i>RespondByDate</i> element.
     */
    private PacketBuffer respondByDate = new PacketBuffer();

    /**
     * The <i>ResponseURL</i> element.
     */
    private PacketBuffer responseUrl = new PacketBuffer();

    /**
     * The <i>CertUsage</i> flags of a <i>TrustRequest</i> message.
     */
    private int certUsage = 15;

    /**
     * The status of the certificate as given in a <i>TrustResponse</i> message.
     */
    private int certStatus = 0;

    /**
     * The <i>ReasonForRejection</i> element.
     */
    private PacketBuffer rejectionReason = new PacketBuffer();

    /**
     * The store type (for retrieving the local certificate).
     */
    private int storeType = 0;

    /**
     * The store name (for retrieving the local certificate).
     */
    private byte[] storeName = StringUtil.encodeString("MY");

    /**
     * The certificate alias (for retrieving the local certificate).
     */
    private String alias = "";

    /**
     * The certificate password (for retrieving the local certificate).
     */
    private String password = "";

    // Constructors /////////////////////////////////////////////////////////////////////////////////

    public TrustMessage() {
        this(true);
    }

    public TrustMessage(boolean initialize) {
        super();
        // Passing false leaves the content ID empty; it is then filled with a generated ID lacking
        // the ".p7b" suffix on first use.
        if (initialize) {
            contentId.setText(CertificateExchangeXml.generateRequestId() + ".p7b");
        }
    }

    // Properties ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the local (subject) certificate.
     *
     * @return the certificate as a byte array.
     */
    public byte[] getCertificate() {
        return (certificateBytes);
    }

    /**
     * Returns the content ID of the certificate.
     *
     * @return the ID of the certificate.
     */
    public String getContentId() {
        return (contentId.getText());
    }

    // Public methods //////////////////////////////////////////////////////////////////////////

    /**
     * Returns the trust request as a block of XML.
     *
     * @param mapDnNames <code>true</code> if distinguished names should be mapped.
     * @return the XML string.
     */
    public String getTrustRequest(boolean mapDnNames) throws ProviderException {
        // The request always reloads the certificate, overwriting issuer and serial number, while
        // the response only fills empty fields.
        initCertificate(mapDnNames);
        StringBuffer xml = new StringBuffer();
        xml.append("  <TrustRequest>\r\n");
        xml.append(buildCertUsage());
        // Element text is inserted unescaped, so values must already be valid XML content.
        xml.append("    <RespondByDate>" + respondByDate.getText() + "</RespondByDate>\r\n");
        xml.append("    <ResponseURL>" + responseUrl.getText() + "</ResponseURL>\r\n");
        xml.append("    <EndEntity>\r\n");
        xml.append("      <CertificateIdentifier>\r\n");
        xml.append("        <ds:X509IssuerName>" + issuerName.getText() + "</ds:X509IssuerName>\r\n");
        xml.append("        <ds:X509SerialNumber>" + serialNumber.getText() + "</ds:X509SerialNumber>\r\n");
        xml.append("      </CertificateIdentifier>\r\n");
        xml.append("      <CertificateContentID>\r\n");
        xml.append("        " + contentId.getText() + "\r\n");
        xml.append("      </CertificateContentID>\r\n");
        xml.append("    </EndEntity>\r\n");
        xml.append("  </TrustRequest>\r\n");

        return (xml.toString());
    }

    /**
     * Returns the trust response as a block of XML.
     *
     * @param mapDnNames <code>true</code> if distinguished names should be mapped.
     * @return the XML string.
     */
    public String getTrustResponse(boolean mapDnNames) throws ProviderException {
        StringBuffer xml = new StringBuffer();
        initCertificateIfMissing(mapDnNames);

        xml.append("  <TrustResponse>\r\n");
        xml.append(buildCertStatus());

        xml.append("    <CertificateReference>\r\n");
        xml.append("      <ds:X509IssuerName>" + issuerName.getText() + "</ds:X509IssuerName>\r\n");
        xml.append("      <ds:X509SerialNumber>" + serialNumber.getText() + "</ds:X509SerialNumber>\r\n");
        xml.append("    </CertificateReference>\r\n");
        xml.append("  </TrustResponse>\r\n");

        return (xml.toString());
    }

    // Private methods /////////////////////////////////////////////////////////////////////////

    private String buildCertUsage() {
        StringBuffer xml = new StringBuffer();
        if ((certUsage & 1) == 1) {
            xml.append("    <CertUsage>tlsClient</CertUsage>\r\n");
        }

        if ((certUsage & 2) == 2) {
            xml.append("    <CertUsage>tlsServer</CertUsage>\r\n");
        }

        if ((certUsage & 4) == 4) {
            xml.append("    <CertUsage>keyEncipherment</CertUsage>\r\n");
        }

        if ((certUsage & 8) == 8) {
            xml.append("    <CertUsage>digitalSignature</CertUsage>\r\n");
        }

        return (xml.toString());
    }

    private String buildCertStatus() {
        StringBuffer xml = new StringBuffer();
        // Only statuses 0, 1 and 2 produce output; any other value emits no CertStatus element.
        if (certStatus == 0) {
            xml.append("    <CertStatus></CertStatus>\r\n");
        }
        if (certStatus == 1) {
            xml.append("    <CertStatus>Accepted</CertStatus>\r\n");
        }
        if (certStatus == 2) {
            xml.append("    <CertStatus>Rejected</CertStatus>\r\n");
            // ReasonForRejection is written only for a rejected status with a non-empty reason.
            if (rejectionReason.length() > 0) {
                xml.append("    <ReasonForRejection>" + rejectionReason.getText() + "</ReasonForRejection>\r\n");
            }
        }

        return (xml.toString());
    }

    private void initCertificate(boolean mapDnNames) throws ProviderException {
        try {
            CertificateEntry cert = new CertificateEntry(storeType, storeName, alias, password);
            certificateBytes = cert.getPkcs7Bytes();
            issuerName.setText(mapDnNames ? mapDistinguishedName(cert.getIssuerName()) : cert.getIssuerName());
            // The serial number text is the decimal form of whatever hex string
            // getSignatureAlgorithm returns.
            serialNumber.setText(hexToDecimal(cert.getSignatureAlgorithm()));
        } catch (Exception ex) {
            // Any failure while reading the store is reported as error 508 with the cause
            // described.
            throw (new ProviderException(
                    508,
                    "Failed to initialize certificate information: " + ProviderException.describe(ex)));
        }

        // Init the cert ID if it wasn't specified
        if (contentId.length() == 0) {
            contentId.setText(CertificateExchangeXml.generateRequestId());
        }
    }

    private void initCertificateIfMissing(boolean mapDnNames) throws ProviderException {
        try {
            CertificateEntry cert = null;
            if (issuerName.length() == 0) {
                cert = new CertificateEntry(storeType, storeName, alias, password);
                issuerName.setText(mapDnNames ? mapDistinguishedName(cert.getIssuerName()) : cert.getIssuerName());
            }
            if (serialNumber.length() == 0) {
                // The store is opened at most once even when both fields are missing.
                cert = (cert == null) ? new CertificateEntry(storeType, storeName, alias, password) : cert;
                serialNumber.setText(hexToDecimal(cert.getSignatureAlgorithm()));
            }
        } catch (Exception ex) {
            throw (new ProviderException(
                    508,
                    "Failed to initialize certificate information: " + ProviderException.describe(ex)));
        }

        // Init the cert ID if it wasn't specified
        if (contentId.length() == 0) {
            contentId.setText(CertificateExchangeXml.generateRequestId());
        }
    }

    private String mapDistinguishedName(String dn) {
        // Tokens without exactly one "=" are dropped, but the comma for them is still appended.
        String[] tokens = StringUtil.split(dn, ",", true, false);
        StringBuffer mappedDn = new StringBuffer();
        String[] parts;
        String field;

        for (int i = 0; i < tokens.length; i++) {
            if (i > 0) {
                mappedDn.append(",");
            }
            parts = StringUtil.split(tokens[i], "=", true, false);

            if (parts.length == 2) {
                field = parts[0].trim().toUpperCase();
                // Short attribute keys E, S and T become EMAIL, ST and TITLE; e.g. "E=a@b, CN=x"
                // becomes "EMAIL=a@b,CN=x" with other keys kept as written.
                if (field.equals("E")) {
                    mappedDn.append("EMAIL");
                } else if (field.equals("S")) {
                    mappedDn.append("ST");
                } else if (field.equals("T")) {
                    mappedDn.append("TITLE");
                }
                // Copy any fields we don't map
                else {
                    mappedDn.append(parts[0]);
                }
                mappedDn.append("=");
                mappedDn.append(parts[1]);
            }
        }

        return (mappedDn.toString());
    }

    /**
     * Converts a hex string to a decimal string.
     *
     * @param hex the hex string.
     * @return the decimal string.
     */
    public static String hexToDecimal(String hex) throws ProviderException {
        try {
            // Short strings (up to 8 bytes) are converted directly
            if (hex.length() < 16) {
                return (StringUtil.toDecimalString(hex) + "");
            } else {
                if ((hex.length() % 2) != 0) {
                    // An odd length is padded with a leading zero so the string splits into whole
                    // bytes, e.g. "abc" becomes "0abc".
                    hex = "0" + hex;
                }
                ByteBuilder bytes = new ByteBuilder();
                String temp;
                byte[] b = new byte[1];

                // Collect the bytes starting with the lowest one
                while (hex.length() > 0) {
                    temp = hex.substring(hex.length() - 2);
                    hex = hex.substring(0, hex.length() - 2);
                    b[0] = (byte) StringUtil.parseHexValue(temp);
                    bytes.append(b);
                }

                // BigInteger is two's complement. The length of the array is important if the high order bit of the
                // most significant byte is set. All data is unsigned.
                byte[] temp2 = new byte[bytes.length() + 1];
                // The extra leading zero byte keeps BigInteger from reading a high first bit as
                // negative; e.g. bytes ff..ff stay positive.
                temp2[0] = 0x00;
                for (int i = 1; i < temp2.length; i++) {
                    // Bytes were collected lowest first, so they are copied back in reverse to
                    // restore big-endian order.
                    temp2[i] = bytes.byteAt(bytes.length() - i);
                }
                BigInteger big = new BigInteger(temp2);
                return (big.toString());
            }
        } catch (Exception ex) {
            throw (new ProviderException(
                    508,
                    "Failed to convert hex string to decimal string (hex=" + hex + ")."));
        }
    }

    public Object clone() throws CloneNotSupportedException {
        try {
            // The copy is built with a fresh content ID, then overwritten with this message's ID;
            // the certificate bytes are not copied.
            TrustMessage message = new TrustMessage();
            message.issuerName.setText(this.issuerName.getText());
            message.serialNumber.setText(this.serialNumber.getText());
            message.contentId.setText(this.contentId.getText());
            message.respondByDate.setText(this.respondByDate.getText());
            message.responseUrl.setText(this.responseUrl.getText());
            message.rejectionReason.setText(this.rejectionReason.getText());
            message.certUsage = this.certUsage;
            message.certStatus = this.certStatus;
            message.storeType = this.storeType;
            message.storeName = StringUtil.copyBytes(this.storeName);
            message.alias = this.alias;
            message.password = this.password;
            return (message);
        } catch (Exception ex) {
        }
        // Reached only if building the copy throws, falling back to the superclass clone.
        return (super.clone());
    }
}
