package SelveVik;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The PGP provider against GnuPG: what it encrypts or signs with a GnuPG key, GnuPG opens or verifies. */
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
		boolean found = false;
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
			found |= Files.isExecutable(Path.of(dir, "gpg"));
		assumeTrue(found, "gpg is not installed");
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
		assertTrue(new String(provider.getData(), StandardCharsets.US_ASCII).startsWith("-----BEGIN PGP MESSAGE-----"));

		Path message = home.resolve("message.asc");
		Files.write(message, provider.getData());
		assertEquals("Meet at noon.\r\n", new String(gpg("--decrypt", message.toString()), StandardCharsets.US_ASCII));
	}

	@Test
	void detachedSignatureVerifiesWithGnuPG() throws Exception {
		PgpProvider provider = new PgpProvider(null, new Object());
		provider.setRecipientKey(gpg("--export"));
		provider.setSignerKey(gpg("--export-secret-keys"));
		provider.setData("Signed text.\r\n".getBytes(StandardCharsets.US_ASCII));
		provider.signMessage(false);

		Path signature = home.resolve("text.sig"), text = home.resolve("text.txt");
		Files.write(signature, provider.getData());
		Files.write(text, "Signed text.\r\n".getBytes(StandardCharsets.US_ASCII));
		gpg("--verify", signature.toString(), text.toString());
		Files.write(text, "Signed text!\r\n".getBytes(StandardCharsets.US_ASCII));
		Process p = new ProcessBuilder("gpg", "--homedir", home.toString(), "--batch", "--verify", signature.toString(),
				text.toString()).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertNotEquals(0, p.waitFor(), "a changed text must not verify");
	}
}
