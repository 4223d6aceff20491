package SelveVik;

class StringLookup2 {
    /**
     * Looks up the key in a shared table and returns the default when the key is absent.
     */
    public static String lookup(String key, String defaultValue) {
        return HashtableUtil.getOrDefault(key, defaultValue);
    }
}
