/*
 * Attribute value preset with typed-value flag 26, 1 and indent 3.
 */
package SelveVik;

class PolicyUriSubpacket extends AttributeValue {
   public PolicyUriSubpacket() {
      this.setTypedValueFlag(26, 1, false);
      this.indent = 3;
   }
}
