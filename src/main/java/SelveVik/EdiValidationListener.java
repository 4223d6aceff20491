package SelveVik;

/**
 * Callback taking one event and its attributes as plain values.
 */
interface EdiValidationListener {
	void dispatchEvent(int type, String source, int trust, String issuer, String nonce, String subject, String policy, int length, int valid, int host);

	// The EDI validators report through these names.
	default void report(int eventId, String schemaName, int segmentPos, String segmentName, String elementName, String loopId, String msg, int segmentOffset, int lineOffset, int absoluteOffset) {
		dispatchEvent(eventId, schemaName, segmentPos, segmentName, elementName, loopId, msg, segmentOffset, lineOffset, absoluteOffset);
	}

	default void addError(int eventId, String schemaName, int segmentPos, String segmentName, String elementName, String loopId, String msg, int segmentOffset, int lineOffset, int absoluteOffset) {
		dispatchEvent(eventId, schemaName, segmentPos, segmentName, elementName, loopId, msg, segmentOffset, lineOffset, absoluteOffset);
	}
}
