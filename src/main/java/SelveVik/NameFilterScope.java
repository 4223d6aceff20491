/*
 * Copy of a SelectQuery that also carries a column list, an include-all flag, a scope mode and a
 * set of lower-cased table aliases. Copying from another NameFilterScope takes its flag and mode,
 * clones its column list and copies its aliases into a new HashSet, so adding aliases to the copy
 * leaves the source's set alone. The one-argument constructor given any other query starts with
 * include-all true, mode None and an empty column list.
 */
package SelveVik;

import java.util.HashSet;
import java.util.Iterator;

class NameFilterScope extends SelectQuery {
    private CloneableList<NamedTypeBase> columnSet = new CloneableList<>();
    private boolean includeAll;
    private ScopeMode mode = ScopeMode.None;
    private HashSet<String> names2;

    public NameFilterScope(SelectQuery source) {
        this(source,
                source instanceof NameFilterScope ? ((NameFilterScope) source).includeAll : true,
                source instanceof NameFilterScope ? ((NameFilterScope) source).mode : ScopeMode.None);
    }

    public NameFilterScope(SelectQuery source, boolean includeAll, ScopeMode mode) {
        super(source.getOwner());
        this.includeAll = includeAll;
        this.mode = mode;
        // Runs after the fields are set and replaces the initial empty column list.
        this.copyFrom(source);
    }

    public CloneableList<NamedTypeBase> getColumnSet() {
        return this.columnSet;
    }

    @Override
    public Object clone() {
        return new NameFilterScope(this);
    }

    @Override
    protected void copyFrom(ResultNode source) {
        super.copyFrom(source);
        if (source instanceof NameFilterScope) {
            this.columnSet = (CloneableList<NamedTypeBase>) ((NameFilterScope) source).columnSet.clone();
            if (((NameFilterScope) source).names2 != null) {
                this.names2 = new HashSet();
                Iterator<String> iter = ((NameFilterScope) source).names2.iterator();

                while (iter.hasNext()) {
                    this.names2.add((iter.next()));
                }
            }
        } else {
            this.columnSet = new CloneableList<>();
        }

    }

    public boolean isIncludeAll() {
        return this.includeAll;
    }

    public boolean isNone() {
        return this.mode == ScopeMode.None;
    }

    public boolean isFull() {
        return this.mode == ScopeMode.Full;
    }

    public void addName(TableSource name) {
        // The set is created even when the alias is null, though nothing is added then.
        if (this.names2 == null) {
            this.names2 = new HashSet();
        }

        String alias = name.getAlias();
        if (alias != null) {
            this.names2.add(alias.toLowerCase());
        }

    }

    /**
     * Case-insensitive: after addName with alias Orders, an alias of ORDERS is found; no set or a
     * null alias gives false.
     */
    public boolean containsName(TableSource name) {
        return this.names2 == null ? false
                : (name.getAlias() == null ? false
                : this.names2.contains(name.getAlias().toLowerCase()));
    }

    enum ScopeMode {
        /**
         * Immediate is the mode for which both isNone and isFull return false.
         */
        None, Full, Immediate,
    }
}
