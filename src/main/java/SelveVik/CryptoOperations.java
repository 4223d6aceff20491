package SelveVik;

import java.io.ByteArrayInputStream;

/**
 * Implements a set of cryptographic operations for digital signatures and encryption.
 *
 * <p>Provides support for:</p>
 * <ul>
 * <li><strong>Digital Signatures:</strong> RSA (PKCS#1 v1.5 and PSS), DSA, ECDSA, EdDSA</li>
 * <li><strong>Public Key Encryption:</strong> RSA public key operations</li>
 * <li><strong>Certificate Integration:</strong> Use with certificates and key containers</li>
 * </ul>
 *
 * <p>This class serves as a high-level wrapper around CryptoFacade,
 * providing convenient methods that work with CertificateEntry and KeyMaterial objects.</p>
 *
 * <p><strong>FIPS Compliance:</strong> Respects FIPS security constraints,
 * particularly for SHA1 usage in digital signatures.</p>
 */
public class CryptoOperations {

	/**
	 * Signs data using a certificate's private key.
	 * Convenience method that uses default parameters (no PSS, padding flag set).
	 * Data is hashed using the specified digest algorithm before signing.
	 *
	 * @param cert              The certificate containing the private key
	 * @param dataToSign        Raw data to be signed (will be hashed)
	 * @param digestAlgorithm   Hash algorithm name
	 * @return Digital signature bytes
	 */
	public static byte[] sign(CertificateEntry cert, byte[] dataToSign, String digestAlgorithm) {
		// Passes paddingMode true and saltSize 0, and asks for the input to be hashed before
		// signing.
		return signWithCertificate(cert, dataToSign, digestAlgorithm, false, true, 0, true);
	}

	/**
	 * Signs data using a certificate's private key with configurable padding.
	 * Data is hashed using the specified digest algorithm before signing.
	 *
	 * @param cert              The certificate containing the private key
	 * @param dataToSign        Raw data to be signed (will be hashed)
	 * @param digestAlgorithm   Hash algorithm name
	 * @param pssMode           true for RSA-PSS, false for PKCS#1 v1.5
	 * @param paddingMode       Padding algorithm selection (for PKCS#1 v1.5)
	 * @param saltSize          Size parameter used by DSA and ECDSA signing
	 * @return Digital signature bytes
	 */
	public static byte[] sign(CertificateEntry cert, byte[] dataToSign, String digestAlgorithm, boolean pssMode, boolean paddingMode, int saltSize) {
		// The final true means the raw input is hashed with digestAlgorithm before any key
		// operation.
		return signWithCertificate(cert, dataToSign, digestAlgorithm, pssMode, paddingMode, saltSize, true);
	}

	/**
	 * Signs hash data using a certificate's private key.
	 * The input data is already hashed and should not be hashed again.
	 *
	 * @param cert              The certificate containing the private key
	 * @param dataToSign        Pre-hashed data to be signed
	 * @param digestAlgorithm   Hash algorithm name used for the pre-hashed data
	 * @param pssMode           true for RSA-PSS, false for PKCS#1 v1.5
	 * @param paddingMode       Padding algorithm selection (for PKCS#1 v1.5)
	 * @param saltSize          Size parameter used by DSA and ECDSA signing
	 * @return Digital signature bytes
	 */
	public static byte[] signHashed(CertificateEntry cert, byte[] dataToSign, String digestAlgorithm, boolean pssMode, boolean paddingMode, int saltSize) {
		// The final false sends dataToSign to the key as is, so the caller must supply a digest
		// that matches digestAlgorithm.
		return signWithCertificate(cert, dataToSign, digestAlgorithm, pssMode, paddingMode, saltSize, false);
	}

