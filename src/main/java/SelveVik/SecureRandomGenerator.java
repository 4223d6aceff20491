/*
 * A RandomByteGenerator whose nextBytes fills the array from a SecureRandom created for each
 * instance.
 */
package SelveVik;

import java.security.SecureRandom;

public class SecureRandomGenerator extends RandomByteGenerator {
	private SecureRandom random = null;

	public SecureRandomGenerator() {
		random = new SecureRandom();
	}

	@Override
	public void nextBytes(byte[] data) {
		random.nextBytes(data);
	}
}
