package SelveVik;

/**
 * The service characters of an EDI syntax besides its delimiters: the decimal mark and the
 * segment suffix. No parser here records them, so they read '\0' (unset) unless copied in.
 */
public class EncodingBase {
	private char decimalMark = '\0';
	private char segmentSuffix = '\0';

	public char getDecimalMark() {
		return decimalMark;
	}

	public char getSegmentSuffix() {
		return segmentSuffix;
	}

	public void copyFrom(EncodingBase source) {
		this.decimalMark = source.decimalMark;
		this.segmentSuffix = source.segmentSuffix;
	}
}
