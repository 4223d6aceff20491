package SelveVik;

/**
 * SSL PROTOCOL HANDSHAKE STATE
 * 
 */
enum HandshakeState
{
	/**
	 * SSL Handshake should start here
	 */
	IDLE_STATE,

	/**
	 * Wait for Client Hello 
	 */
	WAIT_CLIENT_HELLO_STATE,

	/**
	 * Client Hello received from client
	 */
	RECV_CLIENT_HELLO_STATE,

	/**
	 * Server Hello has been sent to client
	 */
	SENT_SERVER_HELLO_STATE,

	/**
	 * Key change received from client
	 */
	RECV_KEY_CHANGE_STATE,

	/**
	 * Handshake Done Stage
	 */
	HAND_SHAKE_DONE_STAGE
}
