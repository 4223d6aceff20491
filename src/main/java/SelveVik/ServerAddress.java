/*
 * Keeps a server's name, host, path prefix and a combined address. setHost rebuilds address as
 * host:name, or as just name when host is empty. setName goes through setHost so address follows
 * the new name, but writing the public fields directly leaves address unchanged. matches compares
 * a string, ignoring case, with address, name and the prefixed path.
 */
package SelveVik;

class ServerAddress {
	public String name;
	public String host;
	public String prefix;
	public String address;

	public ServerAddress() {
		name = "";
		host = "";
		prefix = "";
		address = "";
	}

	public ServerAddress(String server) {
		this.name = server;
		this.host = "";
		this.prefix = "";
		this.address = server;
	}

	public ServerAddress(String host, String name, String prefix, String address) {
		this.name = name;
		this.host = host;
		this.prefix = prefix;
		this.address = address;
	}

	public ServerAddress(ServerAddress info) {
		this.name = info.name;
		this.host = info.host;
		this.prefix = info.prefix;
		this.address = info.address;
	}

	/**
	 * Joins prefix and name with exactly one slash. Prefix db and name x give db/x, prefix db/
	 * also gives db/x, and an empty prefix gives just x.
	 */
	public String getPath() {
		String bulkStep = name;
		if (prefix.length() > 0 && prefix.endsWith("/") == false)
			bulkStep = "/" + bulkStep;
		return prefix + bulkStep;
	}

	public void setHost(String newServer) {
		host = newServer;

		if (host.length() > 0) {
			address = host + ":" + name;
		} else {
			address = name;
		}
	}

	public void setName(String newServer) {
		name = newServer;
		setHost(host);
	}

	/**
	 * A null argument fails the first two checks and throws NullPointerException at the third.
	 */
	public boolean matches(String logicState) {
		if (address.equalsIgnoreCase(logicState)) {
			return true;
		}
		if (name.equalsIgnoreCase(logicState)) {
			return true;
		}
		if (logicState.equalsIgnoreCase(getPath())) {
			return true;
		}
		return false;
	}
}
