/*
 * Decides whether a peer certificate is accepted under a user setting, and logs the details
 * through ConnectionLogger. validateCertificate feeds the certificate bytes through a
 * CipherSession whose listener, CertCollector, gathers each certificate the session reports. Each
 * collected certificate is then compared with the semicolon-separated entries of the setting, or
 * with key entries parsed from PEM public-key text. The logging helpers catch their own
 * exceptions, so logging cannot change a validation result.
 */
package SelveVik;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CertificateValidation
{
    /**
     * Logs the final accept decision for one certificate at level 2, with the server name appended
     * to the SSL category.
     */
    public static void logCertificateOk(String serverName, ConnectionLogger log, String subject, boolean accept)
    {
        try
        {
            if (log != null)
            {
                log.logMessage(2, Messages.SSL.suffix(serverName),
                               "Certificate validation complete. Server Certificate: [{0}] Accepted: {1}", subject,

                               StringUtil.formatBoolean(accept));
            }

        }
        catch (Exception e)
        {
        }
    }

    /**
     * Same as logUserAuthorizedCert, but without a server-name suffix.
     */
    public static void logCertificate(ConnectionLogger log, String subject, String status, byte[] cert, boolean accept)
    {
        logUserAuthorizedCert(null, log, subject, status, cert, accept);
    }

    public static void logUserAuthorizedCert(String serverName, ConnectionLogger log, String subject, String status, byte[] cert, boolean accept)
    {
        try
        {
            // The level-4 check avoids Base64-encoding the certificate when the message would be
            // dropped.
            if ((log != null) && (log.isLoggable(4, Messages.SSL)))
                log.logMessage(
                    4, Messages.SSL.suffix(serverName),
                    "Certificate validation complete. User Authorized SSL Cert: [{0}] Server Cert: [{1}] Accepted: {2}, Status: {3}",

                    subject, StringUtil.encodeBase64String(cert), StringUtil.formatBoolean(accept), status);
        }
        catch (Exception e)
        {
        }
    }

    public static void logCertList(ConnectionLogger log, ArrayList<byte[]> cert, boolean isServerCert)
    {
        try
        {
            // Nothing is logged for a null list. Each entry is written as its index and its Base64
            // bytes, for example Server Cert0: [<base64>].
            if ((log != null) && (log.isLoggable(5, Messages.SSL)) && (cert != null))
            {
                StringBuilder builder = new StringBuilder();

                if (isServerCert)
                    builder.append("Server Certs:\r\n");
                else {
                    builder.append("Client Certs:\r\n");
                }

                for (int i = 0; i < cert.size(); i++)
                {
                    if (isServerCert)
                        builder.append("Server Cert");
                    else {
                        builder.append("Client Cert");
                    }
                    builder.append(StringUtil.formatMessage("{0}: [{1}]\r\n", new String[] { i + "",
                                              StringUtil.encodeBase64String(cert.get(i)) }));
                }

                log.logMessage(5, Messages.SSL, builder.toString());
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * An empty, null or "trusted" setting returns isServerCert, and "*" accepts anything.
     * Otherwise the setting is matched against each certificate found in cert. Any exception, or
     * no match at all, yields false.
     */
    public static boolean validateCertificate(String userUrl, String userCert, ConnectionLogger log, String status, byte[] cert, boolean isServerCert)
        throws CodedException2
    {
        boolean accept = false;
        String certs = userCert;
        ArrayList certificates = null;

        try
        {
            // The "trusted" test ignores case because certs is lowercased before the comparison.
            if ((certs == null) || (certs.length() <= 0) || (certs.toLowerCase().equals("trusted")))
            {
                // For a non-server certificate, every certificate found in cert is logged at level
                // 2 before the decision.
                if (!isServerCert)
                {
                    CertCollector collector = new CertCollector();
                    CipherSession session = new CipherSession(collector);
                    session.setIterations(9);
                    session.update(cert);
                    session.finish();
                    certificates = collector.getCertificates();

                    for (int j = 0; j < certificates.size(); j++)
                    {
                        // Each collected certificate is loaded into the same session so that
                        // formatAsn1CertInfo reads its details.
                        session.setKeyMaterial((byte[]) certificates.get(j));
                        logCertificateOk(userUrl, log, formatAsn1CertInfo(session), isServerCert);
                    }
                }

                logUserAuthorizedCert(userUrl, log, certs, status, cert, isServerCert);

                // In this branch the result is just isServerCert: true for server certificates,
                // false otherwise.
                return isServerCert;
            }

            if (certs.equals("*"))
            {
                logUserAuthorizedCert(userUrl, log, certs, "OK", cert, true);
                return true;
            }
            // Parsing cert through a session that has a CertCollector as listener gathers every
            // certificate the session reports.
            CertCollector collector = new CertCollector();
            CipherSession session = new CipherSession(collector);
            session.setIterations(9);
            session.update(cert);
            session.finish();
            certificates = collector.getCertificates();

            // Spaces and colons are removed, so an entry written as "AB:CD EF" is compared as
            // "ABCDEF", and the comparisons below ignore case.
            String stripped = certs.replaceAll(" ", "").replaceAll(":", "");

            CipherSession candidate = new CipherSession();

            // Several accepted values can be given, separated by semicolons; each one is tried
            // against every certificate.
            String[] arrayOfString = stripped.indexOf(";") > -1 ? stripped.split(";") : new String[] { stripped };

            for (String str : arrayOfString)
            {
                for (int k = 0; k < certificates.size(); k++)
                {
                    candidate.reset();
                    candidate.setKeyMaterial((byte[]) certificates.get(k));
                    String certInfo = formatAsn1CertInfo(candidate);

                    if (!isServerCert)
                        logCertificateOk(userUrl, log, certInfo, isServerCert);
                    // An entry matches when it equals either the certificate's getCipherSuite
                    // value or its getCurve value, and the first match accepts.
                    if (str.equalsIgnoreCase(candidate.getCipherSuite()) == true)
                    {
                        logUserAuthorizedCert(userUrl, log, certs, "OK", cert, true);
                        return true;
                    }
                    if (str.equalsIgnoreCase(candidate.getCurve()) == true)
                    {
                        logUserAuthorizedCert(userUrl, log, certs, "OK", cert, true);
                        return true;
                    }

                }
            }

            // The unstripped setting is used here, so the PEM text keeps its spaces. Its parsed
            // entries must equal a collected certificate byte for byte.
            if (certs.startsWith("-----BEGIN RSA PUBLIC KEY-----"))
            {
                CertCollector keyCollector = new CertCollector();
                candidate.reset();
                candidate.setListener(keyCollector);
                candidate.setIterations(9);
                candidate.setPassword(certs);
                candidate.finish();

                ArrayList keys = keyCollector.getCertificates();

                for (int m = 0; m < certificates.size(); m++)
                {
                    for (int n = 0; n < keys.size(); n++)
                    {
                        if (StringUtil.arraysEqual((byte[]) certificates.get(m), (byte[]) keys.get(n)))
                        {
                            logCertificate(log, certs, "OK", cert, true);
                            return true;
                        }
                    }

                }

            }

        }
        catch (Throwable e)
        {
            // Any Throwable thrown while parsing or matching ends in rejection.
            accept = false;
        }

        // Reached only when nothing matched; the collected certificates are then logged at level 5
        // under the server-cert heading.
        if (certificates != null)
        {
            logCertList(log, certificates, true);
        }

        return accept;
    }

    public static void logSslStatus(ConnectionLogger log, TextAppender message, String recipient, String sslMessage)
    {
        if (log == null)
        {
            return;
        }

        // A non-empty recipient is appended to the log category.
        if (!StringUtil.isEmpty(recipient))
            message = message.suffix(recipient);
        log.logMessage(4, message, "SSLStatus: " + sslMessage);
    }

    /**
     * Fills the same four-label template as formatCertInfo from the session's getMode, getVersion,
     * getProvider and getAlgorithm values, in that order.
     */
    public static String formatAsn1CertInfo(CipherSession session)
    {
        return StringUtil.formatMessage(
                   "Subject: {0} SubjectAltNames: {1} Issuer: {2} Expires: {3}", new String[] {

                       session.getMode(),

                       session.getVersion(),

                       session.getProvider(),

                       session.getAlgorithm()
                   });
    }

    public static String formatCertInfo(X509Certificate x509cert)
    {
        String SANs = "";

        try
        {
            StringBuilder sb = new StringBuilder();

            Collection c = x509cert.getSubjectAlternativeNames();

            if (c != null)
            {
                Iterator i = c.iterator();

                while (i.hasNext()) {
                    List list = (List) i.next();

                    // Only two-element entries whose second item is a String are kept and joined
                    // with commas; other name forms are skipped.
                    if ((list.size() == 2) && ((list.get(1) instanceof String))) {
                        if (sb.length() > 0)
                            sb.append(", ");
                        sb.append(list.get(1));
                    }
                }

            }

            SANs = sb.toString();
        }
        catch (CertificateParsingException e)
        {
            // A parse failure puts a placeholder in the SubjectAltNames slot instead of failing
            // the whole summary.
            SANs = "<could not parse>";
        }

        return StringUtil.formatMessage(
                   "Subject: {0} SubjectAltNames: {1} Issuer: {2} Expires: {3}", new String[] {

                       x509cert.getSubjectDN().toString(),

                       SANs,

                       x509cert
                       .getIssuerDN()
                       .toString(),

                       x509cert.getNotAfter()
                       .toString()
                   });
    }

    /**
     * Listener that gathers the certificate byte arrays a CipherSession reports through the
     * five-argument onEntry; the other two callbacks do nothing.
     */
    static class CertCollector
        implements CipherResultListener
    {
        private ArrayList<byte[]> certificates;

        public ArrayList<byte[]> getCertificates()
        {
            return this.certificates;
        }

        @Override
        public void onEntry(byte[] certData, String serverName, String applicationPath, String applicationType, boolean isServerCert)
        {
            // The list is created on the first entry, so getCertificates returns null until
            // something is reported.
            if (this.certificates == null)
            {
                this.certificates = new ArrayList<>();
            }
            this.certificates.add(certData);
        }

        @Override
        public void onEntry(byte[] keyHash, String keySpec, String keystoreLocation, String keystorePassword, int protocolVersion, int cipherSuite)
        {
        }

        @Override
        public void onEntry(int type, String keyName, String password)
        {
        }
    }
}
