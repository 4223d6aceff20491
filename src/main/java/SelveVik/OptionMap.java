/*
 * Stores options where the first value given for a key wins, and reads them back as booleans, with
 * a default for absent or non-Boolean values.
 */
package SelveVik;

import java.util.Hashtable;

public class OptionMap {
    private Hashtable<OptionKey, Object> entries = new Hashtable<>();

    public OptionMap withOption(OptionKey key, Object value) {
        // A later call with the same key is ignored rather than overwriting.
        putIfAbsent(key, value);
        return this;
    }

    public boolean getBoolean(OptionKey key) {
        return getBooleanOrDefault(key, false);
    }

    public boolean getBooleanOrDefault(OptionKey key, boolean defaultValue) {
        Object stored = lookup(key);
        return (stored instanceof Boolean) ? (Boolean) stored : defaultValue;
    }

    public NormalizeOptions toSnapshot() {
        return new NormalizeOptions(this);
    }

    private void putIfAbsent(OptionKey key, Object value) {
        if (!entries.containsKey(key)) {
            // Hashtable throws NullPointerException for a null key or value.
            entries.put(key, value);
        }
    }

    private Object lookup(OptionKey key) {
        return entries.containsKey(key) ? entries.get(key) : null;
    }
}
