package SelveVik;

/**
 * Callback interface for a query protocol. It covers option, catalog and query requests with their
 * matching responses, catalog updates, path and typed-data events, and a bare notification.
 */
public interface QueryListener {

    void onOptionRequest(String proxyFunc, String intent, int option, String params);
    void onCatalogRequest(String proxyFunc, String catelog, String dbName);
    void onNotify();

    void onOptionResponse(String proxyFunc, String intent, int option, String params);

    void onTypedData(int type,String data);
    void onPathRequest(String intent,String rawPath);
    void onQueryRequest(String proxyFunc, String intent, String dbName, String params);
    void onCatalogResponse(String proxyFunc, String catelog, String dbName);
    void onCatalogUpdate(String proxyFunc, String catelog, String dbName);    

    void onPath(String rawPath);
    void onQueryResponse(String proxyFunc, String intent, String dbName, String params);
    /**
     * Receives the connection parameters, including the user name and password, as plain strings
     * along with the host and port.
     */
    void onConnect( int type,String host, int port, String queryString, String server, String user, String passwd, int la);
}
