package SelveVik;

/**
 * A connection's byte channel as the packet reader and writer use it: started when the client
 * asks for TLS, data to send, data received and the sink that takes the received data.
 */
interface EngineCallback {
	void start();

	void send(byte[] block, int offset, int length) throws CodedException;

	void receive(byte[] block, int offset, int length) throws CodedException;

	void subscribe(DecodedDataHandler callback);
}
