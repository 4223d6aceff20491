/*
 * Mutable holder for a set of keystore-related objects, each null until assigned, plus a payload
 * starting as AbstractStore.EMPTY_BYTES.
 */
package SelveVik;

class CacheBundle {
  public KeyMaterial schema = null;
  public EncodedKey table = null;
  public Pkcs12Parser index = null;
  public RefPair sequence = null;
  public Pkcs7Signature view = null;
  public PkcsStoreParser trigger = null;
  public BcfksKeyStore routine = null;
  public byte[] payload = AbstractStore.EMPTY_BYTES;
}
