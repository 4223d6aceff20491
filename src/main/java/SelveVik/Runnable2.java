package SelveVik;

/**
 * A Runnable whose run may throw checked exceptions.
 */
public interface Runnable2 {
    void run() throws Exception;
}
