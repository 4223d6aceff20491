package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The XML writer's output as the JDK's parser reads it, and the XML scanner's XPath over an RSS feed. */
class XmlWriteAndScanTest {

	@Test
	void writerDeclaresNamespacesOnceAndNestsElements() throws Exception {
		XmlWriter w = new XmlWriter(null, new Object());
		w.writeStartElement("eb:Receipt", "urn:eb");
		w.writeStartElement("ds:Ref", "urn:ds");
		w.writeContent("<x>1</x>");
		w.writeEndElement();
		w.writeStartElement("eb:Empty", "urn:eb");
		w.writeEndElement();
		w.writeStartElement("Plain", "");
		w.writeContent("text");
		w.finish();
		String xml = new String(w.toByteArray(), "UTF-8");
		assertEquals(1, xml.split("xmlns:eb=", -1).length - 1, xml);

		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(w.toByteArray()));
		Element root = doc.getDocumentElement();
		assertEquals("urn:eb", root.getNamespaceURI());
		assertEquals("Receipt", root.getLocalName());
		Element ref = (Element) root.getElementsByTagNameNS("urn:ds", "Ref").item(0);
		assertEquals("1", ref.getElementsByTagName("x").item(0).getTextContent());
		assertEquals(0, root.getElementsByTagNameNS("urn:eb", "Empty").item(0).getChildNodes().getLength());
		assertEquals("text", root.getElementsByTagName("Plain").item(0).getTextContent());
	}

	@Test
	void scannerSelectsFeedNodesByXPath() throws Exception {
		XmlScanner s = new XmlScanner(null, new Object());
		s.parseInput("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:dc=\"urn:dc\"><channel><title>T &amp; U</title>"
				+ "<item><title>A</title></item><item><title>B</title><dc:creator>Ann</dc:creator></item></channel></rss>",
				true, true);
		assertTrue(s.hasNode("/rss/channel/item[2]/title"));
		assertFalse(s.hasNode("/rss/channel/item[3]"));
		s.requireNode("/rss/channel/item[2]/title");
		assertEquals("B", s.getNodeString());
		assertEquals("item", s.getParentText());
		s.requireNode("/rss/channel/title");
		assertEquals("T & U", s.getNodeString());
		s.requireNode("/rss/channel/item[2]/dc:creator");
		assertEquals("Ann", s.getNodeString());
		assertEquals("urn:dc", s.getNodeEndText());
		s.requireNode("/rss");
		assertEquals("2.0", s.getAttributeValue("version"));
		assertThrows(ProviderException.class, () -> s.parseInput("<a><b></a>", true, true));
	}
}
