package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

/** A POST body, OData JSON or an Atom entry, read into the request item of a script session; and an OData metadata document. */
class PostBodyParseTest {

	@Test
	void jsonAndAtomBodiesBecomeItemValues() throws Exception {
		Context session = ((ScriptCallContext) new RequestSession("", "s1")
				.execute(null, null, null, OperationClassResolver.getInstance(), 8)).getSession();

		Attribute item = new Attribute();
		NameUtil.parseBody(session, item, "{\"__metadata\":{\"uri\":\"u\"},\"Name\":\"Ann \\\"A\\\"\",\"Age\":34,"
				+ "\"Born\":\"\\/Date(86400000)\\/\",\"Note\":null,\"@odata.type\":\"#Model.Person\","
				+ "\"Tags\":[1,2],\"Addr\":{\"City\":\"X\"}}", true);
		assertEquals(List.of("name", "age", "born", "note", "odata:type"), List.copyOf(item.findNames("*")));
		assertEquals("Ann \"A\"", item.getValue("name"));
		assertEquals("34", item.getValue("age"));
		assertTrue(item.getValue("born").startsWith("1970-01-02T00:00:00"), item.getValue("born"));
		assertEquals("#Model.Person", item.getValue("odata:type"));
		assertEquals("true", session.currentMeta().getValue("null:note"));

		Attribute entry = new Attribute();
		NameUtil.parseBody(session, entry, "<entry xmlns='http://www.w3.org/2005/Atom'><title>T</title></entry>", false);
		assertEquals("T", entry.getValue("atom:title"));
	}

	@Test
	void metadataDocumentEndsWithTheEntityContainer() throws Exception {
		Context session = ((ScriptCallContext) new RequestSession("", "s1")
				.execute(null, null, null, OperationClassResolver.getInstance(), 8)).getSession();
		EdmxMetadataWriter writer = new EdmxMetadataWriter();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		writer.outputStream = out;

		Attribute table = new Attribute();
		table.setValue("odata:table", "People");
		for (String[] v : new String[][] { { "odata:cname", "id" }, { "odata:iskey", "true" }, { "odata:isnullable", "false" },
				{ "odata:cdatatype", "int" }, { "odata:csize", "" }, { "odata:relationships", "" } })
			table.setValues(v[0], new java.util.Vector<>(List.of(v[1])));
		writer.visit(session, table);
		writer.end(session);

		org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(out.toByteArray()));
		org.w3c.dom.Element set = (org.w3c.dom.Element) doc.getElementsByTagName("EntitySet").item(0);
		assertEquals("People", set.getAttribute("Name"));
		assertEquals("EntityContainer", set.getParentNode().getNodeName());
	}
}
