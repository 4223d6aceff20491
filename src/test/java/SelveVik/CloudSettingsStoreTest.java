package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/**
 * OAuthSettingsLocation=s3://bucket/key: the settings text is read from and written to an S3 object
 * (signature version 4, keys from the Lambda environment), here through a proxy that plays S3 and
 * refuses any request whose signature does not verify.
 */
class CloudSettingsStoreTest {

	static final String SECRET = "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY";

	@Test
	void settingsObjectIsReadAndWrittenWithSignedRequests() throws Exception {
		Map<String, byte[]> objects = new ConcurrentHashMap<>();
		HttpServer s3 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s3.createContext("/", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			byte[] answer = new byte[0];
			int code = 200;
			if (!signed(ex.getRequestMethod(), ex.getRequestURI(), ex.getRequestHeaders(), body)) {
				code = 403;
				answer = "<Error><Code>SignatureDoesNotMatch</Code><Message>x</Message></Error>".getBytes();
			} else if (ex.getRequestURI().getRawQuery() != null) {
				answer = "<LocationConstraint>eu-west-1</LocationConstraint>".getBytes();
			} else if (path.endsWith("/busy.txt")) {
				code = 500;
				answer = "busy".getBytes();
			} else if (ex.getRequestMethod().equals("PUT")) {
				objects.put(path, body);
			} else if (objects.containsKey(path)) {
				answer = objects.get(path);
			} else {
				code = 404;
				answer = "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>".getBytes();
			}
			ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		s3.start();
		String[] env = { "AWS_EXECUTION_ENV", "AWS_Lambda_java21", "AWS_ACCESS_KEY_ID", "AKIAIOSFODNN7EXAMPLE",
				"AWS_SECRET_ACCESS_KEY", SECRET, "AWS_SESSION_TOKEN", "session" };
		for (int i = 0; i < env.length; i += 2)
			System.setProperty(env[i], env[i + 1]);
		try {
			Hashtable<String, String> props = new Hashtable<>();
			props.put("proxyserver", "127.0.0.1");
			props.put("proxyport", String.valueOf(s3.getAddress().getPort()));
			String bucket = "settings-" + System.nanoTime();
			StorageAccess store = CloudCredentialsProvider.create(new ResultSetContext(props, null), "s3://" + bucket + "/dir/oauth.txt");

			assertEquals("", store.readValue("oauth"));
			store.writeValue("oauth", "token=1");
			assertEquals("token=1", new String(objects.get("/dir/oauth.txt"), StandardCharsets.UTF_8));
			// Another process changed the object since: this write is dropped, the stored text is kept.
			objects.put("/dir/oauth.txt", "token=2".getBytes());
			store.writeValue("oauth", "token=3");
			assertEquals("token=2", store.readValue("oauth"));
			assertEquals("token=2", new String(objects.get("/dir/oauth.txt"), StandardCharsets.UTF_8));
			// A failure other than a missing object reaches the caller as itself.
			StorageAccess busy = CloudCredentialsProvider.create(new ResultSetContext(props, null), "s3://" + bucket + "/dir/busy.txt");
			assertTrue(assertThrows(ErrorCodeException.class, () -> busy.readValue("oauth")).getMessage().contains("500"));
		} finally {
			for (int i = 0; i < env.length; i += 2)
				System.clearProperty(env[i]);
			s3.stop(0);
		}
	}

	@Test
	void secretKeySettingStoresTheSecretKey() {
		GoogleCloudConnectionFacade gcs = new GoogleCloudConnectionFacade();
		gcs.queryString("SecretKey=" + SECRET);
		assertEquals(SECRET, gcs.queryString("SecretKey"));
	}

	/** The server side of signature version 4 (path signed with '/' for an encoded slash). */
	static boolean signed(String method, URI uri, Map<String, List<String>> headers, byte[] body) {
		try {
			Map<String, String> h = new TreeMap<>();
			for (Map.Entry<String, List<String>> e : headers.entrySet())
				h.put(e.getKey().toLowerCase(), String.join(",", e.getValue()));
			Matcher a = Pattern.compile("Credential=AKIAIOSFODNN7EXAMPLE/(\\d{8})/([^/]+)/s3/aws4_request,SignedHeaders=([^,]+),Signature=(\\w+)")
					.matcher(h.getOrDefault("authorization", ""));
			String payload = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
			if (!a.find() || !payload.equals(h.get("x-amz-content-sha256")))
				return false;
			TreeMap<String, String> query = new TreeMap<>();
			if (uri.getRawQuery() != null)
				for (String kv : uri.getRawQuery().split("&"))
					query.put(kv.split("=", 2)[0], kv.contains("=") ? kv.split("=", 2)[1] : "");
			StringBuilder req = new StringBuilder(method).append('\n').append(uri.getRawPath().replace("%2F", "/")).append('\n');
			query.forEach((k, v) -> req.append(req.charAt(req.length() - 1) == '\n' ? "" : "&").append(k).append('=').append(v));
			req.append('\n');
			for (String k : a.group(3).split(";"))
				req.append(k).append(':').append(h.get(k).trim()).append('\n');
			req.append('\n').append(a.group(3)).append('\n').append(payload);
			String toSign = "AWS4-HMAC-SHA256\n" + h.get("x-amz-date") + "\n" + a.group(1) + "/" + a.group(2) + "/s3/aws4_request\n"
					+ HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(req.toString().getBytes(StandardCharsets.UTF_8)));
			byte[] key = ("AWS4" + SECRET).getBytes(StandardCharsets.UTF_8);
			for (String part : new String[] { a.group(1), a.group(2), "s3", "aws4_request", toSign })
				key = hmac(key, part);
			return HexFormat.of().formatHex(key).equals(a.group(4));
		} catch (Exception e) {
			return false;
		}
	}

	static byte[] hmac(byte[] key, String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
	}
}
