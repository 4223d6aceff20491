/*
 * Declares the calls a remoting protocol implementation must provide to report errors, logins,
 * status, notices, database selection, field info, procedure calls, queries and prepares, on top
 * of the ProxyEventListener methods it inherits.
 */
package SelveVik;

public interface RemotingProtocol extends ProxyEventListener {
    public void sendErrorPacket(int id, String msg);

    public void sendLogin(String userName, int port, String hostName);

    public void sendStatus(int id, String msg);

    public void sendNotice(int id, String msg);

    public void sendSelectDatabase(String databaseName, int port);

    public void sendFieldInfo(int id, String name, String length);

    public void sendProcedureCall(String userName, int port, String hostName, int status, String msg,
                                  int[] intArray);

    public void sendQuery(String userName, int port, String hostName, int status, String msg);

    public void sendPrepare(String userName, int port, String hostName, int id, String msg,
                            int sequenceId, int status);
}
