/*
 * Exception that carries an error code beside its message, plus a separate full message. The first
 * two constructors build the full message as code, ' -- ', message; the third takes it as given.
 */
package SelveVik;

public class CodedException2 extends Exception {
    private String errorCode;
    private String fullMessage;

    public CodedException2(String errCode, String msg) {
        super(msg);
        errorCode = errCode;
        // A null code counts as empty: code E1 with message boom gives 'E1 -- boom', and a null
        // code gives ' -- boom'.
        fullMessage = (errCode == null ? "" : errCode) + " -- " + msg;
    }

    public CodedException2(String errCode, String msg, Throwable t) {
        super(msg, t);
        errorCode = errCode;
        fullMessage = (errCode == null ? "" : errCode) + " -- " + msg;
    }

    public CodedException2(String errCode, String msg, String fullMsg) {
        super(msg);
        errorCode = errCode;
        fullMessage = fullMsg;
    }

    public String getFullMessage() {
        return fullMessage;
    }

    public void setFullMessage(String fullMsg) {
        fullMessage = fullMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getCode() {
        return getErrorCode();
    }

    @Override
    public String toString() {
        // A null or empty code leaves just the message; code E1 gives '[E1] boom'.
        if (errorCode == null || errorCode.equals(""))
            return getMessage();
        else
            return "[" + errorCode + "] " + getMessage();
    }
}
