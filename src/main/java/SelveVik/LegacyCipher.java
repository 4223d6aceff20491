/*
 * A DriverException subtype carrying an error code and message, optionally with a cause.
 */
package SelveVik;

public class LegacyCipher extends DriverException {
    public LegacyCipher(String errCode, String msg) {
        super(errCode, msg);
    }

    public LegacyCipher(String errCode, String msg, Throwable t) {
        super(errCode, msg, t);
    }
}
