/*
 * Finds the first function call in a select list whose name is one of seven session variable
 * names, matched regardless of case. Nodes that are not SelectQuery, and queries with no such
 * call, give null.
 */
package SelveVik;

/**
 * Recognizes session variable functions.
 */
/*package*/ class SessionVariableFunctions {
    public static String connectionIdKey = "CONNECTION_ID";
    public static String currentUserKey = "CURRENT_USER";
    public static String databaseKey = "DATABASE";
    public static String versionKey = "VERSION";
    public static String scopeIdentityKey = "SCOPE_IDENTITY";
    public static String lastInsertIdKey = "LAST_INSERT_ID";
    public static String userKey = "USER";

    public static String findSessionVariable(final ResultNode query) {
        if (query instanceof SelectQuery) {
            for (final NamedTypeBase column : query.createEntries()) {
                // Only function calls are considered, so a plain column named USER is not matched.
                if (column instanceof FunctionCallExpr) { // Session variables are functions.
                    if (isSessionVariable(column.getLocalName())) {
                        // The name is returned as written in the query, not in its uppercased
                        // form.
                        return column.getLocalName();
                    }
                }
            }
        }
        return null;
    }

    public static boolean isSessionVariable(final String localName) {
        // A null name becomes empty and never matches. For example, "last_insert_id" uppercases to
        // LAST_INSERT_ID, which matches.
        String alias = (localName == null) ? "" : localName.toUpperCase();
        if (alias.equals(connectionIdKey) || alias.equals(currentUserKey) || alias.equals(databaseKey) || alias.equals(versionKey)) {
            return true;
        }
        if (alias.equals(scopeIdentityKey) || alias.equals(lastInsertIdKey) || alias.equals(userKey)) {
            return true;
        }
        return false;
    }
}
