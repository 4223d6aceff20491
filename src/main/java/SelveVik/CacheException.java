package SelveVik;

/**
 * The errors SqlErrorHelper.wrapError builds (ErrorChainException) under the name the metadata
 * cache's callers catch them by; they fall back to the live source when
 * SqlErrorHelper.isRecoverable accepts one.
 */
public class CacheException extends FunctionException {
    public CacheException(String errCode, String msg) {
        super(errCode, msg);
    }

    public CacheException(String errCode, String msg, Throwable t) {
        super(errCode, msg, t);
    }
}
