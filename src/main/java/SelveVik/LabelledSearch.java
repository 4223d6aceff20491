package SelveVik;

/**
 * Adds an tag condition to search functions.
 * We are using string constants on the tag object field to represent different modes.
 *
 */
public class LabelledSearch extends FunctionCallExpr
{
    private final String label;

    public LabelledSearch(final String name, final CloneableList<AbstractNode> args, final QueryParts restrictor, String tag)
    {
        super(name, args, restrictor);
        label = tag;
    }

    public LabelledSearch(final String name, final String ns, final CloneableList<AbstractNode> args, final boolean implicit, final QueryParts restrictor, String tag)
    {
        super(name, ns, args, implicit, restrictor);
        label = tag;
    }

    /**
     * This function returns an exact clone of the sql node.
     */
    @Override
    public Object clone()
    {
        LabelledSearch sqlnode = new LabelledSearch(getName(), getNamespace(), getArguments(), isRequired(), getExtraOptions(), label);
        // copyFrom copies the remaining state of this node onto the new one.
        sqlnode.copyFrom(this);
        return sqlnode;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * This property returns true if the SEARCH option specifies 'IGNORE'.
     */
    public boolean isIgnoreCase()
    {
        return StringUtil.equalsIgnoreCase("IGNORE", label);
    }
}
