package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The SQL JSON functions over the JSON parser: path lookups, index ranges and aggregates. */
class JsonFunctionsTest {

	private static final String ORDERS = "{\"orders\":[{\"id\":1,\"total\":10.5,\"tags\":[\"a\",\"b\"]},"
			+ "{\"id\":2,\"total\":4},{\"id\":3,\"total\":null}]}";

	@Test
	void extractFollowsTheJsonPath() throws Exception {
		JsonExtractFunction extract = new JsonExtractFunction();
		assertEquals("4", String.valueOf(extract.invoke(null, new Object[] {ORDERS, "$.orders[1].total"})));
		assertEquals("b", String.valueOf(extract.invoke(null, new Object[] {ORDERS, "$.orders[0].tags[1]"})));
		assertNull(extract.invoke(null, new Object[] {null, "$.orders"}));
	}

	@Test
	void extractQuotesTheStringsOfAnArray() throws Exception {
		assertEquals("[\"a\",\"b\"]", new JsonExtractFunction().invoke(null, new Object[] {ORDERS, "$.orders[0].tags"}));
	}

	@Test
	void sumAndCountOverAnIndexRangeGiveNullForNoMatch() throws Exception {
		assertEquals(14.5, new JsonSumFunction().invoke(null, new Object[] {ORDERS, "$.orders[0..2].total"}));
		assertNull(new JsonSumFunction().invoke(null, new Object[] {ORDERS, "$.orders[5].total"}));
		assertEquals(3, ((Number) new JsonCountFunction().invoke(null, new Object[] {ORDERS, "$.orders[0..2].id"})).intValue());
	}

	/** A JSON client's XElement is the selected element's name, XParent its parent's path. */
	@Test
	void clientElementAndParentAfterParse() throws Exception {
		JsonPathNode client = new JsonPathNode(null, new Object()) {};
		TextBuffer body = new TextBuffer();
		body.append(ORDERS);
		client.loadXml(body);
		client.getConfigValueByName("XPath=/json/orders");
		assertEquals("orders", client.getConfigValueByName("XElement"));
		assertEquals("/json", client.getConfigValueByName("XParent"));
	}

	/** XChildCount and XChildName[i] read the children of the selected element. */
	@Test
	void clientChildrenAfterParse() throws Exception {
		JsonPathNode client = new JsonPathNode(null, new Object()) {};
		TextBuffer body = new TextBuffer();
		body.append("{\"a\":1,\"b\":2}");
		client.loadXml(body);
		assertEquals("2", client.getConfigValueByName("XChildCount"));
		assertEquals("b", client.getConfigValueByName("XChildName[1]"));
	}

	@Test
	void clonedPairKeepsItsOwnText() throws Exception {
		PairValue pair = new PairValue();
		pair.setPrimary("alg");
		PairValue copy = (PairValue) pair.clone();
		copy.setPrimary("kid");
		assertEquals("alg", pair.getPrimary());
		assertEquals("kid", copy.getPrimary());
	}
}
