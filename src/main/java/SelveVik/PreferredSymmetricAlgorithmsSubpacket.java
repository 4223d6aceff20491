/*
 * Renders a subpacket listing preferred symmetric algorithms, appending each stored byte to the
 * base text as a comma-prefixed algorithm name.
 */
package SelveVik;

class PreferredSymmetricAlgorithmsSubpacket extends AttributeValue {
  public PreferredSymmetricAlgorithmsSubpacket() {
    setTypedValueFlag(11, 4, false);
    this.indent = 3;
  }

  @Override
  public String toString() {
    super.toString();
    byte[] algorithms = getBytes();
    for (int i = 0; i < getBytesLength(); i++) {
      this.text.append(", ");
      this.text.append(PgpUtils.getSymmetricAlgorithmName(algorithms[i]));
    } 
    return this.text.getText();
  }
}
