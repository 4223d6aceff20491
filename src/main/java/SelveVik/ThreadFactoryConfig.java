/*
 * Stores the factory in the static CryptoConfigBase.threadFactory field, shared process-wide.
 */
package SelveVik;

public class ThreadFactoryConfig {
    public static void setThreadFactory(java.util.concurrent.ThreadFactory factory) {
        CryptoConfigBase.threadFactory = factory;
    }
}
