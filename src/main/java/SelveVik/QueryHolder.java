/*
 * Holds a column list and an optional options node, both returned as stored.
 */
package SelveVik;

public class QueryHolder
    implements Copyable
{
    private final CloneableList<NamedTypeBase> query;
    private AbstractNode options;

    public QueryHolder(CloneableList<NamedTypeBase> cols)
    {
        this(cols, null);
    }
    
    public QueryHolder(CloneableList<NamedTypeBase> cols, AbstractNode options)
    {
        query = cols;
        this.options = options;
    }

    public CloneableList<NamedTypeBase> getQuery()
    {
        return query;
    }

    public AbstractNode getOptions()
    {
        return options;
    }


	@Override
	public Object clone()
	{
        // The clone gets the results of clone() on the list and, when present, on options, rather
        // than the original objects.
        QueryHolder clone = new QueryHolder((CloneableList<NamedTypeBase>) query.clone());
        if(options != null)
        {
            clone.options = (AbstractNode) options.clone();
        }
		return clone;
	}

}
