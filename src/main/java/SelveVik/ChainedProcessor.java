/*
 * Base link of a processor chain. Each link walks the SELECT parts of a statement, descending both
 * sides of composite selects down to single SelectQuery nodes, then hands the statement to its
 * parent. The link that is called handles the statement before its parent does, and the root
 * returns the statement. A logger or name set on one link is also set on every parent.
 */
package SelveVik;

/**
 * Represents a handler in a processing chain.
 * The handler receives a query, optionally processes its select statements
 * and then passes the query on to its parent handler.
 */
public abstract class ChainedProcessor
{
    protected final ChainedProcessor parent;
    protected RemotingLogger logger;
    protected String name;

    protected ChainedProcessor(final ChainedProcessor base)
    {
        parent = base;
    }

    public SqlStatement process(SqlStatement query)
    {
        if (query.asSelect() != null)
            try {
                dispatch(query.asSelect());
            } catch (Exception error) {
                if (logger != null)
                    logger.log(2, name, StringUtil.getMessage(error));
            }
        if (parent != null)
            return parent.process(query);
        else
            return query;
    }

    protected void dispatch(final BoundedRowSet source) throws Exception
    {
        if (source instanceof CompositeSelect) {
            dispatch(((CompositeSelect) source).getLeftSource());
            dispatch(((CompositeSelect) source).getRightSource());
        } else if (source instanceof SelectQuery)
            handleNode((SelectQuery) source);
    }

    protected void handleNode(final SelectQuery node) throws Exception
    {

    }

    public void setLogger(RemotingLogger logger)
    {
        this.logger = logger;
        if (parent != null)
            parent.setLogger(logger);
    }

    public void setName(String name)
    {
        this.name = name;
        if (parent != null)
            parent.setName(name);
    }
}
