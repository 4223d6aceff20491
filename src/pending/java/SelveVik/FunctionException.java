package SelveVik;

/**
 * Error type for function evaluation; it adds nothing to CodedException2.
 */
public class FunctionException extends CodedException2 {
}
