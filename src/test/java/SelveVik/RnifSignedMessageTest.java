package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An RNIF 2.0 message signed (S/MIME multipart/signed) with a PKCS#12 key made by openssl goes from
 * the sender (MessageProperties) to the receiver (MessageHandler), which checks the signature and
 * reads the service header; a changed byte makes the check fail.
 */
class RnifSignedMessageTest {

	// openssl req -x509 -newkey rsa:1024 -subj "/CN=RNIF Test"; openssl pkcs12 -export (password "test")
	private static final String P12 =
			"MIIGjwIBAzCCBkUGCSqGSIb3DQEHAaCCBjYEggYyMIIGLjCCAvIGCSqGSIb3DQEHBqCCAuMwggLfAgEAMIIC2AYJKoZIhvcNAQcB" +
			"MFcGCSqGSIb3DQEFDTBKMCkGCSqGSIb3DQEFDDAcBAjga0QozJ6qVgICCAAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEED13" +
			"45VjY4boeGLV2LRxFXGAggJwTzNuH1Ozi52avklJUosHy/GM4MNSTEhpez5RqA3heDGfzGhV/0www9wYTqY/h0p9woH1CE5naf8H" +
			"yzR4M/X6W8jgxbQZXY5Bw88iUng5imAWOsRZNKJOtqSoz/v3Uta6gf+IQOpFo4l1Za34t4l+k+UwDQ2MhBxSSTGUCiNPSQOY1OQ2" +
			"4zVlY4b6KGkqjlJHK+g6aOKV9a+5VQX4waRQRrlh/HGbHk6ZqkM+F4WrXGq8CaBWYqpMc4wKUo/TB0ZbYPHKaiEk1txWt1m93AH0" +
			"XZIjyQWuqVNTRVE+7JgBLVVv/T/eHsTp0SpqZE42eh5YfGIk/BzXdMkJG+M17811T76pVud+3p7Tzmqu9vkrsvBlNV46XnC33i+C" +
			"s9AwzhSidgLGpPWdcabh87UKkfJeXLpG7iNLbK90Os4wlBd6mDSp5CSQoDtN6PIuDU3KOOqzvk0t0pOqO5F1DDtIKRdhHeDyFYmh" +
			"lixE/S5DpNqhExv5FbKzsiMKQgfxymImOFGVkN1lhpOfvtpFz0t9XSgv17w3pP/55dlIH3MOuv04kXKVvhOcnAHlLf4EDx32VXiM" +
			"prUMl2IH96pkhPuzmobt0xcg6qv9ieHHzc3p6bor4H4zPfqFqQio6r88roFk0RjrR262qZg6BRdZ9jko7tu+5sYp123HqQI4Khed" +
			"mAU2HCOWfutBUuSDNIrzOQWEtwUi7kzga8l4UjPvZxlcAtSYLWilAQB6yKYswS3tjkdqL/mAJZqO9uqBVRr3J4ZIxOm20OS7FkcJ" +
			"VBXeFf5K+Eg1p+kh4OTIeTE5BkrWfuUJDw/EFYVSG//FetrdFBjx1KSQMIIDNAYJKoZIhvcNAQcBoIIDJQSCAyEwggMdMIIDGQYL" +
			"KoZIhvcNAQwKAQKgggLhMIIC3TBXBgkqhkiG9w0BBQ0wSjApBgkqhkiG9w0BBQwwHAQIf5tm2CR6HZACAggAMAwGCCqGSIb3DQIJ" +
			"BQAwHQYJYIZIAWUDBAEqBBC6UN6WYDorosIeRfn4pjlsBIICgKuKidz/dLjGi6BikY/Ngs7SzQ0xrNc/C7gO95/t7QOsqWBmISCl" +
			"lpAWl6j7cqGeYICM/CqzyCb9MF+NsRN6ODSU76LBWO31+iMAwcb1B10PwksPeCGD5+rDL9HpIs5vwdLr1vY5onThEgD5rPu+8ary" +
			"cr/NOjcMx6DK4eOiH/vZdTHDvNjyT1g/m+43EejkDrqcMBVHAVJJTvDE4jCQhBBB9+77ILO1Um7OJvW8TePix8jxSiglmNRx+lzz" +
			"2lS9mll2ZOBPl86nI3NVOwES8u18q9uHUMStv7LT5naFilJSitIWOIUPWWzOWmOwQltuJoOF4ClIVMCBRsoaIb+tz0tnxWGihXla" +
			"RLDRpBrmWFY1a0SGvpRuP83/taFhGfyeIRhnk0gW7z57woMfsV94bR3Q4HxVeLVB3UNrSEzCSZzSKw0nBZ7O1cjft7ptlxIZpCa0" +
			"BQ8r46spYq/28avXy5ubg5yvELQLO2oJ0z4eJ3mpQ4E/YUnPQl+8Fxt/xE5UIBFt14Q7d2Zma29thLu8RTzopXpICzaRbbyQKDmR" +
			"dNhrKgpT8ItG/LUQNNTNcn8QBOTr8cyYs0D7LVJDdshkXKFg9l3bry3Jtn9+TO0EgYK7l1co8cw65r0Sf6AWvWNTWh++T4xGH40k" +
			"zwZhNfgZTqiRD/yOr+gtfBkQrJxqJ0N14Fy3qAFIr9VzgfHFmWb4tfnX7dQe5bD5oS5KOQq4hnJVSTpLqPazL20vWWbglOBwsOtS" +
			"1uyUVGi6K3ARLJNXiNwFmArSw/2ZtCW2hMkQi0WhCUWEuM3zPCxtdiv8xYYkSCnh9n7pQ69cRKL9H22RPs9mKkElyijJ6KnKMm4+" +
			"05UxJTAjBgkqhkiG9w0BCRUxFgQU/PRrB/sKXwUXfCsmde7epj/LOq8wQTAxMA0GCWCGSAFlAwQCAQUABCB1ZrWD78WU21OB3Iel" +
			"TptGexm3MI8BysWJqXS6fuFfegQIfZ1LGqeUNTcCAggA";

