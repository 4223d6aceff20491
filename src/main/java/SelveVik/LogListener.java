package SelveVik;

/**
 * The interface for listening to driver events.
 */
public interface LogListener
{
    /**
     * Sends a log message.
     * @param logLevel The log level.
     * @param message A log message.
     */
    public void onLog(int logLevel, String message);
     
    /**
     * Connection is established.
     * @param charsetName Charset of connection.
     * @param user User.
     * @param databaseName Database name.
     * @param extra Extra connection parameters.
     */
    public void onConnect(String charsetName, String user, String databaseName, String[] extra);
    
    /**
     * Reports an error.
     * @param message The error string.
     */
    public void onError(String message);
    
}
