/*
 * Splits text of the form name@schema/version into its parts, taking a missing schema or version
 * from the given defaults. It keeps a version-free qualified key and a full name that adds the
 * version. All three constructors go through parse, which clears the old state first, so one
 * object can be parsed again. Equality and hashing use only the qualified key and ignore case.
 */
package SelveVik;

class QualifiedName {
    String qualifiedKey = "";
    String fullName = "";
    String name = "";
    String schema = "";
    String version = "";

    QualifiedName(String name) {
        parse(name, "", "");
    }

    QualifiedName(String name, String defaultSchema) {
        parse(name, defaultSchema, "");
    }

    QualifiedName(String name, String defaultSchema, String defaultVersion) {
        parse(name, defaultSchema, defaultVersion);
    }

    public void clear() {
        version = "";
        schema = "";
        name = "";
        fullName = "";
        qualifiedKey = "";
    }

    /**
     * Example: "orders@sales/2" gives version "2", name "orders", schema "sales", key
     * "orders@sales" and full name "orders@sales/2". With default schema "sales", plain "orders"
     * gives the same key.
     */
    public void parse(String name, String defaultSchema, String defaultVersion) {
        clear();

        // Parse version out of name.
        int i = name.indexOf("/");
        if (i >= 0) {
            version = name.substring(i + 1);
            name = name.substring(0, i);
        } else {
            version = defaultVersion;
        }
        this.name = name;

        // Parse schema out of the name.
        i = this.name.indexOf("@");
        if (i >= 0) {
            schema = this.name.substring(i + 1);
            this.name = this.name.substring(0, i);
        } else {
            schema = defaultSchema;
        }

        // Figure out the qualified key.
        if (this.name.length() == 0) {
            qualifiedKey = schema;
        } else if (schema.length() == 0) {
            qualifiedKey = this.name;
        } else {
            qualifiedKey = this.name + "@" + schema;
        }

        // Figure out the full name.
        if (version.length() == 0) {
            fullName = qualifiedKey;
        } else {
            fullName = qualifiedKey + "/" + version;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof QualifiedName) {
            return qualifiedKey.equalsIgnoreCase(((QualifiedName)obj).qualifiedKey);
        } else if (obj instanceof String) {
            return qualifiedKey.equalsIgnoreCase((String)obj);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 0;
        // Each character goes through upper case and then lower case, so keys that are equal under
        // equalsIgnoreCase get the same hash.
        for (int i = 0; i < qualifiedKey.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(qualifiedKey.charAt(i)));
        }
        return h;
    }
}
