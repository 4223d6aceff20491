/*
 * A no-argument task like Runnable, except that run may throw any checked exception.
 */
package SelveVik;

public interface CheckedRunnable {
    void run() throws Exception;
}
