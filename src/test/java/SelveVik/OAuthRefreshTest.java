package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;

/**
 * The refresh grant (RFC 6749 section 6) against a token endpoint on this machine: the form and the
 * client's Basic credentials go out, and the JSON answer sets the new tokens and their lifetime.
 */
class OAuthRefreshTest {

	@Test
	void refreshGrantReadsTheTokenResponse() throws Exception {
		AtomicReference<String> form = new AtomicReference<>();
		AtomicReference<String> auth = new AtomicReference<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/token", exchange -> {
			form.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			auth.set(exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] body = "{\"access_token\":\"at-2\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\"rt-2\"}"
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			OAuthBase oauth = new OAuthBase(null, new Object());
			oauth.setEndpoints("", "http://localhost:" + server.getAddress().getPort() + "/token", "");
			oauth.setClientId("client");
			oauth.setClientSecret("secret");
			oauth.setRefreshToken("rt-1");

			assertEquals("at-2", oauth.fetchAccessToken(true));
			assertTrue(form.get().contains("grant_type=refresh_token"), form.get());
			assertTrue(form.get().contains("refresh_token=rt-1"), form.get());
			assertEquals("Basic Y2xpZW50OnNlY3JldA==", auth.get());
			assertEquals("rt-2", oauth.getRefreshToken());
			assertEquals(3600, oauth.getAccessTokenExpiration());
			assertFalse(oauth.isAccessTokenExpired());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void refreshScriptWithoutARowKeepsTheTokens() throws Exception {
		CacheConnectionBase conn = new CacheConnectionBase();
		String[] props = { "InitiateOAuth", "REFRESH", "AuthScheme", "OAuth",
				"OAuthClientId", "client", "OAuthClientSecret", "secret", "OAuthRefreshToken", "rt-1" };
		for (int i = 0; i < props.length; i += 2)
			conn.setConnectionProperty(props[i], props[i + 1]);
		OAuthAuthenticator auth = new OAuthAuthenticator() {
			@Override
			protected boolean isOAuthEnabled() {
				return true;
			}

			@Override
			protected List<ResultRow> executeScript(int queueSize, Object script, Hashtable params, int timeout, ServiceCallType mode) {
				return new ArrayList<>();
			}
		};
		auth.connection = conn;
		auth.settings = new Hashtable<>();
		auth.settings.put("_persist_oauthrefreshtoken", "oauthrefreshtoken");
		auth.handleCall(ServiceCallType.CALL_TABLE_DATA);
		assertEquals("rt-1", conn.getProperty("oauthrefreshtoken"));
	}
}
