package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The XML writer's output as the JDK's parser reads it, and the XML processor's XPath over an RSS feed. */
class XmlWriteAndQueryTest {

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
	void canonicalFormKeepsDecodedReferencesWellFormed() throws Exception {
		TransformPipe pipe = new TransformPipe();
		pipe.addTransform("C14N", "", false, false, "");
		pipe.start("<a b=\"x&#60;y&#256;\">t&#60;u&#38;v</a>");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(pipe.getOutput().getBytes("UTF-8")));
		assertEquals("x<y\u0100", doc.getDocumentElement().getAttribute("b"));
		assertEquals("t<u&v", doc.getDocumentElement().getTextContent());
	}

	@Test
	void processorSelectsFeedNodesByXPath() throws Exception {
		DelegatingLogger xml = new DelegatingLogger();
		xml.setText("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>T &amp; U</title>"
				+ "<item id=\"a\" k=\"1\"><title>A</title></item><item id=\"b\"><title>B</title><link>L</link></item></channel></rss>");
		xml.normalize();
		assertFalse(xml.matches("/rss/channel/item[3]"));
		assertTrue(xml.matches("/rss/channel/item[2]"));
		assertEquals(1, xml.getAttributeCount());
		assertEquals("id=b", xml.getAttributeName(0) + "=" + xml.getAttributeValue(0));
		assertEquals(2, xml.getElementCount());
		assertEquals("title,link", xml.getElementValue(0) + "," + xml.getElementValue(1));
		assertTrue(xml.matches("/rss/channel/title"));
		assertEquals("T & U", xml.getText());
		assertTrue(xml.matches("/rss/channel/item[1]/title"));
		assertEquals("A", xml.getText());
		// An empty quoted attribute value selects nothing rather than running off the predicate.
		assertFalse(xml.matches("/rss/channel/item[@id='']"));
		assertTrue(xml.matches("/rss/channel/item[@id='b']"));
	}
}
