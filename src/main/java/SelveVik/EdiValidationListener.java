/*
 * Callback contract for EDI validation findings: implementations supply only dispatchEvent, and
 * the report and addError defaults pass every argument to it unchanged, so each finding reaches
 * one method whichever name a validator calls.
 */
package SelveVik;

interface EdiValidationListener {
	void dispatchEvent(int warningCode, String message, int segmentIndex, String segmentTag, String technicalErrorCode, String segmentErrorCode, String elementErrorCode, int elementPosition, int startPosition, int endPosition);

	// The EDI validators report through these names.
	default void report(int warningCode, String message, int segmentIndex, String segmentTag, String technicalErrorCode, String segmentErrorCode, String elementErrorCode, int elementPosition, int startPosition, int endPosition) {
		dispatchEvent(warningCode, message, segmentIndex, segmentTag, technicalErrorCode, segmentErrorCode, elementErrorCode, elementPosition, startPosition, endPosition);
	}

	/**
	 * Same forwarding as report; the two defaults differ only in name, so a change to one belongs
	 * in the other too.
	 */
	default void addError(int warningCode, String message, int segmentIndex, String segmentTag, String technicalErrorCode, String segmentErrorCode, String elementErrorCode, int elementPosition, int startPosition, int endPosition) {
		dispatchEvent(warningCode, message, segmentIndex, segmentTag, technicalErrorCode, segmentErrorCode, elementErrorCode, elementPosition, startPosition, endPosition);
	}
}
