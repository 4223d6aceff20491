/*
 * Error raised by function implementations; each constructor passes its error code, its message
 * and either a cause or a full message on to CodedException2.
 */
package SelveVik;

public class FunctionException extends CodedException2 {
    public FunctionException(String errCode, String msg) {
        super(errCode, msg);
    }

    public FunctionException(String errCode, String msg, Throwable t) {
        super(errCode, msg, t);
    }

    public FunctionException(String errCode, String msg, String fullMsg) {
        super(errCode, msg, fullMsg);
    }
}
