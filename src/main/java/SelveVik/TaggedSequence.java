/*
 * Decodes an ASN.1 element whose three optional parts must appear in this order: a name sequence,
 * then [0], then [1]. Each test looks only at the current tag, so a part out of order is not read.
 * Absent parts leave their fields null.
 */
package SelveVik;

import java.util.Vector;

class TaggedSequence {

	public Vector<GeneralName> entries = null;
	public MessageBuffer optionalFirst = null;
	public DecodedRecord optionalSecond = null;

	public void decode(AsnParser reader, int baseLevel) {
		reader.beginElement(baseLevel);
		// SEQUENCE of names
		if (reader.hasMoreChildren() && reader.getTag() == 0x30) {
			entries = new Vector<GeneralName>();
			GeneralName.readNames(reader, entries);
		}

		// Optional [0] element
		if (reader.hasMoreChildren() && reader.getTag() == 0xA0) {
			optionalFirst = new MessageBuffer();
			optionalFirst.encodeWithType(reader, 0xA0);
		}

		// Optional [1] element
		if (reader.hasMoreChildren() && reader.getTag() == 0xA1) {
			optionalSecond = new DecodedRecord();
			optionalSecond.decode(reader, 0xA1);
		}

		reader.endElement();
	}
}
