package SelveVik;

class ProtocolFactory extends ConnectionFactory
{
  public static String mysqlProtocol = "MYSQL";
  public static String tdsProtocol = "TDS";

  // Constructor
  ProtocolFactory()
  {
  }

  /**
   * creates a connection protocol
   * @throws CodedException2 on error
  */
  @Override
  public ConnectionHandler create(String protocolName, String protocolFlavor, DataVisitor dSource)
  throws CodedException2
  {
	// The same empty code is used for every unsupported flavor.
	final String sErorCode = "";
    // Only the flavor selects the handler; protocolName is passed on to send. Anything but
    // "MYSQL" in any case throws.
    if (protocolFlavor.equalsIgnoreCase(mysqlProtocol))
    {
      ConnectionHandler cProtocol = new MySqlServer();
      ((MySqlServer)cProtocol).setListener(dSource);
      ((MySqlServer)cProtocol).registerProviders();
      cProtocol.send(protocolName, new MySqlConnectionFactory());
	  return cProtocol;
    }
    throw RemotingMessages.createException
    (
      sErorCode,
      RemotingMessages.format
      (
      "The {0} protocol is not supported in this version of {1}.",
      new Object[]{protocolFlavor, protocolFlavor + " Remoting JDBC"}
      ),
      new Object[] {}
    );
  }
}
