/*
 * Callback interface for status codes with a key property, and for counts with total pages.
 */
package SelveVik;

public interface StatusListener9
{
    void notifyStatus(int status, String keyProp);
    void notifyCount(long count, int totalPages);
}
