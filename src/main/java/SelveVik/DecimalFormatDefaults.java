/*
 * An AttributeValue that, on construction, sets typed-value flag (2, 2, false) and indent 3.
 */
package SelveVik;

class DecimalFormatDefaults extends AttributeValue {
   public DecimalFormatDefaults() {
      this.setTypedValueFlag(2, 2, false);
      this.indent = 3;
   }
}
