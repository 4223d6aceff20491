package SelveVik;

/**
 * Adds nothing beyond RemainderFunction.
 */
public class ValueFunction extends RemainderFunction {
}
