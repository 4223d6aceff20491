/*
 * Exposes the implementation object behind a wrapper and tells whether the wrapper stands for a
 * given type.
 */
package SelveVik;

public interface ProxyWrapper {
    public <T> T getImpl();

    public boolean isProxyFor(Class<?> type);
}
