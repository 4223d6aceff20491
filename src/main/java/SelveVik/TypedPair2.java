package SelveVik;

/**
 * Pair of two objects, constructed with option value 3.
 */
public class TypedPair2
    extends EdiTranslator {

  //~ Constructors .............................................................

  public TypedPair2(Object entry, Object reference) {
    super(entry, reference);
    // Applies option value 3 after the superclass has stored both objects.
    setComponentType(3);
  }
}
