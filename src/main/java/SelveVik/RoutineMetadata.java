/*
 * Immutable description of a stored routine whose parameter-name list also answers StringLookup
 * queries. The shorter constructors reuse specificName as the name; the static copy helpers and
 * copy build new instances that share the same list.
 */
package SelveVik;

import java.util.List;

public final class RoutineMetadata implements StringLookup {
    private final String catalog;
    private final String schema;
    private final String specificName;
    private final String name;
    private final String returnType;
    private final boolean deterministic;
    private final String comment;
    private final List<String> parameterNames;

    /**
     * The name defaults to specificName and deterministic to false.
     */
    public RoutineMetadata(String catalog, String schema, String specificName, String returnType, String comment, List<String> parameterNames) {
        this(catalog, schema, specificName, specificName, returnType, false, comment, parameterNames);
    }

    /**
     * As above, but with deterministic given by the caller.
     */
    public RoutineMetadata(String catalog, String schema, String specificName, String returnType, boolean deterministic, String comment, List<String> parameterNames) {
        this(catalog, schema, specificName, specificName, returnType, deterministic, comment, parameterNames);
    }

    public RoutineMetadata(String catalog, String schema, String specificName, String name, String returnType, boolean deterministic, String comment, List<String> parameterNames) {
        this.catalog = catalog;
        this.schema = schema;
        this.specificName = specificName;
        this.name = name;
        this.returnType = returnType;
        this.deterministic = deterministic;
        this.comment = comment;
        // The list is stored as passed, not copied; every copy below shares it, so changes to the
        // caller's list show through.
        this.parameterNames = parameterNames;
    }

    /**
     * Keeps the source's name and parameter list and takes every other value from the arguments.
     */
    public static RoutineMetadata copyWithNames(RoutineMetadata source, String catalog, String schema, String specificName, String returnType, boolean deterministic, String comment) {
        return new RoutineMetadata(catalog, schema, specificName, source.name, returnType, deterministic, comment, source.parameterNames);
    }

    /**
     * Like copyWithNames but also replaces the name; only the parameter list comes from the
     * source.
     */
    public static RoutineMetadata copyWithTypes(RoutineMetadata source, String catalog, String schema, String specificName, String name, String returnType, boolean deterministic, String comment) {
        return new RoutineMetadata(catalog, schema, specificName, name, returnType, deterministic, comment, source.parameterNames);
    }

    public String getCatalog() {
        return this.catalog;
    }

    public String getSchema() {
        return this.schema;
    }

    public String getSpecificName() {
        return this.specificName;
    }

    public String getName() {
        return this.name;
    }

    public String getReturnType() {
        return this.returnType;
    }

    /**
     * The routine kind, for example "PROCEDURE" or "FUNCTION", held in the return type field.
     */
    public String getType() {
        return this.returnType;
    }

    public boolean isDeterministic() {
        return this.deterministic;
    }

    public String getComment() {
        return this.comment;
    }

    /**
     * Same result as lookup.
     */
    public String getAttribute(String key) {
        return lookup(key);
    }

    @Override
    public String lookup(String key) {
        // How the key is matched against the parameter-name list is left entirely to
        // NameValueUtil.
        return NameValueUtil.valueOf(this.parameterNames, key);
    }

    @Override
    public String[] listKeys() {
        return NameValueUtil.toArray(this.parameterNames);
    }

    public RoutineMetadata copy() {
        return new RoutineMetadata(this.catalog, this.schema, this.specificName, this.name, this.returnType, this.deterministic, this.comment, this.parameterNames);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns a fresh instance via copy instead of Object.clone, so the class needs no
        // Cloneable marker and this never throws.
        return copy();
    }
}
