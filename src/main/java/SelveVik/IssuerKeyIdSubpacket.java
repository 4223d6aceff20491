/*
 * Attribute value whose constructor sets the typed flag to (16, 3, false) and indent to 3.
 */
package SelveVik;

class IssuerKeyIdSubpacket extends AttributeValue {
  public IssuerKeyIdSubpacket() {
    this.setTypedValueFlag(16, 3, false);
    this.indent = 3;
  }
}