	/**
	 * Signs data using raw key material with configurable options.
	 * Data is hashed using the specified digest algorithm before signing.
	 *
	 * @param keyMaterial       The key material containing private key data
	 * @param dataToSign        Raw data to be signed (will be hashed)
	 * @param digestAlgorithm   Hash algorithm name
	 * @param pssMode           true for RSA-PSS, false for PKCS#1 v1.5
	 * @param paddingMode       Padding algorithm selection (for PKCS#1 v1.5)
	 * @param saltSize          Size parameter used by DSA and ECDSA signing
	 * @return Digital signature bytes
	 */
	public static byte[] signWithKey(KeyMaterial keyMaterial, byte[] dataToSign, String digestAlgorithm, boolean pssMode, boolean paddingMode, int saltSize) {
		// Skips the certificate check and the upper-casing of the hash name, so digestAlgorithm
		// reaches the facade exactly as given.
		return signWithPrivateKey(keyMaterial, dataToSign, digestAlgorithm, pssMode, paddingMode, saltSize, true);
	}

	/**
	 * Internal implementation for certificate-based signing.
	 *
	 * @param certEntry         The certificate containing the private key
	 * @param inputData         Data to be signed
	 * @param hashAlgorithm     Hash algorithm name
	 * @param isPssMode         RSA-PSS mode flag
	 * @param isPaddingEnabled  Padding mode flag
	 * @param pssSaltLength     Size parameter used by DSA and ECDSA signing
	 * @param shouldHashInput   Whether to hash the input data
	 * @return Digital signature bytes
	 * @throws ProviderException if certificate has no private key
	 */
	private static byte[] signWithCertificate(CertificateEntry certEntry, byte[] inputData, String hashAlgorithm, boolean isPssMode, boolean isPaddingEnabled, int pssSaltLength, boolean shouldHashInput) {
		// Checked before exportContainer so that a certificate without a private key fails with a
		// clear message rather than deep in the facade.
		if (!certEntry.hasPrivateKey()) {
			throw new ProviderException(
					"Signing Error: Cannot get the private key from the certificate.");
		}

		// The name is upper-cased here only, so certificate signing and signWithKey may hand the
		// facade different spellings of the same algorithm.
		String normalizedHashAlg = hashAlgorithm.toUpperCase();
		return signWithPrivateKey(certEntry.exportContainer().currentKey(), inputData,
				normalizedHashAlg, isPssMode, isPaddingEnabled, pssSaltLength, shouldHashInput);
	}

