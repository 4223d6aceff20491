/*
 * Decodes a DER blob with ContentInfoParser, requires its content to be an ExtensionBlockWriter,
 * and copies that object's option160 certificates into a chain ordered by CertUtil. parse keeps
 * the raw bytes and takes the last certificate after ordering as the signer.
 */
package SelveVik;

import java.util.Vector;

class Pkcs7Signature {
  public Vector certificates = new Vector();
  public byte[] data = AbstractStore.EMPTY_BYTES;
  public EncodedKey signer = null;

  public void parse(byte[] pkcs7Der) {
    ContentInfoParser ci = new ContentInfoParser();
    ci.decode(pkcs7Der);
    if (!(ci.contentSequence.delegate instanceof ExtensionBlockWriter)) {
      throw new ProviderException(271, "Blob is not a correct PKCS7 structure.");
    }
    ExtensionBlockWriter pca = (ExtensionBlockWriter)ci.contentSequence.delegate;
    for (int i = 0; i < pca.option160.size(); ++i) {
      certificates.add(pca.option160.get(i));
    }
    // The signer is read from the last position, so it depends on the order that orderChain leaves
    // in the vector.
    CertUtil.orderChain(certificates);
    this.data = pkcs7Der;
    this.signer = certificates.size() == 0 ? null : new EncodedKey((CertificateHolder)certificates.get(certificates.size() - 1));
  }
}
