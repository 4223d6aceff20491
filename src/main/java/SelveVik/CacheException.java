package SelveVik;

/**
 * A failure of the metadata cache itself; callers fall back to the live source when
 * SqlErrorHelper.isRecoverable accepts it.
 */
public class CacheException extends CodedException2 {
    public CacheException(String errCode, String msg) {
        super(errCode, msg);
    }

    public CacheException(String errCode, String msg, Throwable t) {
        super(errCode, msg, t);
    }
}
