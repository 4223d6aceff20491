/*
 * Abstract contract for opening an endpoint as a driver, sending, closing and setting a listener.
 */
package SelveVik;

abstract class ConnectionProvider {
    public abstract AbstractDatabaseDriver open(Endpoint source) throws Exception;

    public abstract void send(String msg, KeyBundleFactory payload);

    public abstract void close() throws Exception;

    public abstract void setListener(Routine handler);
}
