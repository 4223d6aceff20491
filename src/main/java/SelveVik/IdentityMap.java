package SelveVik;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Merges routine parameter lists from several lookups (procedures and functions) into one. A
 * parameter's identity is its catalog, schema, routine, specific name, name and direction, with
 * case ignored like every other name of the driver.
 */
public class IdentityMap {
    /** resolve keeps every parameter added, in order. */
    public static final int MODE_ALL = 1;
    /** resolve keeps the first parameter of each identity and drops the later repeats. */
    public static final int MODE_UNIQUE = 2;

    private final List<ProcedureColumn> added = new ArrayList<ProcedureColumn>();
    private List<ProcedureColumn> resolved = null;
    private int mode = MODE_ALL;

    public void add(ProcedureColumn[] columns) {
        if (columns == null)
            return;
        for (ProcedureColumn column : columns) {
            if (column != null)
                added.add(column);
        }
        resolved = null;
    }

    public boolean isEmpty() {
        return added.isEmpty();
    }

    public void setMode(int mode) {
        this.mode = mode;
        resolved = null;
    }

    public void resolve() {
        if (mode != MODE_UNIQUE) {
            resolved = new ArrayList<ProcedureColumn>(added);
            return;
        }
        LinkedHashMap<String, ProcedureColumn> unique = new LinkedHashMap<String, ProcedureColumn>();
        for (ProcedureColumn column : added) {
            String key = identityOf(column);
            if (!unique.containsKey(key))
                unique.put(key, column);
        }
        resolved = new ArrayList<ProcedureColumn>(unique.values());
    }

    /**
     * The merged parameters; resolves first when resolve was not called since the last change.
     */
    public ProcedureColumn[] toArray() {
        if (resolved == null)
            resolve();
        return resolved.toArray(new ProcedureColumn[resolved.size()]);
    }

    // getPath/getUser/getPassword/getRealm/getNonce/getTimeout hold catalog, schema, routine,
    // specific name, parameter name and direction (see ProcedureParametersTable).
    private static String identityOf(ProcedureColumn column) {
        StringBuilder key = new StringBuilder();
        for (String part : new String[] { column.getPath(), column.getUser(), column.getPassword(),
                column.getRealm(), column.getNonce() }) {
            key.append(part == null ? "" : part.toLowerCase(Locale.ROOT)).append('\u0000');
        }
        return key.append(column.getTimeout()).toString();
    }
}