	private static final String CERT =
			"MIICBjCCAW+gAwIBAgIUSvrCl185bKICYCTXiUuhPYmPXggwDQYJKoZIhvcNAQELBQAwFDESMBAGA1UEAwwJUk5JRiBUZXN0MCAX" +
			"DTI2MTIxMjIzNTQzM1oYDzIxMjYxMTE4MjM1NDMzWjAUMRIwEAYDVQQDDAlSTklGIFRlc3QwgZ8wDQYJKoZIhvcNAQEBBQADgY0A" +
			"MIGJAoGBAN6dbEU/K+Z6XSTH7rDrqnfgzctLFJuhORyZE9ZGrrhoIbWbKvegtsS2+K84+xEhwZjYLAPwFlLGxzH1/ywvImnjWwQS" +
			"n0psWY0GvZHHQPEcV7pZbkM19WOkDa1yyS+6h1kjiGBwhMkraRE9B5ZPye1GjCxO2+kPD2ho4CwGCXIrAgMBAAGjUzBRMB0GA1Ud" +
			"DgQWBBSHMoUgqJLzCMRLDIIGsujXkBTfljAfBgNVHSMEGDAWgBSHMoUgqJLzCMRLDIIGsujXkBTfljAPBgNVHRMBAf8EBTADAQH/" +
			"MA0GCSqGSIb3DQEBCwUAA4GBAD0l8fxd1wAN91sbYgHnY2Gv93ywKfZT6Zpby1NRbfcO+T9Syj4ExRDHruZlN53+q2ErTOimQBOb" +
			"E5Ok6vDL5Kbk3zFh1wsnWqFdVMsjZNF2epp11kdXWbhTUyXcarTcj54LEQR0yRwLrhdXmrSkFNzd6Gu97/bms6vNApEf8rxV";

