package SelveVik;

/**
 * A segment that does not follow its format; unchecked, like the ProviderException it extends.
 */
class SegmentFormatException extends ProviderException {
	public SegmentFormatException(int errorCode, String message) {
		super(errorCode, message);
	}
}
