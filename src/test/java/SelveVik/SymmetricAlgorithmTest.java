package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/** A cipher given only its key makes up the IV, never a new key. */
class SymmetricAlgorithmTest {

	@Test
	void missingIvIsGeneratedAndTheGivenKeyKept() throws Exception {
		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) (i + 1);
		}
		byte[] plain = "seventeen bytes!!".getBytes(StandardCharsets.US_ASCII);
		AesEngine aes = new AesEngine();
		aes.setKey(key);
		byte[] sealed = aes.getEncryptor().finish(plain, 0, plain.length);
		assertNotNull(aes.iv);

		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(aes.iv));
		assertArrayEquals(plain, jdk.doFinal(sealed));
		assertArrayEquals(plain, aes.getDecryptor().finish(sealed, 0, sealed.length));
	}

	/** A flush between two writes leaves one message that decrypts as a whole. */
	@Test
	void encryptingStreamFlushedMidwayStaysOneMessage() throws Exception {
		byte[] key = new byte[16];
		AesEngine aes = new AesEngine();
		aes.setKey(key);
		ByteArrayOutputStream sealed = new ByteArrayOutputStream();
		EncryptingOutputStream out = new EncryptingOutputStream(sealed, aes.getEncryptor());
		out.write("first part, ".getBytes(StandardCharsets.US_ASCII));
		out.flush();
		out.write("second part".getBytes(StandardCharsets.US_ASCII));
		out.close();

		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(aes.iv));
		assertEquals("first part, second part", new String(jdk.doFinal(sealed.toByteArray()), StandardCharsets.US_ASCII));
	}

	/** ISAAC seeded with zeros: its second block starts f650e4c8 (randvect.txt), served last. */
	@Test
	void isaacGivesTheReferenceOutput() {
		IsaacRandom isaac = new IsaacRandom();
		isaac.seed(new int[256]);
		for (int i = 0; i < 511; i++) {
			isaac.nextInt();
		}
		assertEquals(0xf650e4c8, isaac.nextInt());
	}
}
