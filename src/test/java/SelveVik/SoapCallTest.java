package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** SoapCall against a local HTTP server that answers with a SOAP 1.1 Fault (HTTP 500). */
class SoapCallTest {

	@Test
	void faultResponseRaisesSoapFaultError() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			byte[] b = ("<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><soap:Fault><faultcode>soap:Server</faultcode><faultstring>Division by zero</faultstring>"
				+ "</soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(500, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		try {
			SoapCall soap = new SoapCall(null, new Object());
			soap.setUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/calc");
			soap.findProxyHost("Divide");
			soap.onWarning("urn:calc");
			ProviderException e = assertThrows(ProviderException.class, () -> soap.runAction(1));
			assertEquals(173, e.getErrorCode());
			soap.buildHttp2Headers("/Envelope/Body/Fault/faultstring");
			assertEquals("<faultstring>Division by zero</faultstring>", soap.getDefaultTrustManager());
		} finally {
			http.stop(0);
		}
	}
}
