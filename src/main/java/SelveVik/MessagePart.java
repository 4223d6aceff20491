package SelveVik;

/**
 * Base of the message body parts (MIME body parts, EDI attachments): the empty content a part
 * starts with, cloning, and the part's charset.
 */
abstract class MessagePart extends BaseObject {
	public static final byte[] EMPTY_CONTENT = new byte[0];

	public abstract String getCharset();
}
