/*
 * A keyed store of ThrowingAction callbacks with put, get by id, and clear.
 */
package SelveVik;

public interface ObjectRegistry
{
    public void put(String callbackId, ThrowingAction callback);
    public ThrowingAction get(String callbackId);
    public void clear();
}
