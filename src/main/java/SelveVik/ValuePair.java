package SelveVik;

/**
 * Key and value pair with the standard set to 4.
 */
public class ValuePair extends EdiWriter {

  public ValuePair(Object key, Object value) {
    super(key, value);
    setStandard(4);
  }//public ValuePair(Object key, Object value)

}//class ValuePair extends EdiWriter {