	/**
	 * Internal implementation for private key signing.
	 * Supports all asymmetric algorithms with appropriate hash algorithm handling.
	 *
	 * @param keyMaterial       The key material containing the private key
	 * @param inputData         Data to be signed
	 * @param hashAlgorithm     Hash algorithm name
	 * @param isPssMode         RSA-PSS mode flag
	 * @param isPaddingEnabled  Padding mode flag
	 * @param pssSaltLength     Size parameter used by DSA and ECDSA signing
	 * @param shouldHashInput   Whether to hash the input data
	 * @return Digital signature bytes
	 * @throws ProviderException for invalid keys, FIPS violations, or unsupported algorithms
	 */
	private static byte[] signWithPrivateKey(KeyMaterial keyMaterial, byte[] inputData, String hashAlgorithm, boolean isPssMode, boolean isPaddingEnabled, int pssSaltLength, boolean shouldHashInput) {
		// A null container and one with no key data both give the same error, the one used for
		// certificates.
		if (keyMaterial == null || !keyMaterial.hasKeyData()) {
			throw new ProviderException(
					"Signing Error: Cannot get the private key from the certificate.");
		}

		// Check FIPS compliance for SHA1 usage
		if (!CryptoFacade.allowsSha1Signature()
				&& !keyMaterial.isEddsa()
				&& hashAlgorithm.toUpperCase().equals("SHA1")) {
			// EdDSA keys are exempt because they ignore hashAlgorithm. Every other key type with
			// SHA1 is refused whenever the facade does not allow SHA1 signatures.
			throw new ProviderException(
					"Signing Error: SHA1 is disallowed in digital signature generation in FIPS compliant mode.");
		}

		// A new facade is made for each call, so no key state is kept between signatures.
		CryptoFacade facade = new CryptoFacade();
		byte[] dataToSign = inputData;

		try {
			if (keyMaterial.isRsa()) {
				facade.initRsa(keyMaterial.rsaParams);

				// In FIPS-compliant mode RSA-PSS must hash the data itself through the stream API,
				// so it cannot take a digest computed here.
				if (isPssMode && CryptoConfigBase.fipsCompliantApi) {
					// Use streaming RSA-PSS for FIPS compliance
					if (shouldHashInput) {
						// The -1 is passed through unchanged as the last argument. Its meaning
						// depends on rsaSignStream.
						return facade.rsaSignStream(
								new ByteArrayInputStream(inputData), hashAlgorithm, true, -1);
					} else {
						// Pre-hashed input cannot be fed to the streaming PSS path, so it is
						// rejected rather than hashed a second time.
						throw new ProviderException(
								"Signing Error: Hashed data is not supported with RSA-PSS in FIPS compliant mode.");
					}
				} else {
					// This covers PKCS#1 v1.5 and non-FIPS PSS. Hashing happens here, before
					// rsaSignFull, which is given the digest.
					if (shouldHashInput) {
						dataToSign = CryptoFacade.digest(hashAlgorithm, inputData);
					}
					// hashAlgorithm is passed twice, once for the message digest and once in the
					// PSS-related position.
					return facade.rsaSignFull(dataToSign, hashAlgorithm, isPssMode,
							hashAlgorithm, -1, isPaddingEnabled);
				}
			} else if (keyMaterial.isDsa()) {
				facade.initDsa(keyMaterial.dsaParams);

				if (shouldHashInput) {
					dataToSign = CryptoFacade.digest(hashAlgorithm, inputData);
				}
				// pssSaltLength is forwarded here as the size argument for DSA; it has nothing to
				// do with PSS.
				return facade.dsaSignWith(dataToSign, hashAlgorithm, pssSaltLength);
			} else if (keyMaterial.isEcdsa()) {
				facade.initEdDsa(keyMaterial.ecdsaParams);

				if (shouldHashInput) {
					dataToSign = CryptoFacade.digest(hashAlgorithm, inputData);
				}
				// ECDSA signs through edSignContext with the digest and the size argument.
				return facade.edSignContext(dataToSign, pssSaltLength);
			} else if (keyMaterial.isEddsa()) {
				// EdDSA always signs the full message, so a pre-hashed input is refused.
				if (!shouldHashInput) {
					throw new ProviderException(
							"Signing Error: Hashed data is not supported with EdDSA.");
				}

				facade.initEdDsa(keyMaterial.eddsaParams);
				// The raw inputData is signed and hashAlgorithm is ignored, which is why the SHA1
				// check skips EdDSA.
				return facade.edSignDefault(inputData);
			} else {
				throw new ProviderException("Unsupported private key algorithm.");
			}
		} catch (ProtocolException e) {
			// Facade protocol errors are wrapped so that callers only ever see ProviderException.
			throw new ProviderException(e);
		}
	}

	/**
	 * Verifies a digital signature using default parameters.
	 *
	 * @param cert              The certificate containing the public key
	 * @param signatureBytes    Signature to verify
	 * @param signedData        Original signed data
	 * @param digestAlgorithm   Hash algorithm name
	 * @return true if signature is valid, false otherwise
	 */
	public static boolean verify(CertificateEntry cert, byte[] signatureBytes,
								 byte[] signedData, String digestAlgorithm) {
		// The default verify uses PKCS#1 v1.5, salt -1 and padding flag true, and hashes the data.
		return verifyWithCertificate(cert, signatureBytes, signedData, digestAlgorithm,
				false, -1, true, true);
	}

