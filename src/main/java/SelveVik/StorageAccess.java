/*
 * Declares string-keyed storage: read or write string and int values, remove keys, and test
 * existence.
 */
package SelveVik;

public interface StorageAccess
{

    public String readValue(String key) throws Exception;
    public void writeValue(String key, String value) throws Exception;
    public void writeInt(String key, int value) throws Exception;
    public void removeValue(String key) throws Exception;
    public boolean exists(String key) throws Exception;

}
