package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The RSA engine's key export: the public form carries no private part. */
class RsaEngineTest {

	@Test
	void publicExportLeavesOutPrimesAndCrtValues() throws Exception {
		RsaEngine rsa = new RsaEngine();
		RsaKeyData full = rsa.exportParameters(true);
		assertNotNull(full.primeP);
		RsaKeyData pub = rsa.exportParameters(false);
		assertArrayEquals(full.modulus, pub.modulus);
		assertNull(pub.privateExponent);
		assertNull(pub.primeP);
		assertNull(pub.primeQ);
		assertNull(pub.primeExponentP);
		assertNull(pub.primeExponentQ);
		assertNull(pub.crtCoefficient);
	}
}
