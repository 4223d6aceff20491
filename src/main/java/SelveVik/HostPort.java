package SelveVik;

// Option that delegates acceptance checks and carries a host and port
final class HostPort extends Option{
	
	//委托
	private final Option delegate;
	private String host;
	private int port;
	
	/**
	 * The name is passed to Option, but Option receives null as its second argument; host and port
	 * start as null and 0.
	 */
	public HostPort(String name, Option delegate)
	{
		super(name,null);
		this.delegate = delegate;
	}
	
	 public void setHost(String host)
    {
        this.host = host;
    }

    public String getHost()
    {
        return host;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    @Override
    public void setPriority(int priority)
    {
    }
    
    @Override
    public void apply(Privilege column){
    }

    @Override
    public boolean accepts(Privilege column) throws Exception
    {
        return delegate.accepts(column);
    }

    @Override
    public Option copy()
    {
        // Returns this same instance rather than a new object, so every copy and clone shares host
        // and the delegate.
        return this;
    }

    @Override
    public String toString()
    {
        // Prints "null" for a host that was never set; port stays 0 until it is set.
        return getName()+"@"+host+":"+port;
    }
    
    public String toAddress(){
    	return host+":"+port;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }

}
