package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** HPACK with Huffman-coded strings: the request and response examples of RFC 7541 C.4 and C.6. */
class HpackHuffmanTest {

	private static Vector fields(String... pairs) {
		Vector list = new Vector();
		for (int i = 0; i < pairs.length; i += 2) {
			list.add(new HeaderField(pairs[i], pairs[i + 1]));
		}
		return list;
	}

	private static Vector decode(HttpStatusText stream, String hex) {
		byte[] block = HexFormat.of().parseHex(hex);
		return HeadersFrame.decodeHeaders(block, 0, block.length, stream);
	}

	@Test
	void requestsEncodeAndDecodeAsRfc7541C4() {
		Vector[] requests = {
			fields(":method", "GET", ":scheme", "http", ":path", "/", ":authority", "www.example.com"),
			fields(":method", "GET", ":scheme", "http", ":path", "/", ":authority", "www.example.com", "cache-control", "no-cache"),
			fields(":method", "GET", ":scheme", "https", ":path", "/index.html", ":authority", "www.example.com", "custom-key", "custom-value") };
		String[] blocks = {
			"828684418cf1e3c2e5f23a6ba0ab90f4ff",
			"828684be5886a8eb10649cbf",
			"828785bf408825a849e95ba97d7f8925a849e95bb8e8b4bf" };
		HeaderTable encoder = new HeaderTable();
		HttpStatusText stream = new HttpStatusText(new Http2Session(new HttpClient(null, new Object())));
		for (int i = 0; i < requests.length; i++) {
			assertEquals(blocks[i], HexFormat.of().formatHex(HeadersFrame.encodeHeaders(true, requests[i], encoder, "")));
			assertEquals(requests[i], decode(stream, blocks[i]));
		}
	}

	@Test
	void responsesDecodeAsRfc7541C6WithEviction() {
		Http2Session session = new Http2Session(new HttpClient(null, new Object()));
		session.setHeaderTableSize(256);
		HttpStatusText stream = new HttpStatusText(session);
		decode(stream, "488264025885aec3771a4b6196d07abe941054d444a8200595040b8166e082a62d1bff6e919d29ad171863c78f0b97c8e9ae82ae43d3");
		assertEquals(fields(":status", "307", "cache-control", "private", "date", "Mon, 21 Oct 2013 20:13:21 GMT",
			"location", "https://www.example.com"), decode(stream, "4883640effc1c0bf"));
		assertEquals(fields(":status", "200", "cache-control", "private", "date", "Mon, 21 Oct 2013 20:13:22 GMT",
			"location", "https://www.example.com", "content-encoding", "gzip",
			"set-cookie", "foo=ASDJKHQKBZXOQWEOPIUAXQWEOIU; max-age=3600; version=1"),
			decode(stream, "88c16196d07abe941054d444a8200595040b8166e084a62d1bffc05a839bd9ab77ad94e7821dd7f2e6c7b335dfdfcd5b3960d5af27087f3672c1ab270fb5291f9587316065c003ed4ee5b1063d5007"));
	}

	@Test
	void tableSizeUpdateOfSixteenOrMoreIsNoHeader() {
		HttpStatusText stream = new HttpStatusText(new Http2Session(new HttpClient(null, new Object())));
		// 3fe11f: dynamic table size update to 4096 (RFC 7541 6.3), then 82: indexed :method GET.
		assertEquals(fields(":method", "GET"), decode(stream, "3fe11f82"));
	}

	/** A header added through the session goes to its client's request headers. */
	@Test
	void headerAddedThroughTheSessionReachesTheClient() {
		HttpClient client = new HttpClient(null, new Object());
		new Http2Session(client).addHeader("x-trace", "7");
		assertTrue(client.hasParam(client.requestHeaders, "x-trace"));
	}
}
