package SelveVik;

/**
 * Base for jobs that build a result cursor from a column set; setters configure the job before run
 * or buildResult is called.
 */
abstract class AbstractFilterJob
{
    protected final static DateTime bbf_defaults = DateTime.utcNow();
    protected final DatabaseDriverRegistry registry;
    protected final DatabaseValueConverter converter = DatabaseValueConverter.instance;
    protected SqlStatement handler;
    protected ColumnDescriptor[] columns;
    protected String filter;
    protected String alias;
    protected RemotingLogger formatter;
    protected String label;

    protected AbstractFilterJob(DatabaseDriverRegistry registry, ColumnDescriptor[] columns)
    {
        this.registry = registry;
        this.columns = columns;
    }

    public abstract void run();

    public void setHandler(SqlStatement p_handler)
    {
        handler = p_handler;
    }

    public void setFilter(String p_filter)
    {
        filter = p_filter;
    }

    public void setAlias(String p_alias)
    {
        alias = p_alias;
    }

    public void setFormatter(RemotingLogger p_formatter)
    {
        formatter = p_formatter;
    }

    public void setLabel(String p_label)
    {
        label = p_label;
    }

    /**
     * Returns a fresh registry; with a non-empty filter it holds only the matching entry (or
     * nothing if none matches), otherwise every entry of the source registry.
     */
    protected DatabaseDriverRegistry copyConfig()
    {
        if (registry == null)
        {
            return new DatabaseDriverRegistry();
        }
        DatabaseDriverRegistry config = new DatabaseDriverRegistry();
        if (filter != null && filter.length() > 0)
        {
            DatabaseDriverEntry temp = registry.findEntry(filter);
            if (temp != null)
            {
                config.putEntry(temp.name, temp.driver);
            }
        }
        else
        {
            // Copies entry references into the new list, so later changes to the new registry's
            // list leave the source list unchanged.
            config.entries.addAll(registry.entries);
        }
        return config;
    }

    public abstract ResultRowCursor buildResult() throws Exception;
}
