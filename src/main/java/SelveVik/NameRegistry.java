/*
 * Declares operations on a registry of names: registering and removing names and keyed entries,
 * binding names to target modules, setting titles and aliases, and marking, clearing or flushing
 * bindings.
 */
package SelveVik;

public interface NameRegistry {
    void registerName(String name);
    void unregisterName(String name);
    void registerEntry(String key, String value, String namespace, boolean persistent);
    void removeEntry(String key);
    void setTitle(int type, String title);
    void setAliases(String bindingId, String[] permissions);
    void clearName(String bindingId);
    void markDirty(String owner);
    void flushName(String bindingId);
    void bindValue(String name, String targetModule);
    void updateEntry(String key, String value, String namespace, boolean persistent);
    void unbindValue(String name, String targetModule);
}
