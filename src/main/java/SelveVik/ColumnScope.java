package SelveVik;

/**
 * Holds a binding between column name, table name, and DdlColumnDefinition
 */
public final class ColumnScope implements Copyable {

    private final FunctionCallExpr function;
    private final String alias;
    private final CloneableList<DdlColumnDefinition> columns;
    private final ColumnScope parent;

    public ColumnScope(FunctionCallExpr table, String tableAlias, 
                        CloneableList<DdlColumnDefinition> columns, ColumnScope parent) {
        this.function = table;
        this.alias = tableAlias;
        this.columns = columns;
        this.parent = parent;
    }

    public FunctionCallExpr getTable() {
        return function;
    }

    public String getAlias() {
        return alias;
    }

    public ColumnScope getParent() {
        return parent;
    }

    public CloneableList<DdlColumnDefinition> getColumns() {
        return columns;
    }

    /**
     * Returns the first match, ignoring case, or null when none matches.
     */
    public DdlColumnDefinition findColumn(String name) {
        for (DdlColumnDefinition column: columns) {
            if (StringUtil.equalsIgnoreCase(name, column.name)) {
                return column;
            }
        }
        return null;
    }

    /**
     * Returns the column definition when the reference belongs to this table alias.
     **/
    public DdlColumnDefinition findColumnByRef(NamedTypeBase reference) {
        DdlColumnDefinition result = null;

        String qualifier = "";
        TableSource table = reference.getSourceNode();
        if (table != null) {
            qualifier = table.getAlias();
        }

        // A qualified reference matches only when its qualifier equals this scope's alias,
        // ignoring case; an unqualified reference is looked up by column name alone.
        if (!StringUtil.isEmpty(qualifier)) {
            if (StringUtil.equalsIgnoreCase(qualifier, alias)) {
                result = findColumn(reference.getLocalName());
            }
        } else {
            result = findColumn(reference.getLocalName());
        }

        return result;
    }

    /**
     * Returns true when this is a column belonging to this table alias.
     **/
    public boolean hasColumn(NamedTypeBase reference, boolean tableRef) {
        DdlColumnDefinition column = findColumnByRef(reference);
        // Parent scopes are searched only when tableRef is true, walking up until a scope owns the
        // column or the chain ends.
        if (column == null && tableRef && parent != null) {
            return parent.hasColumn(reference, tableRef);
        }
        return column != null;
    }

    @Override
    public Object clone() {
        // The column list and the parent are shared with the copy, not duplicated.
        return new ColumnScope(function, alias, columns, parent);
    }
    
    /**
     * @return table name reference for this scope
     */
    public TableSource toTableRef() {
        return TableSource.of(alias);
    }

    // The names TableFunctionPlanner uses: the chain of applied functions runs through parent.

    public ColumnScope getNext() {
        return parent;
    }

    public boolean containsColumn(NamedTypeBase reference, boolean tableRef) {
        return hasColumn(reference, tableRef);
    }

    public CloneableList<DdlColumnDefinition> getColumnDefinitions() {
        return columns;
    }
}
