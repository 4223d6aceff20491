package SelveVik;

/**
 * The error type that asNullError looks for outside an error chain: a value that is null where
 * one is needed.
 */
public class EmptyExtension extends CodedException2 {
    public EmptyExtension(String errCode, String msg) {
        super(errCode, msg);
    }

    public EmptyExtension(String errCode, String msg, Throwable t) {
        super(errCode, msg, t);
    }
}
