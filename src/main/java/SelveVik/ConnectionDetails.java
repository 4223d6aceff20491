package SelveVik;

/**
 * Remote address of one server connection and the description of its session ("" while pending).
 */
final class ConnectionDetails {
	public final String remoteHost;

	public final int remotePort;

	public final String description;

	public ConnectionDetails(String remoteHost, int remotePort, String description) {
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.description = description;
	}
}
