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
		List<String> cmd = new ArrayList<>(List.of("gpg", "--homedir", home.toString(), "--batch", "--quiet",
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

	/** As PgpProvider.verifyDetachedSignature sets up its engine (the signature goes in as hex). */
	private static void verify(byte[] publicKey, byte[] signature, String text) {
		PgpMessageProcessor engine = new PgpMessageProcessor(null, new Object());
		engine.getVerificationKeys().add(new PgpKey2(publicKey, null, "*"));
		engine.getConfigValueByName("DetachedSignatureData=" + HexFormat.of().formatHex(signature));
		engine.setDetachedSignature(true);
		engine.setInputMessage(text.getBytes(StandardCharsets.US_ASCII));
		engine.verify();
	}
}