	/**
	 * Verifies a digital signature with configurable options and data hashing.
	 *
	 * @param cert              The certificate containing the public key
	 * @param signatureBytes    Signature to verify
	 * @param signedData        Original signed data
	 * @param digestAlgorithm   Hash algorithm name
	 * @param pssMode           true for RSA-PSS, false for PKCS#1 v1.5
	 * @param pssSaltSize       PSS salt size in bytes
	 * @param paddingMode       Padding algorithm selection
	 * @return true if signature is valid, false otherwise
	 */
	public static boolean verifyWithOptions(CertificateEntry cert, byte[] signatureBytes,
											byte[] signedData, String digestAlgorithm, boolean pssMode,
											int pssSaltSize, boolean paddingMode) {
		return verifyWithCertificate(cert, signatureBytes, signedData, digestAlgorithm,
				pssMode, pssSaltSize, paddingMode, true);
	}

	/**
	 * Verifies a digital signature where data is already hashed.
	 * The input data should not be hashed again during verification.
	 *
	 * @param cert              The certificate containing the public key
	 * @param signatureBytes    Signature to verify
	 * @param hashedData        Pre-hashed data that was signed
	 * @param digestAlgorithm   Hash algorithm name used for the pre-hashed data
	 * @param pssMode           true for RSA-PSS, false for PKCS#1 v1.5
	 * @param pssSaltSize       PSS salt size in bytes
	 * @param paddingMode       Padding algorithm selection
	 * @return true if signature is valid, false otherwise
	 */
	public static boolean verifyHashed(CertificateEntry cert, byte[] signatureBytes,
									   byte[] hashedData, String digestAlgorithm, boolean pssMode,
									   int pssSaltSize, boolean paddingMode) {
		return verifyWithCertificate(cert, signatureBytes, hashedData, digestAlgorithm,
				pssMode, pssSaltSize, paddingMode, false);
	}

