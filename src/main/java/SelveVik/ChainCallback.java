package SelveVik;

/**
 * A transport that DnsClient hands its queries to instead of plain UDP: the TCP/TLS session
 * (ControlSession) or DNS over HTTPS (DnsQueryRequest). Responses go back through
 * DnsClient.onResponse.
 */
interface ChainCallback
{
	/** Whether the transport is on. */
	public boolean isComplete();

	/** Turns the transport on or off. */
	public void setFinished(boolean enabled) throws ProtocolException;

	/** Sends one DNS query message. */
	public void onData(byte[] data) throws ProtocolException;

	/** Lets the transport handle its pending events (DnsClient waits with it). */
	public void onStart() throws ProtocolException;

	/** Drops input not yet handed on (answers to earlier queries). */
	public void onEnd() throws ProtocolException;

	/** Processes what the transport has received so far. */
	public void onError() throws ProtocolException;
}
