package SelveVik;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Contains a data source configuration.
 *
 */
public class DataSourceConfig extends CacheConnectionBase
{
    /**
     * Create date of the data connection configuration.
     */
    private long createdTime = System.currentTimeMillis();
    
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private int retryCount;
    
    /**
     * Last access time.
     */
    private long lastAccessTime;

    /**
     * Is driver based configuration only or not.
     */
    private boolean driverConfigOnly;

    private ConnectionPool config;
    
    public DataSourceConfig(String name)
    {
        super(name);
    }    

    @Override
    public ColumnResolver createResolver()
    {
        return new StatementBuilder();
    }

    /**
     * Is driver based configuration only or not.     
     */
    public boolean isDriverConfigOnly()
    {
        return this.driverConfigOnly;
    }
    
    public long getCreatedTime()
    {
    	return this.createdTime;
    }
    
    public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public long getLastAccessTime()
    {
        return lastAccessTime;
    }

    public void setLastAccessTime(long lastAccessTime)
    {
        this.lastAccessTime = lastAccessTime;
    }

    /**
     * @return the config
     */
    public ConnectionPool getConnectionPool() 
    {
        return this.config;
    }

    /**
     * @param config the config to set
     */
    public void setConfig(ConnectionPool config) 
    {
        this.config = config;
        // Setting a pool counts as an access; the user and URL are copied from it, so config must
        // not be null.
        this.setLastAccessTime(System.currentTimeMillis());

        // Set user
        setUser(this.config.getUser());
        
        // Set connection string
        setConnectionString(this.config.getUrl());
    }

	/**
	 * Apply configuration from connection.
	 * 
	 * @param pool the connection pool configuration.
	 */
    public void applyConfig(ConnectionPool pool) 
    {
    	Hashtable attributes = pool.getAttributes();
    	
    	// With no attributes, the pool's properties are applied and the resulting settings are
    	// written back as the pool's attributes; otherwise the attributes replace the settings.
    	if(attributes == null) {
    		Hashtable properties = pool.getProperties();
            Enumeration keys = properties.keys();
            while (keys.hasMoreElements()) {
                String name=(String) keys.nextElement();
                setProperty(name, (String) properties.get(name));
            }
            // Store the resulting settings back on the pool
            {
	            Hashtable columns = new Hashtable();
	            Enumeration columnKeys = this.properties.keys();
	            while (columnKeys.hasMoreElements()) {
	            	String jsonName=(String) columnKeys.nextElement();
	            	columns.put(jsonName, this.properties.get(jsonName));
	            }
	            pool.setAttributes(columns);
            }
    	}
    	else {
    		replaceSettings(attributes);
    	}
        
        // The property key is looked up in lower case, "driverconfigonly", and defaults to false.
        if (StringUtil.parseBoolean((String) pool.getProperties().get("DriverConfigOnly".toLowerCase()), false))
        {
        	this.driverConfigOnly = true;
        }
    }

	public void replaceSettings(Hashtable columns) {
		// Replaces the settings rather than merging, so keys absent from the columns are dropped.
		this.properties.clear();
		Enumeration columnKeys = columns.keys();
		while (columnKeys.hasMoreElements()) {
			String jsonName=(String) columnKeys.nextElement();
			properties.put(jsonName, columns.get(jsonName));
		}
	}
}
