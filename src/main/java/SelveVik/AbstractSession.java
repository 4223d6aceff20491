package SelveVik;

import java.util.Hashtable;

/**
 * Defines the abstract connection session.
 */
public abstract class AbstractSession implements CloseableRecordSource
{
    protected DatabaseMetaDataImpl context;
    protected ScriptLoader factory;
    protected ScriptContext settings;
    protected Object owner;
    protected Hashtable properties;
    
    /**
     * Construct an instance
     * @param factory the factory that provides the context.
     * @param settings the settings reader.
     * @param owner the optional owner.
     * @param properties the optional custom properties.
     */
    protected AbstractSession(
        ScriptLoader factory, 
        ScriptContext settings,
        Object owner, 
        Hashtable properties)
    {
        this.settings = settings;
        this.owner = owner;
        this.properties = properties;
        this.factory = factory;
        // factory must be non-null, because getEngine is called on it here; the other arguments
        // may be null.
        this.context = this.factory.getEngine();
    }
    
    /**
     * Gets the cache context.
     * @return the cache context. 
     */
    public DatabaseMetaDataImpl getContext()
    {
        return this.context;
    }
}
