package SelveVik;

import java.math.BigInteger;

/**
 * Checks that private key values taken out of a protected key file fit together; values that do
 * not mean a wrong passphrase or a damaged key (code 122).
 */
final class KeyDataValidator {

	private KeyDataValidator() {
	}

	/** n = p q and e d = 1 modulo lcm(p - 1, q - 1) (RFC 8017 3.2). */
	public static void validateRsa(RsaKeyData key) throws ProviderException {
		if (key.modulus == null || key.publicExponent == null || key.privateExponent == null) {
			throw invalid();
		}
		BigInteger n = new BigInteger(1, key.modulus);
		BigInteger e = new BigInteger(1, key.publicExponent);
		BigInteger d = new BigInteger(1, key.privateExponent);
		if (key.primeP != null && key.primeQ != null) {
			BigInteger p = new BigInteger(1, key.primeP);
			BigInteger q = new BigInteger(1, key.primeQ);
			if (!p.multiply(q).equals(n)) {
				throw invalid();
			}
			BigInteger p1 = p.subtract(BigInteger.ONE);
			BigInteger q1 = q.subtract(BigInteger.ONE);
			BigInteger lcm = p1.divide(p1.gcd(q1)).multiply(q1);
			if (lcm.signum() == 0 || !e.multiply(d).mod(lcm).equals(BigInteger.ONE)) {
				throw invalid();
			}
		} else {
			// Without the primes: a test message must come back unchanged.
			BigInteger m = BigInteger.valueOf(2);
			if (n.compareTo(m) <= 0 || !m.modPow(e, n).modPow(d, n).equals(m)) {
				throw invalid();
			}
		}
	}

	/** 1 < g < p, and y = g^x mod p (FIPS 186-4 4.1). */
	public static void validateDsa(DsaKeyData key) throws ProviderException {
		if (key.p == null || key.g == null || key.y == null || key.x == null) {
			throw invalid();
		}
		BigInteger p = new BigInteger(1, key.p);
		BigInteger g = new BigInteger(1, key.g);
		BigInteger y = new BigInteger(1, key.y);
		BigInteger x = new BigInteger(1, key.x);
		if (g.compareTo(BigInteger.ONE) <= 0 || g.compareTo(p) >= 0 || !g.modPow(x, p).equals(y)) {
			throw invalid();
		}
	}

	private static ProviderException invalid() {
		return new ProviderException(122, PgpUtils.getErrorMessage(122));
	}
}
