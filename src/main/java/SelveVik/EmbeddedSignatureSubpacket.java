package SelveVik;

/**
 * Option whose constructor only sets a typed value flag of (32, 4, false) and an indent of 3.
 */
class EmbeddedSignatureSubpacket extends ScpOptionBase {
  public EmbeddedSignatureSubpacket() {
    setTypedValueFlag(32, 4, false);
    indent = 3;
  }
}
