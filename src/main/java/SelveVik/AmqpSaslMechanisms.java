/*
 * Passes the first child value to orSymbols and returns the resulting string array.
 */
package SelveVik;

class AmqpSaslMechanisms extends AmqpValue {
   public String[] encodeHeader() {
      AmqpValue child = this.getChild(0);
      return this.orSymbols(child);
   }
}
