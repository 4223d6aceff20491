package SelveVik;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The XML part of an EDIINT Certificate Exchange Message (CEM, draft-meadors-certificate-exchange):
 * an EDIINTCertificateExchangeRequest with one TrustRequest per certificate, or an
 * EDIINTCertificateExchangeResponse with one TrustResponse per certificate. The certificates are
 * TrustMessage objects, which write their own TrustRequest/TrustResponse elements; this class adds
 * the root element, TradingPartnerInfo and RequestID.
 */
public class CertificateExchangeXml {

    /** The CEM XML namespace. */
    public static final String NAMESPACE = "http://www.ietf.org/ns/ediintcertificateexchange";

    /** The XML Signature namespace of the ds:X509IssuerName / ds:X509SerialNumber elements. */
    public static final String DS_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

    /** TrustMessage objects, one per certificate exchanged. */
    private Vector certificates = new Vector();

    /** The trading partner name (Name element of TradingPartnerInfo). */
    private String partnerName = "";

    /** The Name qualifier: the EDIINT transport the name is used with. */
    private String partnerQualifier = "AS2";

    /** The RequestID; a response echoes the ID of the request it answers. */
    private String requestId = generateRequestId();

    /** Whether issuer DNs are mapped (E/S/T to EMAIL/ST/TITLE) in the TrustMessage elements. */
    private boolean includeDetails = false;

    public CertificateExchangeXml() {
    }

    /** A new unique identifier (32 hex digits), used for the Content-ID of the XML part. */
    public static String generateId() {
        return StringUtil.newId();
    }

    /** A new unique RequestID / certificate content ID (32 hex digits). */
    public static String generateRequestId() {
        return StringUtil.newId();
    }

    public Vector getCertificates() {
        return certificates;
    }

    public void addCertificate(TrustMessage certificate) {
        certificates.addElement(certificate);
    }

    public String getPartnerName() {
        return partnerName;
    }

    public void setPartnerName(String name) {
        partnerName = name == null ? "" : name;
    }

    public String getPartnerQualifier() {
        return partnerQualifier;
    }

    public void setPartnerQualifier(String qualifier) {
        partnerQualifier = qualifier == null ? "" : qualifier;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String id) {
        requestId = id == null ? "" : id;
    }

    public boolean isIncludeDetails() {
        return includeDetails;
    }

    public void setIncludeDetails(boolean value) {
        includeDetails = value;
    }

    /** The EDIINTCertificateExchangeRequest document with a TrustRequest per certificate. */
    public String toRequestXml() throws ProviderException {
        StringBuffer xml = new StringBuffer();
        xml.append(header("EDIINTCertificateExchangeRequest"));
        for (int i = 0; i < certificates.size(); i++) {
            xml.append(((TrustMessage) certificates.elementAt(i)).getTrustRequest(includeDetails));
        }
        xml.append("</ediint:EDIINTCertificateExchangeRequest>\r\n");
        return xml.toString();
    }

    /** The EDIINTCertificateExchangeResponse document with a TrustResponse per certificate. */
    public String toResponseXml() throws ProviderException {
        StringBuffer xml = new StringBuffer();
        xml.append(header("EDIINTCertificateExchangeResponse"));
        for (int i = 0; i < certificates.size(); i++) {
            xml.append(((TrustMessage) certificates.elementAt(i)).getTrustResponse(includeDetails));
        }
        xml.append("</ediint:EDIINTCertificateExchangeResponse>\r\n");
        return xml.toString();
    }

    private String header(String root) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        xml.append("<ediint:" + root + " xmlns:ediint=\"" + NAMESPACE + "\" xmlns:ds=\"" + DS_NAMESPACE + "\">\r\n");
        xml.append("  <TradingPartnerInfo>\r\n");
        xml.append("    <Name qualifier=\"" + escape(partnerQualifier) + "\">" + escape(partnerName) + "</Name>\r\n");
        xml.append("    <MessageOriginated>" + utc.format(new Date()) + "</MessageOriginated>\r\n");
        xml.append("  </TradingPartnerInfo>\r\n");
        xml.append("  <RequestID>" + escape(requestId) + "</RequestID>\r\n");
        return xml.toString();
    }

    private static String escape(String text) {
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
