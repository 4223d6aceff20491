/*
 * A DriverException built from an error code and message, with an optional cause.
 */
package SelveVik;

public class DefaultCounter extends DriverException
{
    public DefaultCounter(String errCode, String msg) {
        super(errCode, msg);
    }

    public DefaultCounter(String errCode, String msg, Throwable t) {
        super(errCode, msg, t);
    }
}
