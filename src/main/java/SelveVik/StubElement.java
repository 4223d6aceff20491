package SelveVik;

/**
 * Adds nothing to DecimalDecrement.
 */
public class StubElement extends DecimalDecrement {

}
