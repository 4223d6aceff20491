package SelveVik;

/**
 * Owner of a ClientSession, handed in by whoever creates it (as ConnectionServer's owner argument).
 */
interface SessionServer {

	void waitRemaining() throws ProviderException;

	void relay(String sessionId, String conid, String filter);
}
