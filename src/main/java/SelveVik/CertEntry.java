/*
 * Holds one certificate with its subject, status and verified flag, and computes MD5, SHA1 and
 * SHA256 fingerprints of its encoding on first request, caching each result in its own field.
 */
package SelveVik;

class CertEntry {
  String      subject      = "";
  String      status       = "";
  String      md5Cache     = "";
  String      sha1Cache    = "";
  String      sha256Cache  = "";
  CertificateHolder certificate  = null;
  boolean     verified     = false;
  /**
   * An empty cache with no certificate returns the empty string; once filled, the cached value is
   * returned even if the certificate is later replaced.
   */
  public String getMd5() {
    if (this.md5Cache.length() == 0 && this.certificate != null)
      this.md5Cache = CertUtil.computeDigestString("MD5", this.certificate.getEncoded());
    return this.md5Cache;
  }
  public String getSha1() {
    if (this.sha1Cache.length() == 0 && this.certificate != null)
      this.sha1Cache = CertUtil.computeDigestString("SHA1", this.certificate.getEncoded());
    return this.sha1Cache;
  }
  public String getSha256() {
    if (this.sha256Cache.length() == 0 && this.certificate != null)
      this.sha256Cache = CertUtil.computeDigestString("SHA256", this.certificate.getEncoded());
    return this.sha256Cache;
  }
}
