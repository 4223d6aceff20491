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
	// Same request answered by another CA that is also named "Test CA" but has its own key: first signed by
	// its own certificate, then by an OCSP-signing responder certificate that it issued.
	static final String SELF_SIGNED_RESPONSE = "MIICMAoBAKCCAikwggIlBgkrBgEFBQcwAQEEggIWMIICEjCBjqEUMBIxEDAOBgNVBAMMB1Rlc3QgQ0EYDzIwMjYxMjE2MjM0NTI3WjBlMGMwOzAJBgUrDgMCGgUABBS/cFLIucD3YMiR"
		+ "I+CZgV6ywDlCJgQU9R7MUtFAOzXhgbVLdeetSO9c0JECAhI0gAAYDzIwMjYxMjE2MjM0NTI3WqARGA8yMTI2MTEyMjIzNDUyN1owCgYIKoZIzj0EAwIDSAAwRQIgILl0tfki5V4oHmIH"
		+ "W6bA5JHQOrZQkPo7OkR9d4hamBYCIQDaeMPDflbFOtXbuyJiYSVQjhKR+9E7DcYCvmn6RUTSqqCCAScwggEjMIIBHzCBxwIUFV514obP/eIkuGIv2NkMhCFfjE4wCgYIKoZIzj0EAwIw"
		+ "EjEQMA4GA1UEAwwHVGVzdCBDQTAgFw0yNjEyMTYyMzQ1MjdaGA8yMTI2MTEyMjIzNDUyN1owEjEQMA4GA1UEAwwHVGVzdCBDQTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABBDyPqU3"
		+ "uCMGZikESkmOIQbEGHtbg3ezev/ukiNjPK/l71sLTjwFvFj7mJCsWZ6hSX0DEngJ2WIXUUBzTnIrzLgwCgYIKoZIzj0EAwIDRwAwRAIgfwFs04v8CndfAgHEdwJ4pMulEnc/CWpqV4gJ"
		+ "2JzYrG4CIBhTtJvsZLo8ny3bk5v6a4BcE7Y6oekZ+3vpp9HFeZvz";
	static final String FORGED_DELEGATE_RESPONSE = "MIICXwoBAKCCAlgwggJUBgkrBgEFBQcwAQEEggJFMIICQTCBkKEWMBQxEjAQBgNVBAMMCVJlc3BvbmRlchgPMjAyNjEyMTYyMzQ1MjdaMGUwYzA7MAkGBSsOAwIaBQAEFL9wUsi5wPdg"
		+ "yJEj4JmBXrLAOUImBBT1HsxS0UA7NeGBtUt1561I71zQkQICEjSAABgPMjAyNjEyMTYyMzQ1MjdaoBEYDzIxMjYxMTIyMjM0NTI3WjAKBggqhkjOPQQDAgNIADBFAiBYNgYtqTrsv6xH"
		+ "bdDMR73KkMDL9lkjpEXkT2VMpj8YQQIhAPmUbgputtokjS/Rg/qNKVndlpd/WPNNILMtpKo47Di3oIIBVDCCAVAwggFMMIHzoAMCAQICAQcwCgYIKoZIzj0EAwIwEjEQMA4GA1UEAwwH"
		+ "VGVzdCBDQTAgFw0yNjEyMTYyMzQ1MjdaGA8yMTI2MTEyMjIzNDUyN1owFDESMBAGA1UEAwwJUmVzcG9uZGVyMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEEPI+pTe4IwZmKQRKSY4h"
		+ "BsQYe1uDd7N6/+6SI2M8r+XvWwtOPAW8WPuYkKxZnqFJfQMSeAnZYhdRQHNOcivMuKM2MDQwEwYDVR0lBAwwCgYIKwYBBQUHAwkwHQYDVR0OBBYEFPaTIhKb+9nn+Sux6m27CHoyJOvH"
		+ "MAoGCCqGSM49BAMCA0gAMEUCIG9sq+l3AjTvXMgUqk7MqfJji25Kl+Xpa7K1SFLwJ3taAiEA9FKuURwFARj9dQjqPmwu4GheNY564zVIaWRldRNFUKg=";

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

	@Test
	void aResponderCertificateTheCaDidNotSignIsRefused() {
		OcspRequestBuilder ocsp = new OcspRequestBuilder();
		ocsp.setIssuerCertificate(Base64.getDecoder().decode(CA));
		ocsp.addCertHash(Base64.getDecoder().decode(LEAF));
		for (String forged : new String[] { SELF_SIGNED_RESPONSE, FORGED_DELEGATE_RESPONSE }) {
			ProviderException e = assertThrows(ProviderException.class, () -> ocsp.parseResponse(Base64.getDecoder().decode(forged)));
			assertEquals("Failed to verify the signing certificate", e.getMessage());
		}
	}
}
