package SelveVik;

/**
 * Receives the TLS events of a secure connection: the server certificate check and status messages.
 */
public interface TlsEventListener
{
    /**
     * The server certificate is to be checked; setting accept[0] accepts it.
     * @param certData byte[] the encoded certificate
     * @param subject String
     * @param issuer String
     * @param status String the result of the built-in check
     * @param accept boolean[]
     */
    void onServerCertificate (byte[] certData, String subject, String issuer,
                     String status, boolean[] accept);

    /**
     * A TLS status message.
     * @param message String
     */
    void onTlsStatus (String message);
}
