package SelveVik;

public abstract class ProviderBase
{
  public static String ec2InstanceId = null;
  public static boolean usingEc2 = false;
  public static boolean initialized = false;
  public static final Object nullMarker = new String(new char[] {'\u0000'});

  // script context created for this provider

  public ScriptContext connection = null;

  private static RequestSession connectionManager = null;
  private java.util.Vector items = null;
  private boolean ready = false;
  private ClassResolver2 settings = null;
  private int poolSize = 8;

  /**
   * Creates the shared connection manager once and stores the server settings
   */
  private void initManager(String path, String jars, ClassResolver2 serverConfig) throws CodedException2
  {
    if(connectionManager == null)
    {
      synchronized("v2")
      {
        if(connectionManager == null)
        {
            connectionManager = new RequestSession(path,jars);           
        }
      }
    }

    this.settings = serverConfig;
  }

/**
 * getEc2InstanceId method asks the instance metadata service for the EC2 instance id.
 * The result is cached; it is empty when the machine is not running on EC2.
 */
   public static String getEc2InstanceId()
   {
        if( ScriptConstants.ec2InstanceId == null )
        {
          try
          {
             ClientConfigWrapper osc = new ClientConfigWrapper(null,  new Object() );
             
              osc.setIndex(10);

              if(StringUtil.parseBooleanStrict(osc.resolve("UseManagedSecurityAPI"), false))
              {
                  ;
              }
              else
              {
                  osc.setTimeout( 1 );
              }

              osc.setOwner("http://169.254.169.254/latest/meta-data/instance-id" );

              String instanceId = (new String(osc.getSecret()) ).trim();
              
              if(!NameUtil.isEmpty(instanceId))
              {
                ScriptConstants.ec2InstanceId = instanceId;

                if(connectionManager != null && connectionManager.getConnector() != null)
                {
                   connectionManager.getConnector().logMessage("info","Get EC2 instance ID: " + instanceId);
                }
              }
              else
              {
                ScriptConstants.ec2InstanceId = "";
              }
          }
          catch(Exception e)
          {
              ScriptConstants.ec2InstanceId = ""; // cache info to prevent repeated tries !

              if(connectionManager != null && connectionManager.getConnector() != null)
              {
                  connectionManager.getConnector().logMessage("info","This machine is not running on EC2: " + e.getMessage());
              }
          }
        }

      return(ScriptConstants.ec2InstanceId);
   }

/**
 * Uses the current server's working directory and its WEB-INF/lib folder, if there is a server
 */
  public ProviderBase() throws CodedException2
  {
       String workingDirectory = ".";
       String fullPath = null;
       
     SessionContext sc = ThreadContext.current();
     
     if( sc != null )
     {
        workingDirectory = sc.getSetting("~");
        
        String libDirectory = NameUtil.resolveRelative(workingDirectory,"WEB-INF"); 
        fullPath =  NameUtil.resolveRelative(libDirectory,"lib");
     }
     
     initManager( workingDirectory,fullPath,null);     
   
       CommandSinkVisitor ctx = new CommandSinkVisitor(null);
       
       connection = connectionManager.execute(ctx, null, null, settings, poolSize );
  }

  public ProviderBase(String path, String jars, ClassResolver2 serverConfig, int poolSize) throws CodedException2
  {
    this.poolSize = poolSize;

    initManager(path,jars,serverConfig);

     CommandSinkVisitor ctx = new CommandSinkVisitor(null);
     connection = connectionManager.execute(ctx, null, null, serverConfig, this.poolSize );
  }

  public ScriptContext newConnection() throws CodedException2
  {
     CommandSinkVisitor ctx = new CommandSinkVisitor(null);
     return( connectionManager.execute(ctx, null, null, settings, poolSize) );
  }

  public ScriptContext getConnection()
  {
     return( connection );
  }

  public static String getManagerInfo()
  {
     return(connectionManager == null ? "" : connectionManager.getConfig());
  }

  public static void addEntries(Context app, ScriptItemProvider... items)
  {
        for(int i=0; i < items.length; i++)
        {
          ScriptItemProvider validator = items[i];

          app.options.items.add( validator.getName());
          app.getItems().put( validator.getName() , new ResolverAttribute(validator) );
        }
  }
}
