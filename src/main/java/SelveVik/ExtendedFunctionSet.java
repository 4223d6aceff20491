package SelveVik;

/**
 * Marker interface.
 */
public interface ExtendedFunctionSet extends Operand {

}
