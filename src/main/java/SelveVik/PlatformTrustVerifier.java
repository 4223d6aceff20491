/*
 * Checks a server certificate chain with a platform trust manager built from a given KeyStore and
 * writes the verdict into result[0]. The constructor keeps the first X509TrustManager the factory
 * yields. verifyChain parses the chain bytes, maps the auth type through mapCipherName, and checks
 * with the socket when the holder provides one. allowAll can then force acceptance, and the
 * outcome is logged.
 */
package SelveVik;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

public class PlatformTrustVerifier implements CertificateTrustVerifier {
  /**
   * Key exchange group names; when containsLike matches the auth type against them, mapCipherName
   * returns "UNKNOWN".
   */
  private static final String[] namedGroups =
  {"ecdhe_secp256r1", "ecdhe_secp384r1", "ecdhe_secp521r1", "ecdhe_x25519", "ecdhe_x448",
    "ffdhe_2048", "ffdhe_3072", "ffdhe_4096", "ffdhe_6144", "ffdhe_8192"};

  private X509TrustManager trustManager;
  private boolean allowAll;
  
  /**
   * Creates a new platform trust verifier that forwards requests to a trust manager 
   * created via TrustManagerFactory.
   * 
   * If allowAll is true, verification results are ignored.
   * 
   * @param trustStore Keystore to load certificates from. If null, the system trust store
   * will be used.
   * @param allowAll whether to ignore verification results.
   * 
   * @throws KeyStoreException
   */
  public PlatformTrustVerifier(KeyStore trustStore, boolean allowAll) throws KeyStoreException {
    this.allowAll = allowAll;

    // If the factory algorithm is unavailable, trustManager stays null and verifyChain returns
    // without setting result[0].
    try {
      TrustManagerFactory manager = TrustManagerFactory.getInstance("X.509");

      manager.init(trustStore);

      for (TrustManager m : manager.getTrustManagers()) {
        if (m instanceof X509TrustManager) {
          this.trustManager = (X509TrustManager)m;
          break;
        }
      }
    } catch (NoSuchAlgorithmException e) {
    }
  }

  @Override
  public void verifyChain(ConnectionLogger logger, byte[] value, Object holder, boolean[] result) {
    if (trustManager == null) {
      return;
    }

    String authType = SslConfigHelper.getTrustedAuthType(holder);

    CertificateException ex2 = null;

    X509Certificate[] certs = null;
    try {
      ByteArrayInputStream input = new ByteArrayInputStream(value);

      CertificateFactory factory = CertificateFactory.getInstance("X.509");

      certs = factory.generateCertificates(input).
        toArray(new X509Certificate[] {});

      SSLSocket socket = extractSocket(holder);
      String actualAuthType = mapCipherName(authType);
      
      // With a socket and an extended trust manager the JDK can also check the host name; an empty
      // endpoint identification algorithm is set to HTTPS first so that check runs.
      if (socket != null && trustManager instanceof X509ExtendedTrustManager) {
        if (StringUtil.isEmpty(socket.getSSLParameters()
                             .getEndpointIdentificationAlgorithm())) {
          SSLParameters params = new SSLParameters();
          params.setEndpointIdentificationAlgorithm("HTTPS");
          socket.setSSLParameters(params);
        }

        X509ExtendedTrustManager verifier =
          (X509ExtendedTrustManager)trustManager;
        verifier.checkServerTrusted(certs, actualAuthType, socket);
      }
      else {
        trustManager.checkServerTrusted(certs, actualAuthType);
      }

      // result[0] is set true only after the chosen check returns without throwing.
      result[0] = true;
    } catch (CertificateException ex) {
      ex2 = ex;
      result[0] = false;
    }

    // allowAll is applied after the check, so a failure is still kept in ex2 and logged.
    result[0] = result[0] || allowAll;
    
    if (logger == null)
      return;
    
    // Continues when the check failed and level 2 is loggable, or when level 4 is; a successful
    // check with only level 2 enabled logs nothing.
    if (!(ex2 != null && logger.isLoggable
          (2, Messages.SSL_LOG) ||
          logger.isLoggable
          (4, Messages.SSL_LOG)))
      return;
    
    if (ex2 != null) {
      logger.logMessage(2, Messages.SSL_LOG,
                        "Platform SSL validation complete. Accepted: {0}",
                        Boolean.valueOf(result[0]));

      if (allowAll) {
        logger.logMessage(2, Messages.SSL_LOG,
          "The configuration SSLServerCert=* bypassed the following error:");
      }
      
      logger.logThrowable(2, Messages.SSL_LOG, ex2);

      // certs is null when parsing itself failed, so only a parsed chain is listed.
      if (certs != null) {
        for (X509Certificate cert : certs) {
          logger.logMessage(2, Messages.SSL_LOG,
                            "Server certificate: [{0}]",
                            CertificateValidation.formatCertInfo(cert));
        }
      }
    }
    else {
      logger.logMessage(4, Messages.SSL_LOG,
                        "Platform SSL validation complete. Accepted: {0}",
                        Boolean.valueOf(result[0]));
    }

    // The raw chain is logged base64-encoded; an encoding failure is ignored.
    try {      
      logger.logMessage(4, Messages.SSL_LOG,
          "Certificate chain: [{0}]", StringUtil.encodeBase64String(value));
    } catch (CodecException e) {
    }
  }

  @Override
  public boolean isVerifying() {
    // Reports true even when allowAll turns every result into acceptance.
    return true;  
  }
  
  /**
   * Other holder types give null, which falls back to the two-argument checkServerTrusted.
   */
  private static SSLSocket extractSocket(Object holder) {
    if (holder instanceof ClientConfigWrapper) {
      return ((ClientConfigWrapper) holder).getSocket();
    }
    else  if (holder instanceof SslClientWrapper) {
      return ((SslClientWrapper) holder).getSocket();
    }
  
    return null;
  }
  
  private String mapCipherName(String cipherName) {
      // maps key exchange names to the auth type names passed to checkServerTrusted
      if (StringUtil.isEmpty(cipherName)) {
          return cipherName;
      }

      // Names not listed pass through unchanged: "DH Ephemeral" becomes "DHE_RSA" while "RSA"
      // stays "RSA".
      if (StringUtil.containsLike(namedGroups, cipherName)) {
        return "UNKNOWN";  
      }

      if (cipherName.equals("ECDH Ephemeral ECDSA")) {
          cipherName = "ECDHE_ECDSA";
      }
      else if (cipherName.equals("ECDH Ephemeral RSA")) {
          cipherName = "ECDHE_RSA";
      }
      else if (cipherName.equals("ECDH Anonymous")) {
          cipherName = "ECDH_anon";
      }
      else if (cipherName.equals("DH")) {
          cipherName = "DH_RSA";
      }
      else if (cipherName.equals("DH Ephemeral")) {
          cipherName = "DHE_RSA";
      }
      else if (cipherName.equals("ECDH")) {
          cipherName = "ECDH_ECDSA";
      }
      else if (cipherName.equals("DH Anonymous")) {
          cipherName = "DH_anon";
      }

      return cipherName;
  }
}
