/*
 * Base for query model nodes that hold a main table source, names, filters, a label and child
 * function descriptors. Subclasses supply entries through createEntries, which getColumns,
 * getEntryNames and findEntry read on every call. Subclasses may also override the fallback hooks
 * that setWhere and getWhere pass through; here those hooks do nothing and return null. findEntry
 * resolves a column, optionally qualified by a table name or alias, first in the nested query of
 * that table and then among the entries. toString renders the node as SQL through the default
 * DatabaseDriver, and copyFrom gives subclasses a field copy for clone.
 */
package SelveVik;

public abstract class ResultNode implements Copyable, QueryModelElement
{
    protected SqlNodeVisitor owner;
    protected CloneableList<String> names = new CloneableList<String>();
    protected String label;
    protected TableSource root;
    protected CloneableList<NamedValueRef> filters = new CloneableList<NamedValueRef>();
    /**
     * Only read in this class, and copyFrom does not copy it, so a copy starts at 0 unless a
     * subclass sets it.
     */
    protected int count = 0;
    /**
     * Stays null until setChildren is called, so getChildren may return null.
     */
    protected CloneableList<FunctionDescriptor> children = null;

    protected ResultNode(SqlNodeVisitor owner)
    {
        this.owner = owner;
    }

    public SqlNodeVisitor getOwner()
    {
        return owner;
    }

    public TableSource getRoot()
    {
        return root;
    }

    /** The main table: the same as getRoot. */
    public TableSource getTable()
    {
        return getRoot();
    }

    /** The name of the main table, or null when there is none. */
    public String getTableName()
    {
        TableSource table = getRoot();
        return table == null ? null : table.getName();
    }

    public TableSource getPrimaryTable()
    {
        return getRoot();
    }

    public TableSource getQueryNode()
    {
        return getRoot();
    }

    public TableSource getFrom()
    {
        return getRoot();
    }

    public CloneableList<String> getNames()
    {
        return names;
    }

    public abstract void accept(ExpressionVisitor expressionVisitor)
        throws Exception;

    /**
     * Gives a new empty list here; every entry lookup in this class goes through this method.
     */
    public CloneableList<NamedTypeBase> createEntries()
    {
        return new CloneableList<NamedTypeBase>();
    }

    /**
     * Does nothing in this class.
     */
    public void attachEntries(CloneableList<NamedTypeBase> entries)
    {
    }

    /**
     * The node's columns: the entries here. The element type is left open because CREATE TABLE
     * gives column definitions (DdlColumnDefinition) while selects give their items (BoundedRowSet).
     */
    public CloneableList<?> getColumns()
    {
        return createEntries();
    }

    public void setChildren(CloneableList<FunctionDescriptor> children)
    {
        this.children = children;
    }

    public CloneableList<FunctionDescriptor> getChildren()
    {
        return children;
    }

    public AbstractUpdateCommand getFallback()
    {
        return null;
    }

    /**
     * setWhere only forwards to attachFallback, so in this class it has no effect and getWhere
     * keeps returning null.
     */
    public void setWhere(AbstractUpdateCommand command)
    {
        attachFallback(command);
    }

    public void attachFallback(AbstractUpdateCommand command)
    {
    }

    /** The WHERE condition: the same as getFallback. */
    public AbstractUpdateCommand getWhere()
    {
        return getFallback();
    }

    public void detachFallback(AbstractUpdateCommand command)
    {
    }

    /**
     * Collects the local name of each entry, in the order createEntries gives them.
     */
    public CloneableList<String> getEntryNames()
    {
        CloneableList<String> result = new CloneableList<String>();

        for (NamedTypeBase entry : createEntries())
            result.add(entry.getLocalName());

        return result;
    }

