/*
 * Owns an FtpServer that reports its events back through this object, and relays each
 * SchemaEventSink callback to an optional SchemaEventListener. The constructor builds the server
 * with this forwarder as its callback target, and also as its lock unless another lock object is
 * passed, then applies fixed defaults while initializing is set. Most callbacks go to the listener
 * method with the same name and arguments; onBlob, onTable and onValue go to addBlob, addRecord
 * and addEntry instead. getValue and config read a setting from the server and turn a
 * ProtocolException into CryptoRuntimeException.
 */
package SelveVik;

public class ParserEventForwarder implements SchemaEventSink {
	/**
	 * Created once in the constructor and used by getValue for every setting lookup.
	 */
	private FtpServer parser = null;
	/**
	 * May stay null, in which case every callback is dropped.
	 */
	private SchemaEventListener listener = null;

	public ParserEventForwarder() {
		// With no listener, events are discarded and only the setting lookups have an effect.
		this(null);
	}

	public ParserEventForwarder(SchemaEventListener listener) {
		this(listener, null);
	}

	/**
	 * syncObj is the lock object handed to the server; null means the forwarder itself.
	 */
	public ParserEventForwarder(SchemaEventListener listener, Object syncObj) {
		this.listener = listener;
		try {
			parser = new FtpServer(this, syncObj == null ? this : syncObj);
			// The setters run with initializing true, and it is cleared afterwards even when one
			// of them throws: that ProtocolException is caught and ignored, and the setters after
			// it are skipped.
			parser.initializing = true;
			parser.setActive(false);
			parser.setFlags(0);
			parser.setLocalPort(0x15);
			parser.setSslEnabled(false);
			parser.setSslStartMode(3);
		} catch (ProtocolException ex) {
		}
		parser.initializing = false;
	}

