package SelveVik;

/**
 * Wraps each visited result and passes it to the record handler, if one is set.
 */
public class CommandSinkVisitor implements Visitor
{
    private RecordHandler handler = null;

    public CommandSinkVisitor(RecordHandler handler)
    {
        this.handler = handler;
    }
    
    @Override
    public void visit(Context parent, Attribute result) throws CodedException2
    {
        // With no handler, results are dropped.
        if ( handler == null )return;
        RssItemWrapper wrapper = new RssItemWrapper(result);
        // Records passed to the handler are read-only.
        wrapper.setWritable(false);
        handler.handleRecord(wrapper);        
    }
}
