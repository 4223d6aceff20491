package SelveVik;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The PGP provider against GnuPG: each opens or verifies what the other encrypts or signs with one key. */
class PgpInteropTest {

	@TempDir
	static Path home;

	private static byte[] gpg(String... args) throws Exception {
		return gpgIn(home, args);
	}

	private static byte[] gpgIn(Path dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("gpg", "--homedir", dir.toString(), "--batch", "--quiet",
				"--pinentry-mode", "loopback", "--passphrase", ""));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		byte[] out = p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor(), String.join(" ", args));
		return out;
	}

	@BeforeAll
	static void makeKey() throws Exception {
		assumeTrue(Files.isExecutable(Path.of("/usr/bin/gpg")), "gpg is not installed");
		gpg("--quick-gen-key", "Test <t@example.com>", "rsa2048", "sign", "never");
		String fpr = new String(gpg("--list-keys", "--with-colons"), StandardCharsets.US_ASCII)
				.lines().filter(l -> l.startsWith("fpr:")).findFirst().orElseThrow().split(":")[9];
		gpg("--quick-add-key", fpr, "rsa2048", "encr", "never");
	}

	@AfterAll
	static void stopAgent() throws Exception {
		new ProcessBuilder("gpgconf", "--homedir", home.toString(), "--kill", "gpg-agent").start().waitFor();
	}

	@Test
	void messageEncryptedToThePublicKeyDecryptsWithGnuPG() throws Exception {
		PgpProvider provider = new PgpProvider(null, new Object());
		provider.setRecipientKey(gpg("--export"));
		provider.setData("Meet at noon.\r\n".getBytes(StandardCharsets.US_ASCII));
		provider.encryptMessage(false, false);
		Path message = Files.write(home.resolve("message.asc"), provider.getData());
		assertEquals("Meet at noon.\r\n", new String(gpg("--decrypt", message.toString()), StandardCharsets.US_ASCII));
	}

	@Test
	void detachedSignatureVerifiesWithGnuPG() throws Exception {
		PgpProvider provider = new PgpProvider(null, new Object());
		provider.setRecipientKey(gpg("--export"));
		provider.setSignerKey(gpg("--export-secret-keys"));
		provider.setData("Signed text.\r\n".getBytes(StandardCharsets.US_ASCII));
		provider.signMessage(false);
		Path signature = Files.write(home.resolve("text.sig"), provider.getData());
		Path text = Files.write(home.resolve("text.txt"), "Signed text.\r\n".getBytes(StandardCharsets.US_ASCII));
		gpg("--verify", signature.toString(), text.toString());
	}

	@Test
	void gnuPGSignatureVerifiesWithThePublicKey() throws Exception {
		Path text = Files.write(home.resolve("gpg.txt"), "Signed by GnuPG.\r\n".getBytes(StandardCharsets.US_ASCII));
		gpg("--armor", "--detach-sign", "-o", home.resolve("gpg.sig").toString(), text.toString());
		byte[] publicKey = gpg("--export"), signature = Files.readAllBytes(home.resolve("gpg.sig"));
		assertDoesNotThrow(() -> verify(publicKey, signature, "Signed by GnuPG.\r\n"));
		assertThrows(ProviderException.class, () -> verify(publicKey, signature, "Signed by GnuPG!\r\n"));
	}

	@Test
	void gnuPGSignedMimePartVerifiesAsMultipartSigned() throws Exception {
		// RFC 3156: the first part is signed with its headers, the second part's body is the armored signature
		String part = "Content-Type: text/plain; charset=us-ascii\r\n\r\nSigned MIME part.\r\n";
		Path file = Files.write(home.resolve("part.txt"), part.getBytes(StandardCharsets.US_ASCII));
		String sig = new String(gpg("--armor", "--detach-sign", "-o", "-", file.toString()), StandardCharsets.US_ASCII);
		String body = "--b1\r\n" + part + "\r\n--b1\r\nContent-Type: application/pgp-signature\r\n\r\n"
				+ sig.replace("\n", "\r\n") + "\r\n--b1--\r\n";
		byte[] publicKey = gpg("--export");
		PgpProvider provider = verifySigned(publicKey, body);
		assertEquals("Signed MIME part.\r\n", new String(provider.getData(), StandardCharsets.US_ASCII));
		assertThrows(ProviderException.class, () -> verifySigned(publicKey, body.replace("MIME part", "MIME text")));
	}

	private static PgpProvider verifySigned(byte[] publicKey, String body) {
		PgpProvider provider = new PgpProvider(null, new Object());
		provider.setRecipientKey(publicKey);
		provider.setPrependVerifyHeader(true);
		provider.setContentType("Content-Type: multipart/signed; protocol=\"application/pgp-signature\"; "
				+ "micalg=pgp-sha256; boundary=\"b1\"\r\n");
		provider.setData(body.getBytes(StandardCharsets.US_ASCII));
		assertTrue(provider.verifySignedData());
		return provider;
	}

	@Test
	void gnuPGDsaSignatureVerifiesWithThePublicKey() throws Exception {
		assertGnuPGSignatureVerifies("dsa", "dsa2048");
	}

	@Test
	void gnuPGSignedAndEncryptedMessageOpensWithTheKeys() throws Exception {
		Path text = Files.write(home.resolve("sealed.txt"), "Sealed by GnuPG.\r\n".getBytes(StandardCharsets.US_ASCII));
		byte[] message = gpg("--armor", "-r", "t@example.com", "--sign", "--encrypt", "-o", "-", text.toString());
		byte[] publicKey = gpg("--export"), secretKey = gpg("--export-secret-keys");
		PgpMessageProcessor engine = new PgpMessageProcessor(null, new Object());
		engine.getSigningKeys().add(new PgpKey2(publicKey, secretKey, "*"));
		engine.getVerificationKeys().add(new PgpKey2(publicKey, null, "*"));
		engine.setInputMessage(message);
		engine.verify();
		assertEquals("Sealed by GnuPG.\r\n", new String(engine.getOutputMessage(), StandardCharsets.US_ASCII));
	}

	/** As PgpProvider.verifyDetachedSignature sets up its engine (the signature goes in as hex). */
	private static void verify(byte[] publicKey, byte[] signature, String text) {
		PgpMessageProcessor engine = new PgpMessageProcessor(null, new Object());
		engine.getVerificationKeys().add(new PgpKey2(publicKey, null, "*"));
		engine.getConfigValueByName("DetachedSignatureData=" + HexFormat.of().formatHex(signature));
		engine.setDetachedSignature(true);
		engine.setInputMessage(text.getBytes(StandardCharsets.US_ASCII));
		engine.verify();
	}

	@Test
	void brainpoolKeyIsWrittenAsGnuPGExportedIt() throws Exception {
		Path dir = Files.createDirectory(home.resolve("brainpool"));
		try {
			gpgIn(dir, "--quick-gen-key", "Bp <b@example.com>", "brainpoolP384r1", "sign", "never");
			byte[] publicKey = gpgIn(dir, "--export");
			// writePublicKey gives the key packet's body in hex, curve OID included
			PacketBuffer written = new PacketBuffer();
			new PgpKey2(publicKey, null, "*").writePublicKey(written);
			assertTrue(HexFormat.of().formatHex(publicKey).contains(written.getText()), written.getText());
		} finally {
			new ProcessBuilder("gpgconf", "--homedir", dir.toString(), "--kill", "gpg-agent").start().waitFor();
		}
	}

	@Test
	void gnuPGBrainpoolSignatureVerifiesWithThePublicKey() throws Exception {
		assertGnuPGSignatureVerifies("bp256", "brainpoolP256r1");
	}

	@Test
	void gnuPGEd25519SignatureVerifiesWithThePublicKey() throws Exception {
		assertGnuPGSignatureVerifies("ed25519", "ed25519");
	}

	/** GnuPG makes a signing key of the given algorithm and signs; loading the key checks its self-signature too. */
	private static void assertGnuPGSignatureVerifies(String name, String algorithm) throws Exception {
		Path dir = Files.createDirectory(home.resolve(name));
		try {
			gpgIn(dir, "--quick-gen-key", "Signer <s@example.com>", algorithm, "sign", "never");
			Path text = Files.write(dir.resolve("s.txt"), "Signed.\r\n".getBytes(StandardCharsets.US_ASCII));
			byte[] publicKey = gpgIn(dir, "--export"), signature = gpgIn(dir, "--detach-sign", "-o", "-", text.toString());
			assertDoesNotThrow(() -> verify(publicKey, signature, "Signed.\r\n"));
			assertThrows(ProviderException.class, () -> verify(publicKey, signature, "Signed!\r\n"));
		} finally {
			new ProcessBuilder("gpgconf", "--homedir", dir.toString(), "--kill", "gpg-agent").start().waitFor();
		}
	}
}
