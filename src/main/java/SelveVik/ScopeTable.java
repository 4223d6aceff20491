/*
 * Name-to-value table linked to an optional parent; getRoot follows the parent links up to the
 * table whose parent is null.
 */
package SelveVik;

import java.util.Hashtable;

public class ScopeTable extends Hashtable<String, Object>
{
    private final ScopeTable getRoot;
    
    public ScopeTable(final ScopeTable getRoot) {
        this.getRoot = getRoot;
    }
    
    public ScopeTable getRoot() {
        ScopeTable scopeTable;
        for (scopeTable = this; scopeTable.getRoot != null; scopeTable = scopeTable.getRoot) {}
        return scopeTable;
    }
}
