package SelveVik;

/**
 * A configurable component that also connects over TLS and so takes the server certificate it is
 * to trust, from a file or from a store (SslConfigHelper.applyConfigValue and sendConfigLine).
 */
public interface SslComponentSettings extends ComponentSettings {
  void loadServerCertFile(String path);

  void setServerCert(int storeType, String store, String password, String subject);
}
