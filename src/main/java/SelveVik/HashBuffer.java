package SelveVik;

class HashBuffer extends AttributeValue {
  public HashBuffer() {
    this.setTypedValueFlag(16, 3, false);
    this.indent = 3;
  }
}
