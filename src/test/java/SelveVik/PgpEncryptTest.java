package SelveVik;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A message encrypted by the PGP provider to a GnuPG key is opened again by GnuPG itself. */
class PgpEncryptTest {

	@TempDir
	Path home;

	private byte[] gpg(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("gpg", "--homedir", home.toString(), "--batch", "--quiet",
				"--pinentry-mode", "loopback", "--passphrase", ""));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		byte[] out = p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor(), String.join(" ", args));
		return out;
	}

	@Test
	void encryptedMessageDecryptsWithGnuPG() throws Exception {
		boolean found = false;
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
			found |= Files.isExecutable(Path.of(dir, "gpg"));
		assumeTrue(found, "gpg is not installed");
		try {
			gpg("--quick-gen-key", "Test <t@example.com>", "rsa2048", "sign", "never");
			String fpr = new String(gpg("--list-keys", "--with-colons"), StandardCharsets.US_ASCII)
					.lines().filter(l -> l.startsWith("fpr:")).findFirst().orElseThrow().split(":")[9];
			gpg("--quick-add-key", fpr, "rsa2048", "encr", "never");

			PgpProvider provider = new PgpProvider(null, new Object());
			provider.setRecipientKey(gpg("--export"));
			provider.setSignerKey(gpg("--export-secret-keys"));
			provider.setData("Meet at noon.\r\n".getBytes(StandardCharsets.US_ASCII));
			provider.encryptMessage(false, false);
			String armored = new String(provider.getData(), StandardCharsets.US_ASCII);
			assertTrue(armored.startsWith("-----BEGIN PGP MESSAGE-----"), armored);

			Path message = home.resolve("message.asc");
			Files.write(message, provider.getData());
			assertEquals("Meet at noon.\r\n", new String(gpg("--decrypt", message.toString()), StandardCharsets.US_ASCII));
		} finally {
			new ProcessBuilder("gpgconf", "--homedir", home.toString(), "--kill", "gpg-agent").start().waitFor();
		}
	}
}
