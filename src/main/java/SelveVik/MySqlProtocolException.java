/*
 * Checked exception for MySQL protocol failures that carries a numeric error code beside the
 * message and an optional cause; toString puts the code in brackets before the message.
 */
package SelveVik;

public class MySqlProtocolException extends Exception {
    private int errorCode;

    public MySqlProtocolException(int errorCode, String errorMessage) {
        this(errorCode, errorMessage, null);
    }

    public MySqlProtocolException(int errorCode, String errorMessage, Throwable x) {
        super(errorMessage, x);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String toString() {
        return "[" + getErrorCode() + "] MySQL protocol error: " + getMessage();
    }
}
