/*
 * FunctionException subtype built from an error code and a message, optionally with a cause.
 */
package SelveVik;

public class DriverException extends FunctionException {
    public DriverException(String errCode, String msg) {
        super(errCode, msg);
    }

    public DriverException(String errCode, String msg, Throwable t) {
        super(errCode, msg, t);
    }
}
