/*
 * Immutable pair of a key string and a value string; the constructor accepts nulls unchecked.
 */
package SelveVik;

final class StringPair2 {
    public final String key;
    public final String value;

    public StringPair2(final String key, final String value) {
        this.key = key;
        this.value = value;
    }
}