	public String getValue(String variable) {
		try {
			// The setting is looked up by name on the server; a ProtocolException is rethrown
			// wrapped in CryptoRuntimeException.
			return parser.getConfigValueByName(variable);
		} catch (ProtocolException ex) {
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * @see SchemaEventSink#addEntry(String, String, String, String[])
	 */
	@Override
	public void addEntry(String instanceName, String thing, String dropThing, String[] blockThing) {
		// Each relay checks the listener first, so a forwarder built without one ignores the
		// event.
		if (listener != null)
			listener.addEntry(instanceName, thing, dropThing, blockThing);
	}

	/**
	 * @see SchemaEventSink#dropEntry(String)
	 */
	@Override
	public void dropEntry(String sql) {
		if (listener != null)
			listener.dropEntry(sql);
	}

	/**
	 * @see SchemaEventSink#addFlags(String, int, boolean[])
	 */
	@Override
	public void addFlags(String bindToServer, int port, boolean[] maxRequests) {
		// The boolean array is passed by reference, so values the listener stores in it are
		// visible to the code that raised the event.
		if (listener != null)
			listener.addFlags(bindToServer, port, maxRequests);
	}

	/**
	 * @see SchemaEventSink#addEntry(String, String, String, boolean, int[],
	 *      String[])
	 */
	@Override
	public void addEntry(String newHostname, String newEndpointGuid, String newUsername, boolean useNewHost,
			int[] neighbourPorts, String[] neighbourStrings) {
		// All six arguments go through in the same order; the arrays are handed on, not copied.
		if (listener != null)
			listener.addEntry(newHostname, newEndpointGuid, newUsername, useNewHost, neighbourPorts, neighbourStrings);
	}

	/**
	 * @see SchemaEventSink#addEntry(String, String, boolean, int[], String[])
	 */
	@Override
	public void addEntry(String beaconNeighbourIp, String beaconNeighbourGuid, boolean useNewHost, int[] neighbourPorts,
			String[] neighbourStrings) {
		// This five-argument overload is told apart from the others only by its parameter types.
		if (listener != null)
			listener.addEntry(beaconNeighbourIp, beaconNeighbourGuid, useNewHost, neighbourPorts, neighbourStrings);
	}

	/**
	 * @see SchemaEventSink#addEntry(String, String, String, boolean, String[],
	 *      String[], int[], String[])
	 */
	@Override
	public void addEntry(String hostname, String endpointGuid, String username, boolean byIp, String[] portmapRecord,
			String[] quota, int[] counters, String[] serverStrings) {
		// In this eight-argument overload, every argument, including the three arrays, reaches the
		// listener unchanged.
		if (listener != null)
			listener.addEntry(hostname, endpointGuid, username, byIp, portmapRecord, quota, counters, serverStrings);
	}

	/**
	 * @see SchemaEventSink#removeEntry(String, String, boolean, int[], String[])
	 */
	@Override
	public void removeEntry(String newHostname, String newUsername, boolean useNewHost, int[] neighbourPorts,
			String[] neighbourStrings) {
		// Removal events use the listener's removeEntry overload with the matching parameter
		// types.
		if (listener != null)
			listener.removeEntry(newHostname, newUsername, useNewHost, neighbourPorts, neighbourStrings);
	}

	/**
	 * @see SchemaEventSink#onClientDisconnected(String)
	 */
	@Override
	public void onClientDisconnected(String name) {
		if (listener != null)
			listener.onClientDisconnected(name);
	}

	/**
	 * @see SchemaEventSink#addEntry(String, String, int, int, String)
	 */
	@Override
	public void addEntry(String src, String dst, int options, int numPacketsToSend, String filename) {
		// Goes to the addEntry overload that takes two strings, two ints and a string.
		if (listener != null)
			listener.addEntry(src, dst, options, numPacketsToSend, filename);
	}

	/**
	 * @see SchemaEventSink#addEntry(String, int, String)
	 */
	@Override
	public void addEntry(String src, int options, String filename) {
		if (listener != null)
			listener.addEntry(src, options, filename);
	}

	/**
	 * @see SchemaEventSink#replaceEntry(String, String, boolean, int[],
	 *      String[])
	 */
	@Override
	public void replaceEntry(String bindToServer, String realm, boolean jointcastEnabled, int[] neighbourPorts,
			String[] neighbourStrings) {
		if (listener != null)
			listener.replaceEntry(bindToServer, realm, jointcastEnabled, neighbourPorts, neighbourStrings);
	}

	/**
	 * @see SchemaEventSink#addEntry(String, String, long, boolean, String[],
	 *      int[], String[])
	 */
	@Override
	public void addEntry(String name, String time, long requestCount, boolean anonymous, String[] accept,
			int[] statuses, String[] authmeths) {
		// This overload carries a long count; the listener receives the same seven arguments.
		if (listener != null)
			listener.addEntry(name, time, requestCount, anonymous, accept, statuses, authmeths);
	}

	/**
	 * @see SchemaEventSink#removeEntry(String, String, boolean, String[],
	 *      int[], String[])
	 */
	@Override
	public void removeEntry(String name, String methods, boolean auth, String[] accept, int[] statuses,
			String[] authmeths) {
		if (listener != null)
			listener.removeEntry(name, methods, auth, accept, statuses, authmeths);
	}

	/**
	 * @see SchemaEventSink#addEntry(String, String, boolean, String[], int[],
	 *      String[])
	 */
	@Override
	public void addEntry(String name, String time, boolean auth, String[] methods, int[] statuses, String[] authmeths) {
		// Differs from the seven-argument addEntry only by having no long count.
		if (listener != null)
			listener.addEntry(name, time, auth, methods, statuses, authmeths);
	}

	/**
	 * @see SchemaEventSink#removeEntry(String, String, String, boolean, int[],
	 *      String[])
	 */
	@Override
	public void removeEntry(String newHostname, String newPort, String newConfidenceStr, boolean ok, int[] neighbourPorts,
			String[] neighbourStrings) {
		// Here three string parameters come first, unlike the other removeEntry overloads.
		if (listener != null)
			listener.removeEntry(newHostname, newPort, newConfidenceStr, ok, neighbourPorts, neighbourStrings);
	}

	/**
	 * @see SchemaEventSink#addEntry(String, String, long, boolean, boolean,
	 *      boolean, String[], int[], String[])
	 */
	@Override
	public void addEntry(String name, String time, long requestCount, boolean anonymous, boolean reply, boolean no,
			String[] accept, int[] statuses, String[] authmeths) {
		// In this nine-argument overload, the three booleans keep their order when forwarded.
		if (listener != null)
			listener.addEntry(name, time, requestCount, anonymous, reply, no, accept, statuses, authmeths);
	}

	/**
	 * @see SchemaEventSink#addEntry(String, int, String, String)
	 */
	@Override
	public void addEntry(String namespace, int grouping, String tablename, String columnname) {
		if (listener != null)
			listener.addEntry(namespace, grouping, tablename, columnname);
	}

	/**
	 * @see SchemaEventSink#removeEntry(String, int, String)
	 */
	@Override
	public void removeEntry(String namespace, int figlevel, String config) {
		if (listener != null)
			listener.removeEntry(namespace, figlevel, config);
	}

	/**
	 * @see SchemaEventSink#addBlob(String, byte[], String, String, String,
	 *      boolean[])
	 */
	@Override
	public void onBlob(String date, byte[] start, String end, String type, String jobnumber, boolean[] jobs) {
		// An onBlob event reaches the listener as addBlob; the byte array and the boolean array
		// are passed through.
		if (listener != null)
			listener.addBlob(date, start, end, type, jobnumber, jobs);
	}

	/**
	 * @see SchemaEventSink#addRecord(String, String, String, int[], String[],
	 *      String[], String[])
	 */
	@Override
	public void onTable(String date, String start, String end, int[] type, String[] jobnumber, String[] jobs, String[] possibleTypes) {
		// An onTable event reaches the listener as addRecord.
		if (listener != null)
			listener.addRecord(date, start, end, type, jobnumber, jobs, possibleTypes);
	}

	/**
	 * @see SchemaEventSink#addEntry(String, String)
	 */
	@Override
	public void onValue(String namespace, String tablename) {
		// An onValue event reaches the listener as the two-string addEntry.
		if (listener != null)
			listener.addEntry(namespace, tablename);
	}

	/**
	 * @see SchemaEventSink#addEntry(String, String, int)
	 */
	@Override
	public void addEntry(String namespace, String tablename, int grouping) {
		if (listener != null)
			listener.addEntry(namespace, tablename, grouping);
	}

	/**
	 * @see SchemaEventSink#addBlob(String, String, int, long, byte[])
	 */
	@Override
	public void addBlob(String namespace, String tablename, int grouping, long minSeconds, byte[] maxSeconds) {
		if (listener != null)
			listener.addBlob(namespace, tablename, grouping, minSeconds, maxSeconds);
	}

	/**
	 * @see SchemaEventSink#addEntry(String, String, int, String, String,
	 *      String[], String[], boolean[])
	 */
	@Override
	public void addEntry(String hostname, String username, int port_num, String credProviderId, String endpointGuid,
			String[] directives, String[] names, boolean[] args) {
		if (listener != null)
			listener.addEntry(hostname, username, port_num, credProviderId, endpointGuid, directives, names, args);
	}

	// The names SslConfigHelper calls.
	public String config(String setting) { return getValue(setting); }
}