	// openssl req -x509 -newkey ec (P-256) -subj "/CN=Bag Test"; openssl pkcs12 -export -keypbe NONE -certpbe NONE -nomac
	// (no password): the key sits in a plain key bag.
	private static final String KEY_BAG_P12 =
			"MIIC6gIBAzCCAuMGCSqGSIb3DQEHAaCCAtQEggLQMIICzDCCAe0GCSqGSIb3DQEHAaCCAd4EggHaMIIB1jCCAdIGCyqGSIb3DQEM" +
			"CgEDoIIBmjCCAZYGCiqGSIb3DQEJFgGgggGGBIIBgjCCAX4wggEjoAMCAQICFCAexE/2kAOe8WrBqclpBTjv0GaMMAoGCCqGSM49" +
			"BAMCMBMxETAPBgNVBAMMCEJhZyBUZXN0MCAXDTI2MTIxNDAxMzg0MFoYDzIxMjYxMTIwMDEzODQwWjATMREwDwYDVQQDDAhCYWcg" +
			"VGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABO+At96loG9dQbLwQaCYrl2MY70cPAOhetUc2rPewapw9Av2SQnKZb/43b05" +
			"/8+WbLju8+5oVAawBFg6u3iZI7KjUzBRMB0GA1UdDgQWBBQTUtacXO9EtZDnXNSQ/AaZNHJXIDAfBgNVHSMEGDAWgBQTUtacXO9E" +
			"tZDnXNSQ/AaZNHJXIDAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0kAMEYCIQDuX5coesN3S2h0TFyMVpSa3cSVq2PIqLYJ" +
			"3Any912gwQIhAITJF++TKbpZsuARczKxKkM3LZDg0vGWDVpGIk4Jc15VMSUwIwYJKoZIhvcNAQkVMRYEFKAQ8yhGytZWpUV3PsI0" +
			"pnwf7+L6MIHYBgkqhkiG9w0BBwGggcoEgccwgcQwgcEGCyqGSIb3DQEMCgEBoIGKMIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEH" +
			"BG0wawIBAQQgyQFG+YaMMbXGuLRx5HBlppHFYdfAxozzW/TRMaS9TvWhRANCAATvgLfepaBvXUGy8EGgmK5djGO9HDwDoXrVHNqz" +
			"3sGqcPQL9kkJymW/+N29Of/Plmy47vPuaFQGsARYOrt4mSOyMSUwIwYJKoZIhvcNAQkVMRYEFKAQ8yhGytZWpUV3PsI0pnwf7+L6";

	@Test
	void signedMessageIsVerifiedByTheReceiver(@TempDir Path dir) throws Exception {
		Path p12 = dir.resolve("signer.p12");
		Files.write(p12, Base64.getDecoder().decode(P12));
		Path cert = dir.resolve("signer.pem");
		Files.writeString(cert, "-----BEGIN CERTIFICATE-----\n" + CERT + "\n-----END CERTIFICATE-----\n");

		Object sync = new Object();
		MessageProperties sender = new MessageProperties(null, sync);
		sender.setCertStore(p12.toString());
		sender.setCertPassword("test");
		sender.setCertSubject("*");
		sender.setProxyHost("<Pip3A4PurchaseOrderRequest>order 42</Pip3A4PurchaseOrderRequest>");
		String headers = sender.getConfigValueByName("RequestHeaders");
		byte[] body = StringUtil.hexDecode(StringUtil.getBytes(sender.getConfigValueByName("RequestBody")));
		assertTrue(headers.contains("multipart/signed"));

		MessageHandler receiver = new MessageHandler(null, sync);
		receiver.setEncryptionCert(cert.toString());
		receiver.getConfigValueByName("RequireSignature=true");
		receiver.addHeader(headers);
		receiver.setTransferredData(body);
		assertTrue(receiver.getConfigValueByName("ParsedServiceHeader").contains("<ServiceHeader>"));
		byte[] digest = receiver.getConfigValueByName("MessageDigest").getBytes(StandardCharsets.ISO_8859_1);
		assertEquals(sender.getConfigValueByName("MessageDigest").toLowerCase(), StringUtil.toHex(digest).toLowerCase());

		String text = new String(body, StandardCharsets.ISO_8859_1);
		int at = text.indexOf("order 42");
		body[at + 6] = '3';
		MessageHandler tampered = new MessageHandler(null, sync);
		tampered.setEncryptionCert(cert.toString());
		tampered.getConfigValueByName("RequireSignature=true");
		tampered.addHeader(headers);
		tampered.setTransferredData(body);
		assertThrows(Exception.class, () -> tampered.getConfigValueByName("ParsedServiceHeader"));
	}

	@Test
	void storeWithAPlainKeyBagGivesTheKeyTypeAndPublicKey() {
		Pkcs12Store store = new Pkcs12Store(true);
		store.load(1, Base64.getDecoder().decode(KEY_BAG_P12), "");
		assertEquals(3, store.size());
		assertTrue(store.getPublicKeyPem("*", null).startsWith("-----BEGIN PUBLIC KEY-----"));
		assertEquals("", store.getPublicKeyPem("CN=Nobody", null));
	}
}
