package SelveVik;

/**
 * Adds no members; it exists to give driver failures their own FunctionException type.
 */
public class DriverException extends FunctionException {
}
