package SelveVik;

/**
 * Adds nothing beyond ValueFunctionBase.
 */
public class ValueFunction extends ValueFunctionBase {
}
