package SelveVik;

import java.util.List;

public final class Catalog2 implements StringLookup {

    private final String name;
    private final List<String> values;

    public Catalog2(String name, List<String> values) {
        this.name = name;
        this.values = values;
    }

    /**
     * A null input array returns null; each catalog is made with a name and no values.
     */
    public static Catalog2[] ofNames(String[] values) {
        Catalog2[] catalogs = null;
        if (values != null) {
            catalogs = new Catalog2[values.length];
            for (int i = 0; i < values.length; i++) {
                catalogs[i] = new Catalog2(values[i], null);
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

    /**
     * The copy shares the same values list.
     */
    public Catalog2 copy() {
        return new Catalog2(name, values);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only the name, ignoring case, and hashCode folds the case of the name
        // the same way, so equal catalogs hash alike.
        if (obj instanceof Catalog2) {
            Catalog2 other = (Catalog2) obj;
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
        return copy();
    }
}
