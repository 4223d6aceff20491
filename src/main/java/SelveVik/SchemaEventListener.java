package SelveVik;

/**
 * The FTP server's events as ParserEventForwarder passes them to the application: the
 * SchemaEventSink events, with the connection's blob, value and table events as addBlob, addEntry
 * and addRecord.
 */
public interface SchemaEventListener
{
	void addEntry(String instanceName, String thing, String dropThing, String[] blockThing);
	void dropEntry(String sql);
	void addFlags(String bindToServer, int port, boolean[] maxRequests);
	void addEntry(String newHostname, String newEndpointGuid, String newUsername, boolean useNewHost, int[] neighbourPorts, String[] neighbourStrings);
	void addEntry(String beaconNeighbourIp, String beaconNeighbourGuid, boolean useNewHost, int[] neighbourPorts, String[] neighbourStrings);
	void addEntry(String hostname, String endpointGuid, String username, boolean byIp, String[] portmapRecord, String[] quota, int[] counters, String[] serverStrings);
	void removeEntry(String newHostname, String newUsername, boolean useNewHost, int[] neighbourPorts, String[] neighbourStrings);
	void onClientDisconnected(String name);
	void addEntry(String src, String dst, int options, int numPacketsToSend, String filename);
	void addEntry(String src, int options, String filename);
	void replaceEntry(String bindToServer, String realm, boolean jointcastEnabled, int[] neighbourPorts, String[] neighbourStrings);
	void addEntry(String name, String time, long requestCount, boolean anonymous, String[] accept, int[] statuses, String[] authmeths);
	void removeEntry(String name, String methods, boolean auth, String[] accept, int[] statuses, String[] authmeths);
	void addEntry(String name, String time, boolean auth, String[] methods, int[] statuses, String[] authmeths);
	void removeEntry(String newHostname, String newPort, String newConfidenceStr, boolean ok, int[] neighbourPorts, String[] neighbourStrings);
	void addEntry(String name, String time, long requestCount, boolean anonymous, boolean reply, boolean no, String[] accept, int[] statuses, String[] authmeths);
	void addEntry(String namespace, int grouping, String tablename, String columnname);
	void removeEntry(String namespace, int figlevel, String config);
	void addBlob(String date, byte[] start, String end, String type, String jobnumber, boolean[] jobs);
	void addRecord(String date, String start, String end, int[] type, String[] jobnumber, String[] jobs, String[] possibleTypes);
	void addEntry(String namespace, String tablename);
	void addEntry(String namespace, String tablename, int grouping);
	void addBlob(String namespace, String tablename, int grouping, long minSeconds, byte[] maxSeconds);
	void addEntry(String hostname, String username, int port_num, String credProviderId, String endpointGuid, String[] directives, String[] names, boolean[] args);
}
