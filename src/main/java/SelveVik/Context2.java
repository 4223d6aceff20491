package SelveVik;

/**
 * Callback taking one event and its attributes as plain values.
 */
interface Context2 {
	void onEvent(int type, String source, int trust, String issuer, String nonce, String subject, String policy, int length, int valid, int host);
}
