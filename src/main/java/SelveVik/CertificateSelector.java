package SelveVik;

import java.security.Principal;

/**
 * Chooses the client certificate when a TLS server asks for one and no certificate was set.
 */
interface CertificateSelector {

    /**
     * @param keyTypes the key algorithms the server accepts ("RSA", "EC"...)
     * @param issuers the certificate authorities the server names; null or empty means any
     * @return the certificate with its private key to send, or null to send none
     */
    CertificateEntry selectCertificate(String[] keyTypes, Principal[] issuers);
}
