package SelveVik;

/**
 * Receives the parse events of XmlParser, in document order.
 */
public interface ContentHandler
{
	void characters(String content);

	void startNamespace(String prefix, String uri);

	void endNamespace(String prefix);

	void whitespace(String content);

	/** The handler may replace the entity's text in value[0]. */
	void entity(String name, String[] value);

	void startElement(String prefix, String localName, String fullName, boolean emptyElement);

	void endElement(String prefix, String localName, String fullName, boolean emptyElement);

	void xmlDeclaration(String content);

	void comment(String data);

	void processingInstruction(String target, String data);

	void declaration(String data);

	void error(int code, String text);
}