    /**
     * Finds an entry by column name, ignoring case, optionally narrowed by a table name or alias
     * in columnRef. A null columnName gives null.
     */
    public NamedTypeBase findEntry(String columnRef, String columnName)
    {
        if (columnName == null)
            return null;

        TableSource tv = null;

        if (columnRef != null && columnRef.length() > 0)
        {
            tv = findTable(columnRef);

            // When the qualifier names a table with a nested query, that query is searched first
            // without a qualifier; if nothing is found there, the search falls through to this
            // node's entries.
            if (tv != null && tv.hasNestedQuery())
            {
                NamedTypeBase result = tv.getNestedQuery().findEntry(null, columnName);

                if (result != null)
                    return result;
            }
        }

        CloneableList<NamedTypeBase> entries = createEntries();

        for (int i = 0; i < entries.size(); ++i)
        {
            NamedTypeBase entry = entries.get(i);

            String localName = entry.getLocalName();
            String namespace = entry.getNamespace();
            TableSource sourceNode = entry.getSourceNode();

            boolean nameMatches = false;

            // With no resolved table every entry is a candidate, and this includes a qualifier
            // that matches no table here.
            if (tv == null)
                nameMatches = true;
            else
            {
                String tableName = tv.getName();
                String tableAlias = tv.getAlias();

                // An entry with no source node always matches. Otherwise its source node's name or
                // alias must equal the qualifier, the table's name or the table's alias, compared
                // case-sensitively.
                if (sourceNode == null)
                    nameMatches = true;
                else if (
                    columnRef.equals(sourceNode.getName())
                    || columnRef.equals(sourceNode.getAlias()))
                {
                    nameMatches = true;
                }
                else if (tableName.equals(sourceNode.getName())
                        || tableName.equals(sourceNode.getAlias()))
                {
                    nameMatches = true;
                }
                else if (tableAlias.equals(sourceNode.getName())
                        || tableAlias.equals(sourceNode.getAlias()))
                {
                    nameMatches = true;
                }
                else
                {
                    nameMatches = false;
                }
            }

            if (!nameMatches)
                continue;

            // NamedColumn entries match on their local name or namespace, and other entries only
            // on their namespace; the first match in list order wins.
            if (entry instanceof NamedColumn)
            {
                if (columnName.equalsIgnoreCase(localName)
                    || columnName.equalsIgnoreCase(namespace))
                {
                    return entry;
                }
            }
            else if (columnName.equalsIgnoreCase(namespace))
            {
                return entry;
            }
        }

        return null;
    }

    /**
     * Returns the root when the qualifier is null or equals the root's alias or name ignoring
     * case, and null otherwise; a null root gives null.
     */
    public TableSource findTable(String columnRef)
    {
        TableSource tv = null;
        TableSource root = getRoot();

        if (root == null || columnRef == null)
            tv = root;
        else if (
            StringUtil.equalsIgnoreCase(columnRef, root.getAlias())
            || StringUtil.equalsIgnoreCase(columnRef, root.getName()))
        {
            tv = root;
        }

        return tv;
    }

    public CloneableList<NamedValueRef> getFilters()
    {
        return filters;
    }

    public void setFilters(CloneableList<NamedValueRef> filters)
    {
        this.filters = filters;
    }

    public int getCount()
    {
        return count;
    }

    /**
     * Uses the explicit label when it has text; otherwise it uses the name of the root's own root
     * table source, or an empty string.
     */
    public String getLabel()
    {
        if (StringUtil.hasText(label))
            return label;

        if (getRoot() != null)
        {
            TableSource in = getRoot().getRoot();

            if (in != null && in.getName() != null)
                return in.getName();
            else
                return "";
        }

        return "";
    }

    public void setRoot(TableSource root)
    {
        this.root = root;
    }

    /** Sets the main table: the same as setRoot. */
    public void setTable(TableSource table)
    {
        setRoot(table);
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public boolean isReadOnly()
    {
        return false;
    }

    public boolean isHidden()
    {
        return false;
    }

    /** Whether duplicate rows are dropped (SELECT DISTINCT); only a select can say so. */
    public boolean isDistinct()
    {
        return false;
    }

    @Override
    public abstract Object clone();

    /**
     * Copies fields for clone. names is cloned, filters becomes a new list holding the same
     * NamedValueRef objects, owner, root and children are shared, and count is not copied.
     */
    protected void copyFrom(ResultNode src)
    {
        owner = src.owner;
        names = src.names == null ? null : (CloneableList<String>) src.names.clone();
        label = src.label;
        root = src.root;
        children = src.children;

        if (src.filters == null)
            filters = null;
        else
        {
            filters = new CloneableList<NamedValueRef>();

            for (NamedValueRef pair : src.filters)
                filters.add(pair);
        }
    }

    @Override
    public String toString()
    {
        try
        {
            // Renders SQL with a fresh default driver; any failure in these steps returns the
            // exception's message instead of throwing.
            DatabaseDriver dialect = DatabaseDriver.createDefault();
            dialect.applyCommand(this);
            return dialect.getGeneratedSql();
        }
        catch (Exception e)
        {
            return StringUtil.getMessage(e);
        }
    }
}
