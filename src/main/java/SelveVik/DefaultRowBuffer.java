package SelveVik;

/**
 * Row buffer built with fixed type flags and an indent of 3.
 */
class DefaultRowBuffer extends AttributeValue {
  
  public DefaultRowBuffer() {
    super();
    
    setTypedValueFlag(10,4,false);
    indent = 3;
  }
}
