package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.security.MessageDigest;
import org.junit.jupiter.api.Test;

/** The Keccak sponge and its presets, against the JDK's SHA-3 and SHAKE (FIPS 202). */
class KeccakTest {

	@Test
	void inputLongerThanTheRateMatchesFips202() throws Exception {
		byte[] input = new byte[500];
		for (int i = 0; i < input.length; i++) {
			input[i] = (byte) (i * 7);
		}
		assertArrayEquals(MessageDigest.getInstance("SHA3-224").digest(input), new Keccak224().digest(input));
		assertArrayEquals(MessageDigest.getInstance("SHA3-256").digest(input), new Keccak256().digest(input));
		assertArrayEquals(MessageDigest.getInstance("SHA3-384").digest(input), new Keccak384().digest(input));
		assertArrayEquals(MessageDigest.getInstance("SHAKE128-256").digest(input), new Shake128().digest(input));
	}
}
