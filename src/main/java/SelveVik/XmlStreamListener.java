package SelveVik;

/**
 * Receives the pieces of an XML stream (an XMPP stream: RFC 6120 section 4) as XmlStreamHandler
 * reads them: the text up to the stream's open tag, each complete top-level element, and the
 * text up to the stream's close tag.
 */
interface XmlStreamListener {

    void onOpen(String text);

    void onElement(String text);

    void onClose(String text);
}
