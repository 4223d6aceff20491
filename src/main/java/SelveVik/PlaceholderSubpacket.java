/*
 * An AttributeValue whose constructor sets one typed-value flag and indent 3.
 */
package SelveVik;

class PlaceholderSubpacket extends AttributeValue {
  
  public PlaceholderSubpacket() {
    super();
    
    setTypedValueFlag(10,4,false);
    indent = 3;
  }
}
