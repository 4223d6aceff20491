/*
 * Pairs a catalog name with a list of name/value strings and answers key lookups from that list
 * through NameValueUtil. Identity rests on the name alone, compared without regard to case, so two
 * entries with different lists but names differing only in case are equal.
 */
package SelveVik;

import java.util.List;

public final class CatalogEntry implements StringLookup {

    private final String name;
    private final List<String> values;

    public CatalogEntry(String name, List<String> values) {
        this.name = name;
        this.values = values;
    }

    /**
     * Builds name-only entries whose value lists are null; a null array gives a null result rather
     * than an empty one.
     */
    public static CatalogEntry[] ofNames(String[] values) {
        CatalogEntry[] catalogs = null;
        if (values != null) {
            catalogs = new CatalogEntry[values.length];
            for (int i = 0; i < values.length; i++) {
                catalogs[i] = new CatalogEntry(values[i], null);
            }
        }
        return catalogs;
    }

    public String getName() {
        return name;
    }

    @Override
    public String lookup(String key) {
        return NameValueUtil.valueOf(values, key);
    }

    @Override
    public String[] listKeys() {
        return NameValueUtil.toArray(values);
    }

    public CatalogEntry copy() {
        // The new entry refers to the same values list instead of a copied one.
        return new CatalogEntry(name, values);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only the name, ignoring case, and hashCode folds the case of the name
        // the same way, so equal catalogs hash alike.
        if (obj instanceof CatalogEntry) {
            CatalogEntry other = (CatalogEntry) obj;
            return namesEqual(this.getName(), other.getName());
        }
        return false;
    }

    private boolean namesEqual(String name1, String name2) {
        if (name1 == null) {
            return (name2 == null);
        } else {
            return name1.equalsIgnoreCase(name2);
        }
    }

    @Override
    public int hashCode() {
        // Example: "Abc" and "aBC" fold to the same code points before hashing, so both give the
        // same hash, as equals requires.
        int h = 0;
        if (name != null) {
            for (int i = 0; i < name.length(); ) {
                int cp = name.codePointAt(i);
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
                i += Character.charCount(cp);
            }
        }
        return h;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns copy() rather than calling super.clone, so it does not throw
        // CloneNotSupportedException.
        return copy();
    }
}
