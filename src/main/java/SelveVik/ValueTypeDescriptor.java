package SelveVik;

/**
 * A primitive string value of a GeneralName (rfc822Name, dNSName, URI), IA5String (tag 22) by
 * default; its content holds the characters.
 */
class ValueTypeDescriptor extends AsnDecoder {
	public ValueTypeDescriptor() {
		expectedTag = 22;
	}
}
