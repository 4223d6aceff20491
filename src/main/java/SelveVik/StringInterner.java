/*
 * Returns one shared String for each distinct character content built in a StringBuilder, so
 * repeated contents reuse a single instance. intern points the reusable lookupKey at the builder
 * and queries the map without creating a String. Only a miss calls toString and stores a new Key
 * holding that String. lookupKey is shared, so calls on one instance must not overlap.
 */
package SelveVik;

import java.util.HashMap;

class StringInterner {
    private final HashMap<Key, String> cache = new HashMap();
    private final Key lookupKey = new Key();

    public String intern(StringBuilder builder) {
        this.lookupKey.setChars(builder);
        String result = this.cache.get(this.lookupKey);

        if (result != null) {
            return result;
        }

        result = builder.toString();
        // Stored keys wrap the String rather than the builder, so their contents and cached hash
        // stay valid after the builder changes.
        this.cache.put(new Key(result), result);
        return result;
    }

    /**
     * Compares content whether it wraps a String or a CharSequence, so a builder-backed lookup key
     * matches a stored String key.
     */
    class Key {
        private CharSequence chars;
        private String string;
        private int length;
        private int hash = 0;
        private boolean hashComputed = false;

        void setChars(CharSequence c) {
            this.chars = c;
            this.length = c.length();
            this.string = null;
            this.hash = 0;
            this.hashComputed = false;
        }

        void setString(String s) {
            this.string = s;
            this.length = s.length();
            this.chars = null;
            this.hash = 0;
            this.hashComputed = false;
        }

        Key() {
        }

        Key(String s) {
            this.setString(s);
        }

        @Override
        public int hashCode() {
            // Uses the same 31 * h + c formula as String.hashCode over whichever source is set.
            // The result is cached until the next setChars or setString.
            if (!this.hashComputed) {
                this.hash = 0;

                for (int i = 0; i < this.length; ++i) {
                    this.hash = 31 * this.hash + this.charAt(i);
                }

                this.hashComputed = true;
            }

            return this.hash;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key)) {
                return false;
            } else {
                Key key = (Key) o;

                if (this.length != key.length) {
                    return false;
                } else {
                    for (int i = 0; i < this.length; ++i) {
                        if (this.charAt(i) != key.charAt(i)) {
                            return false;
                        }
                    }

                    return true;
                }
            }
        }

        private char charAt(int index) {
            return this.string != null ? this.string.charAt(index) : this.chars.charAt(index);
        }
    }
}
