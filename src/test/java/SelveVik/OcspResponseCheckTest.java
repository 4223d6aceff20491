package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import org.junit.jupiter.api.Test;

/**
 * An OCSP response made by openssl (CA "Test CA" signs, leaf serial 0x1234 revoked 2026-12-01 12:00 for keyCompromise)
 * checked by OcspRequestBuilder against the request it builds for the leaf (RFC 6960): status, CertID, signature.
 */
class OcspResponseCheckTest {
	static final String CA = "MIIBezCCASGgAwIBAgIUU8gjq9dco195eiz+5sb3BqF+C9AwCgYIKoZIzj0EAwIwEjEQMA4GA1UEAwwHVGVzdCBDQTAgFw0yNjEyMTMwMTEyMjFaGA8yMTI2MTExOTAxMTIyMVow"
		+ "EjEQMA4GA1UEAwwHVGVzdCBDQTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABILq4ZH4iEvbJ5FCTQaobMJ8u7wQq1W6LGhv+UWw4u5Z9sjgdkmYR+0qaCOkiPoAle5ycUsPX9wx"
		+ "2zaP7SwtNM6jUzBRMB0GA1UdDgQWBBT1HsxS0UA7NeGBtUt1561I71zQkTAfBgNVHSMEGDAWgBT1HsxS0UA7NeGBtUt1561I71zQkTAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49"
		+ "BAMCA0gAMEUCIHDHT+WEksnmrGT3sNXRiR1GaUPELO77F4BsyTdz9q9UAiEArLgyx4Xr+2oesN+4Wyzv3sCNf6VR3H3bykS6rdhPXg8=";
	static final String LEAF = "MIIBCzCBsgICEjQwCgYIKoZIzj0EAwIwEjEQMA4GA1UEAwwHVGVzdCBDQTAgFw0yNjEyMTMwMTEyMjFaGA8yMTI2MTExOTAxMTIyMVowDzENMAsGA1UEAwwEbGVhZjBZMBMGByqG"
		+ "SM49AgEGCCqGSM49AwEHA0IABJSzCxAdC8U7JC+1gKLrmY8ylua/2f1ybl2uQNpvF5V/W00wu1i/P1e/tHOQVOU2YyrlnEIPLmeIdDlJncTaqxkwCgYIKoZIzj0EAwIDSAAwRQIg"
		+ "N1Y+DjuUKnU+BvHncOLSikAn0un1a8rYxI0L+gIuthMCIQCpuE2GBpaV4OZVDyYvfTdDRYkjJSj2jhYWSpSrdQgKtA==";
	static final String RESPONSE = "MIIBGwoBAKCCARQwggEQBgkrBgEFBQcwAQEEggEBMIH+MIGkoRQwEjEQMA4GA1UEAwwHVGVzdCBDQRgPMjAyNjEyMTMwMTEyMjdaMHsweTA7MAkGBSsOAwIaBQAEFL9wUsi5wPdg"
		+ "yJEj4JmBXrLAOUImBBT1HsxS0UA7NeGBtUt1561I71zQkQICEjShFhgPMjAyNjEyMDExMjAwMDBaoAMKAQEYDzIwMjYxMjEzMDExMjI3WqARGA8yMTI2MTExOTAxMTIyN1owCgYI"
		+ "KoZIzj0EAwIDSQAwRgIhAJpyR9k8CiJ8VfZfKXU471RePSfKU4wYd+DcDpenFbr/AiEAhV7dSlWl8q26amrxfwERl5J4hqiBI9Jnx5bmD0lJQcE=";

	@Test
	void revokedStatusIsReadAndATamperedSignatureRefused() throws Exception {
		byte[] leaf = Base64.getDecoder().decode(LEAF);
		X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(leaf));
		OcspRequestBuilder ocsp = new OcspRequestBuilder();
		ocsp.setIssuerCertificate(Base64.getDecoder().decode(CA));
		ocsp.addCertHash(leaf);
		byte[] response = Base64.getDecoder().decode(RESPONSE);
		ocsp.parseResponse(response);

		assertEquals(1, ocsp.getResponses().size());
		OcspSingleResponse single = ocsp.getResponses().get(0);
		assertEquals(1, single.status); // revoked
		assertArrayEquals(jdk.getSerialNumber().toByteArray(), single.certId.serialNumber);
		assertEquals("20261201120000Z", single.revokedInfo.value);
		assertEquals(1, single.revokedInfo.code); // keyCompromise
		assertEquals("21261119011227Z", single.nextUpdate);

		response[response.length - 5] ^= 1;
		ProviderException e = assertThrows(ProviderException.class, () -> ocsp.parseResponse(response));
		assertEquals("Invalid signature", e.getMessage());
	}
}
