package SelveVik;

class ProxyFactory {
  public static SslSocketWrapper create(SecureTcpClient endpoint, Object context) {
    return createSafe(endpoint, context);
  }

  /**
   * Any Throwable while constructing the connection is swallowed and null is returned, so callers
   * of create must check for null.
   */
  private static SslSocketWrapper createSafe(final SecureTcpClient endpoint, Object context) {
    try {
      // Both the sent and received record callbacks go to checkServerCertificate. Log text goes to
      // notifyStatus, and failures go to the client's onFailure.
      SslSocketWrapper wrapper = new SslSocketConnection(endpoint, context) {
        public void onRecordSent(byte[] arg1, String arg2, String arg3, String arg4, boolean[] arg5) {
          endpoint.checkServerCertificate(arg1, arg2, arg3, arg4, arg5);
        }
        public void onRecordReceived(byte[] arg1, String arg2, String arg3, String arg4, boolean[] arg5) {
          endpoint.checkServerCertificate(arg1, arg2, arg3, arg4, arg5);
        }
        public void logMessage(String arg) {
          endpoint.notifyStatus(arg);
        }
        public void onFailure(ProviderException arg1, Object arg2, Object arg3) {
          endpoint.onFailure(arg1, arg2, arg3);
        }
      };
      return wrapper;
    } catch (Throwable e) {
      return null;
    }
  }
}