	/**
	 * Internal implementation for certificate-based verification.
	 *
	 * @param certEntry         The certificate containing the public key
	 * @param signatureBytes    Signature to verify
	 * @param signedData        Data that was signed
	 * @param hashAlgorithm     Hash algorithm name
	 * @param isPssMode         RSA-PSS mode flag
	 * @param pssSaltLength     PSS salt size
	 * @param isPaddingEnabled  Padding mode flag
	 * @param shouldHashInput   Whether to hash the input data
	 * @return true if signature is valid, false on any error or invalid signature
	 */
	private static boolean verifyWithCertificate(CertificateEntry certEntry, byte[] signatureBytes,
												 byte[] signedData, String hashAlgorithm, boolean isPssMode,
												 int pssSaltLength, boolean isPaddingEnabled, boolean shouldHashInput) {
		try {
			// Any exception, including a missing container or key, turns into false. Verification
			// never throws.
			return verifyWithPublicKey(certEntry.exportContainer().currentKey(), signatureBytes, signedData,
					hashAlgorithm, isPssMode, pssSaltLength, isPaddingEnabled, shouldHashInput);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Internal implementation for public key verification.
	 * Supports all asymmetric algorithms with appropriate hash algorithm handling.
	 *
	 * @param keyMaterial       The key material containing the public key
	 * @param signatureBytes    Signature to verify
	 * @param signedData        Data that was signed
	 * @param hashAlgorithm     Hash algorithm name
	 * @param isPssMode         RSA-PSS mode flag
	 * @param pssSaltLength     PSS salt size
	 * @param isPaddingEnabled  Padding mode flag
	 * @param shouldHashInput   Whether to hash the input data
	 * @return true if signature is valid, false on any error or invalid signature
	 */
	private static boolean verifyWithPublicKey(KeyMaterial keyMaterial, byte[] signatureBytes,
											   byte[] signedData, String hashAlgorithm, boolean isPssMode,
											   int pssSaltLength, boolean isPaddingEnabled, boolean shouldHashInput) {
		CryptoFacade facade = new CryptoFacade();

		try {
			if (keyMaterial.isRsa()) {
				facade.initRsa(keyMaterial.rsaParams);

				// This mirrors signing: FIPS PSS verifies through the stream API with the caller's
				// salt length.
				if (isPssMode && CryptoConfigBase.fipsCompliantApi) {
					// Use streaming RSA-PSS for FIPS compliance
					if (shouldHashInput) {
						return facade.rsaVerifyStream(signatureBytes,
								new ByteArrayInputStream(signedData), hashAlgorithm, true,
								pssSaltLength);
					} else {
						// Pre-hashed data cannot go through FIPS PSS, so the check fails instead
						// of throwing.
						return false;
					}
				} else {
					if (shouldHashInput) {
						// The parameter is reassigned so that the branch below always works on a
						// digest.
						signedData = CryptoFacade.digest(hashAlgorithm, signedData);
					}
					return facade.rsaVerifyFull(signatureBytes, signedData, hashAlgorithm, isPssMode,
							hashAlgorithm, pssSaltLength, isPaddingEnabled);
				}
			} else if (keyMaterial.isDsa()) {
				facade.initDsa(keyMaterial.dsaParams);

				if (shouldHashInput) {
					signedData = CryptoFacade.digest(hashAlgorithm, signedData);
				}
				return facade.dsaVerify(signatureBytes, signedData, hashAlgorithm);
			} else if (keyMaterial.isEcdsa()) {
				// For ECDSA the digest is taken before initEcdsa, the reverse of the signing
				// order. Neither step depends on the other.
				if (shouldHashInput) {
					signedData = CryptoFacade.digest(hashAlgorithm, signedData);
				}
				facade.initEdDsa(keyMaterial.ecdsaParams);
				return facade.edVerify(signedData, signatureBytes);
			} else if (keyMaterial.isEddsa()) {
				if (!shouldHashInput) {
					// Matches the signing rule: EdDSA works only on the full message.
					return false;  // Don't support pre-hashed data for EdDSA
				}

				facade.initEdDsa(keyMaterial.eddsaParams);
				return facade.edVerifyDefault(signedData, signatureBytes);
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Encrypts data with a certificate's RSA public key.
	 *
	 * @param cert      The certificate containing the RSA public key
	 * @param plaintext Data to encrypt
	 * @return Encrypted data
	 * @throws ProviderException if certificate is not RSA or encryption fails
	 */
	public static byte[] encrypt(CertificateEntry cert, byte[] plaintext) {
		// No hasPrivateKey check is made, since only the public part of the certificate is used.
		KeyMaterial keyMaterial = cert.exportContainer().currentKey();

		if (!keyMaterial.isRsa()) {
			throw new ProviderException(
					"Public Key Encryption only supported with RSA certificates");
		}

		CryptoFacade facade = new CryptoFacade();

		try {
			facade.initRsa(keyMaterial.rsaParams);
			// Protocol errors from init or encryption are rethrown as ProviderException.
			return facade.rsaEncrypt(plaintext);
		} catch (ProtocolException e) {
			throw new ProviderException(e);
		}
	}

	/**
	 * Applies a certificate's RSA public key to the given data using the
	 * facade's {@code rsaDecrypt} operation.
	 *
	 * @param cert              The certificate containing the RSA public key
	 * @param ciphertext        Data to process
	 * @return Resulting data
	 * @throws ProviderException if certificate is not RSA or the operation fails
	 */
	public static byte[] encryptRaw(CertificateEntry cert, byte[] ciphertext) {
		KeyMaterial keyMaterial = cert.exportContainer().currentKey();

		if (!keyMaterial.isRsa()) {
			throw new ProviderException(
					"Public Key Encryption only supported with RSA certificates");
		}

		CryptoFacade facade = new CryptoFacade();

		try {
			facade.initRsa(keyMaterial.rsaParams);
			// The certificate's public key is applied through rsaDecrypt, and the result goes back
			// to the caller unchanged.
			return facade.rsaDecrypt(ciphertext);
		} catch (ProtocolException e) {
			throw new ProviderException(e);
		}
	}
}
