/*
 * Builds an MGF1 algorithm identifier whose parameter is a SHA-1 digest identifier with its own
 * parameters marked absent.
 */
package SelveVik;

class Sha1Mgf1Params extends PkixAlgorithmIdentifier {
  EmptyAdapter digestParams = new EmptyAdapter();

  public Sha1Mgf1Params() {
    // id-mgf1
    this.algorithm.oid = "1.2.840.113549.1.1.8";
    this.paramsDecoder = this.digestParams;

    // id-sha1
    this.digestParams.paramsDecoder.setPresent(false);
    this.digestParams.algorithm.oid = "1.3.14.3.2.26";
  }
}
