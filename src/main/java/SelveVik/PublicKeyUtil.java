/*
 * Converts key data between the library's parsed structures, JCA PublicKey objects, key holder
 * objects and PEM text, and formats or parses certificate extension values. Parsed public key info
 * is handled by the runtime type of its key field: DualFieldEncoder is treated as RSA,
 * ParamIntItem as DSA and AsnBitString as EC or EdDSA, both when sizing keys and when building
 * PublicKey objects. KeyMaterial is the common exchange form: convertToKey turns it into a key
 * holder by its keyType code (1 RSA, 2 DSA, 3 EC, 4 EdDSA), fillKeyFields fills it back from a
 * holder, and the export methods emit PEM from it, optionally encrypted through pbes2Encrypt.
 * deriveBcryptKey fills caller-supplied key and IV buffers from a passphrase.
 */
package SelveVik;
import static SelveVik.CertUtil.*;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Vector;

// Conversions between key material, public keys, certificate extension text and the PEM, PKCS#8 and PBES2 encodings.
public class PublicKeyUtil extends KeyExportUtil {

	/**
	 * Certificate Key Usage Flags / Bits.
	 */
	public static final int[] KEY_USAGE_BITS = new int[] { 128, 64, 32, 16, 8, 4, 2, 1 };

	/**
	 * Certificate Key Usage Flag Names.
	 */
	public static final String[] KEY_USAGE_NAMES = new String[] { "Digital Signature", "Non-Repudiation", "Key Encipherment", "Data Encipherment", "Key Agreement", "Certificate Signing", "CRL Signing", "Encipher Only", "Decipher Only" };

	public static int counter = 0;

	private static Object lock = new Object();

	private static ParsedFileCache sharedContext = new ParsedFileCache();

	/**
	 * Builds a comma-joined list of subject alternative names, each prefixed by its kind. For
	 * example, a DNS entry "host1" followed by an email entry "user" gives "dns:host1,email:user".
	 * Entries with a null value are skipped without adding a separator. Type 0 gets no prefix, and
	 * types 3, 5 or any above 8 throw a ProviderException, so one unsupported entry fails the
	 * whole call.
	 */
	public static String subjectAltNamesToString(byte[] data) {
		Extensions exts = new Extensions();
		exts.parse(data);
		String output = "";
		for (int i = 0; i < exts.size(); i++) {
			SubjectAltNameExtension item = (SubjectAltNameExtension) exts.get(i);
			if (item.value != null) {
				if (output.length() > 0) output += ",";
				switch (item.type) {
					case 0:
						break;
					case 1:
						output += "email:";
						break;
					case 2:
						output += "dns:";
						break;
					case 4:
						output += "dirname:";
						break;
					case 6:
						output += "uri:";
						break;
					case 7:
						output += "ip:";
						break;
					case 8:
						output += "rid:";
						break;
					default:
						throw new ProviderException("SubjectAltName type is not supported.");
				}
				output += item.value;
			}
		}
		return output;
	}

	/**
	 * Reads the bytes as an unsigned big-endian number and rounds its bit length up to a whole
	 * byte. A leading zero byte therefore does not inflate the size: a 2048-bit modulus stored in
	 * 257 bytes still gives 2048, a value of bit length 2047 gives (2047+7)/8*8 = 2048, and an
	 * empty array gives 0.
	 */
	public static int roundedBitLength(byte[] key) {
		BigInteger bi = new BigInteger(1, key);
		int bits = bi.bitLength();
		return ((bits + 7) / 8) * 8;
	}

	/**
	 * Returns the key size in bits, or 0 when the key field is none of the three handled types.
	 * RSA uses the length of the left field, which toPublicKey treats as the modulus. DSA decodes
	 * the algorithm parameters and sizes their header field, the value toPublicKey uses as p.
	 */
	public static int getPublicKeySize(PublicKeyInfo publicKeyInfo) {
		int size = 0;
		ChainedCodec params = null;
		if (publicKeyInfo.publicKey instanceof DualFieldEncoder) {
			size = roundedBitLength(((DualFieldEncoder) publicKeyInfo.publicKey).leftCodec.content);
		} else if (publicKeyInfo.publicKey instanceof ParamIntItem) {
			params = new ChainedCodec();
			params.decode(publicKeyInfo.algorithmIdentifier.paramsDecoder.getEncoded());
			size = roundedBitLength(params.headerCodec.content);
		} else if (publicKeyInfo.publicKey instanceof AsnBitString) {
			// The curve is found in one of three ways: a primitive OID parameter is used directly,
			// other primitive parameters are parsed as an explicit curve and mapped back to an
			// OID, and non-primitive parameters fall back to the algorithm OID itself. The size
			// then comes from the curve table.
			String curveOid = "";
			if (publicKeyInfo.algorithmIdentifier.paramsDecoder.primitive) {
				if (publicKeyInfo.algorithmIdentifier.paramsDecoder instanceof ObjectIdentifier) {
					curveOid = ((ObjectIdentifier) publicKeyInfo.algorithmIdentifier.paramsDecoder).oid;
				} else {
					curveOid = EcKeyParams.curveIdToOid(EcKeyData.getCurveIdFromSpec(parseEcParameters(publicKeyInfo.algorithmIdentifier.paramsDecoder.content)));
				}
			}
			if (!publicKeyInfo.algorithmIdentifier.paramsDecoder.primitive) {
				curveOid = publicKeyInfo.algorithmIdentifier.algorithm.oid;
			}
			size = EcKeyParams.keySizeOfCurve(EcKeyParams.oidToCurveId(curveOid));
		}
		return size;
	}

	/**
	 * Maps the algorithm OID to the family names RSA, DSA, ECC or EdDSA; any other OID gives an
	 * empty string rather than an error.
	 */
	public static String getKeyAlgorithm(PublicKeyInfo publicKeyInfo) {
		String algorithm = publicKeyInfo.algorithmIdentifier.algorithm.oid;
		if (algorithm.equals("1.2.840.113549.1.1.1") || algorithm.equals("1.2.840.113549.1.1.10")) {
			return "RSA";
		}
		if (algorithm.equals("1.2.840.10040.4.1")) {
			return "DSA";
		}
		if (algorithm.equals("1.2.840.10045.2.1")) {
			return "ECC";
		}
		if (algorithm.equals("1.3.101.110") || algorithm.equals("1.3.101.111") || algorithm.equals("1.3.101.112") || algorithm.equals("1.3.101.113")) {
			return "EdDSA";
		}
		return "";
	}

	/**
	 * In FIPS mode the factory is requested from the provider registered as "BCFIPS", otherwise
	 * from the default providers. Any failure, such as an unknown algorithm or a missing provider,
	 * is rethrown as a ProtocolException carrying only the message.
	 */
	public static KeyFactory getKeyFactory(String algorithm) throws ProtocolException {
		try {
			if (CryptoProviderBase.isFips()) {
				return KeyFactory.getInstance(algorithm, "BCFIPS");
			} else {
				return KeyFactory.getInstance(algorithm);
			}
		} catch (Exception e) {
			throw new ProtocolException(e.getMessage());
		}
	}

	/**
	 * Builds a JCA public key from parsed key info, choosing the algorithm by the runtime type of
	 * the key field. Every failure inside a branch, including factory lookup or bad parameters,
	 * becomes the same ProviderException with code 280, so callers cannot tell the causes apart. A
	 * key field of any other type also throws code 280.
	 */
	public static PublicKey toPublicKey(PublicKeyInfo publicKeyInfo) {
		PublicKey output = null;
		if (publicKeyInfo.publicKey instanceof DualFieldEncoder) {
			try {
				RSAPublicKeySpec keySpec = null;
				KeyFactory keyFactory = getKeyFactory("RSA");
				BigInteger modulus = new BigInteger(1, ((DualFieldEncoder) publicKeyInfo.publicKey).leftCodec.content);
				BigInteger publicExponent = new BigInteger(1, ((DualFieldEncoder) publicKeyInfo.publicKey).rightCodec.content);
				keySpec = new RSAPublicKeySpec(modulus, publicExponent);
				output = keyFactory.generatePublic(keySpec);
			} catch (Exception e) {
				throw new ProviderException(280, "Could not validate key data.");
			}
		} else if (publicKeyInfo.publicKey instanceof ParamIntItem) {
			try {
				DSAPublicKeySpec keySpec = null;
				ChainedCodec params = new ChainedCodec();
				// The DSA parameters are re-decoded from their encoding, and their header, body
				// and trailer fields supply p, q and g in that order.
				params.decode(publicKeyInfo.algorithmIdentifier.paramsDecoder.getEncoded());
				BigInteger y = new BigInteger(1, publicKeyInfo.publicKey.content);
				BigInteger p = new BigInteger(1, params.headerCodec.content);
				BigInteger q = new BigInteger(1, params.bodyCodec.content);
				BigInteger g = new BigInteger(1, params.trailerCodec.content);
				keySpec = new DSAPublicKeySpec(y, p, q, g);
				KeyFactory keyFactory = getKeyFactory("DSA");
				output = keyFactory.generatePublic(keySpec);
			} catch (Exception e) {
				throw new ProviderException(280, "Could not validate key data.");
			}
		} else if (publicKeyInfo.publicKey instanceof AsnBitString) {
			try {
				// The curve OID is resolved by the same three-way rule as in getPublicKeySize. The
				// four OIDs tested below are the ones getKeyAlgorithm reports as EdDSA; their raw
				// bit string content is used as the key directly, while other curves are split
				// into X and Y coordinates.
				String curveOid = "";
				if (publicKeyInfo.algorithmIdentifier.paramsDecoder.primitive) {
					if (publicKeyInfo.algorithmIdentifier.paramsDecoder instanceof ObjectIdentifier) {
						curveOid = ((ObjectIdentifier) publicKeyInfo.algorithmIdentifier.paramsDecoder).oid;
					} else {
						curveOid = EcKeyParams.curveIdToOid(EcKeyData.getCurveIdFromSpec(parseEcParameters(publicKeyInfo.algorithmIdentifier.paramsDecoder.content)));
					}
				}
				if (!publicKeyInfo.algorithmIdentifier.paramsDecoder.primitive) {
					curveOid = publicKeyInfo.algorithmIdentifier.algorithm.oid;
				}
				int curveId = EcKeyParams.oidToCurveId(curveOid);
				if (curveOid.equals("1.3.101.112") || curveOid.equals("1.3.101.113") || curveOid.equals("1.3.101.110") || curveOid.equals("1.3.101.111")) {
					EdDsaParameterSpec spec = new EdDsaParameterSpec(curveId);
					output = new EdDsaPublicKey(publicKeyInfo.publicKey.content, spec);
				} else {
					ECParameterSpec spec = EcKeyData.getCurveSpec(curveId);
					// setPublicKey receives a copy, so splitting the point into X and Y cannot alter
					// publicKeyInfo.
					byte[] point = StringUtil.copyOf(publicKeyInfo.publicKey.content);
					EcKeyParams ep = new EcKeyParams();
					ep.setCurveOid(curveOid);
					ep.setPublicKey(point);
					BigInteger q_x = new BigInteger(1, ep.publicX);
					BigInteger q_y = new BigInteger(1, ep.publicY);
					output = new EcPublicKeyImpl(q_x, q_y, spec, curveOid);
				}
			} catch (Exception e) {
				throw new ProviderException(280, "Could not validate key data.");
			}
		} else {
			throw new ProviderException(280, "Unrecognized public key format.");
		}
		return output;
	}

	/**
	 * Produces PEM text under the "PUBLIC KEY" label from the DER encoding of the key info, with
	 * line endings normalized by StringUtil.
	 */
	public static String toPemPublicKey(PublicKeyInfo publicKeyInfo) {
		byte[] derBytes = publicKeyInfo.getEncoded();
		String output = StringUtil.toText(StringUtil.encodePem(derBytes, "PUBLIC KEY"));
		output = StringUtil.normalizeLines(output);
		return output;
	}

	/**
	 * Flattens parsed extensions into BinaryValue entries of OID, raw value and critical flag. An
	 * extension without the flag field counts as non-critical; when present, any non-zero first
	 * content byte makes it critical.
	 */
	public static Vector toEntryList(ExtensionList extensionList) {
		Vector output = new Vector();
		for (int i = 0; i < extensionList.size(); i++) {
			CertificateExtension item = (CertificateExtension) extensionList.get(i);
			boolean isCritical = false;
			if (item.flagField.isPresent()) {
				isCritical = item.flagField.content[0] != 0;
			}
			BinaryValue entry = new BinaryValue(item.prefix.oid, item.payload.content, isCritical);
			output.add(entry);
		}
		return output;
	}

	/**
	 * Returns the extended key usage OIDs joined by ", ", or an empty string for null or empty
	 * input. The output can be fed back to encodeExtendedKeyUsage, which splits on commas and
	 * trims the spaces.
	 */
	public static String extendedKeyUsageToString(byte[] keyUsageData) {
		String out = "";
		if (keyUsageData == null || keyUsageData.length == 0) return out;
		ExtKeyUsageExtension extension = new ExtKeyUsageExtension();
		extension.parse(keyUsageData);
		for (int i = 0; i < extension.size(); i++) {
			out += out.length() > 0 ? ", " : "";
			out += ((ObjectIdentifier) extension.get(i)).oid;
		}
		return out;
	}

	/**
	 * Each comma-separated, trimmed OID becomes one identifier in the extension, kept in input
	 * order, and the encoded extension bytes are returned.
	 */
	public static byte[] encodeExtendedKeyUsage(String extendedKeyUsage) {
		ExtKeyUsageExtension ekuExt = new ExtKeyUsageExtension();
		String[] oids = StringUtil.splitOn(extendedKeyUsage, ",");
		for (int i = 0; i < oids.length; i++) {
			String oid = oids[i].trim();
			ObjectIdentifier identifier = new ObjectIdentifier();
			identifier.oid = (oid);
			ekuExt.add(identifier);
		}
		return ekuExt.encode();
	}

	/**
	 * ORs together the bit of every known usage name found in the comma-separated list. For
	 * example, "Digital Signature, Key Encipherment" gives 128 | 32 = 160. Names that match
	 * nothing add no bits and raise no error, and repeated names leave the result unchanged.
	 */
	public static int parseKeyUsage(String keyUsage) {
		int output = 0;
		String[] usages = StringUtil.splitOn(keyUsage, ",");
		for (int j = 0; j < usages.length; j++) {
			String usage = usages[j].trim();
			for (int i = 0; i < KEY_USAGE_NAMES.length; i++) {
				if (StringUtil.matchesName(usage, KEY_USAGE_NAMES[i])) {
					output |= KEY_USAGE_BITS[i];
				}
			}
		}
		return output;
	}

	/**
	 * Names each set bit from 128 down to 1 and clears it from flagSum, so whatever is left
	 * afterwards lies outside the listed bits. For example, 160 gives "Digital Signature, Key
	 * Encipherment". A value of 384 gives "Digital Signature" plus the leftover 256 reported as
	 * "Other Purposes: " with hex padded to four digits.
	 */
	public static String keyUsageToString(int keyUsageBits) {
		String out = "";
		if (keyUsageBits == 0x00) return "";
		int flagSum = keyUsageBits;
		for (int i = 0; i < KEY_USAGE_BITS.length; i++) {
			if ((flagSum & KEY_USAGE_BITS[i]) == KEY_USAGE_BITS[i]) {
				out += out.length() > 0 ? ", " : "";
				out += KEY_USAGE_NAMES[i];
			}
			flagSum = flagSum & (~KEY_USAGE_BITS[i]);
		}
		if (flagSum != 0) {
			out += out.length() > 0 ? ", " : "";
			out += "Other Purposes: " + StringUtil.toHexPadded((long) flagSum, 4);
		}
		return out;
	}

	/**
	 * Read all bytes from a file into a byte array.
	 */
	public static byte[] readFileBytesOrEmpty(String filePath) {
		// A missing file returns the shared empty array rather than throwing. Otherwise the file
		// is read in 64 KiB chunks until read reports end of stream.
		FileInputStream stream = null;
		byte[] input = null;
		File keyFile = new File(filePath);
		if (!HashtableUtil.fileExists(filePath)) return CryptoConfigBase.EMPTY_BYTES;
		try {
			ArrayUtil array = new ArrayUtil();
			byte[] readBuffer = new byte[1024 * 64];
			int rLen = 0;
			stream = new FileInputStream(keyFile);
			while ((rLen = stream.read(readBuffer)) > 0) {
				array.append(readBuffer, 0, rLen);
			}
			stream.close();
			input = array.toBytes();
		} catch (Exception e) {
			// Any read failure is reported with code 305 and only the file's name, not its full
			// path. The finally block closes the stream again on that path, so the stream is not
			// left open.
			throw new ProviderException(305, "Could not read file (" + keyFile.getName() + ").");
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
		return input;
	}

	/**
	 * Encrypts the input under a key and IV derived from the password with PBKDF2 (HMAC-SHA1, 2048
	 * iterations) and returns the DER encoding of the result with its parameters. In
	 * FIPS-compliant mode the key is 32 bytes, the IV 16 and the salt 16; otherwise the key is 24
	 * bytes, the IV 8 and the salt 8. The salt is random, so two calls with the same input give
	 * different output.
	 */
	public static byte[] pbes2Encrypt(String password, byte[] input) {
		int keySize = 0;
		int ivSize = 0;
		byte[] output = null;
		byte[] salt = null;
		int workFactor = 2048;
		String parameterOid = "";
		if (CryptoConfigBase.fipsCompliantApi) {
			parameterOid = "2.16.840.1.101.3.4.1.42";
			keySize = 32;
			ivSize = 16;
			salt = CryptoFacade.randomBytes(16);
		} else {
			parameterOid = "1.2.840.113549.3.7";
			keySize = 24;
			ivSize = 8;
			salt = CryptoFacade.randomBytes(8);
		}
		byte[] key = new byte[keySize];
		byte[] iv = new byte[ivSize];
		try {
			int totalLength = key.length + iv.length;
			output = CryptoFacade.pbkdf2("hmacsha1", StringUtil.encodeString(password), salt, workFactor, totalLength);
		} catch (Exception e) {
			throw new ProviderException(9999, e.getMessage());
		}
		// One PBKDF2 output is split in two: for example, in FIPS mode the 48 derived bytes give
		// the key as bytes 0–31 and the IV as bytes 32–47, and otherwise 32 bytes give the key as
		// 0–23 and the IV as 24–31.
		System.arraycopy(output, 0, key, 0, key.length);
		System.arraycopy(output, key.length, iv, 0, iv.length);
		MessageBlob mb = new MessageBlob();
		mb.header.algorithm = "1.2.840.113549.1.5.13";
		DerWriter paramsWriter = new DerWriter();
		// The cipher OID, salt, iteration count and IV written into the header must match the
		// values used for encryption on the next lines, because a decryptor re-derives the key
		// from them.
		createPbkdf2Params(parameterOid, "1.2.840.113549.2.7", salt, workFactor, iv).encode(paramsWriter);
		mb.header.parameters = paramsWriter.toBytes();
		mb.payload = encryptContent(input, parameterOid, key, iv);
		DerWriter writer = new DerWriter();
		mb.writeTo(writer);
		byte[] result = writer.toBytes();
		return result;
	}

	/**
	 * Wraps the exported public PEM of the key as public key info. The private RSA or DSA fields
	 * are cleared on the caller's KeyMaterial itself before export, so that object loses its
	 * private values after this call.
	 */
	public static PublicKeyInfo toPublicKeyCert(KeyMaterial keyMaterial) {
		PublicKeyInfo output = new PublicKeyInfo();
		if (keyMaterial.isRsa()) {
			clearPrivate(keyMaterial.rsaParams);
		}
		if (keyMaterial.isDsa()) {
			clearPrivate(keyMaterial.dsaParams);
		}
		output.setEncoded(StringUtil.wrapPemBytes(StringUtil.toBytes(exportPkcs8(keyMaterial)), "PUBLIC KEY"));
		return output;
	}

	// Drops the private values so only the public key is left.
	private static void clearPrivate(RsaKeyData key) {
		key.privateExponent = null;
		key.primeP = null;
		key.primeQ = null;
		key.primeExponentP = null;
		key.primeExponentQ = null;
		key.crtCoefficient = null;
	}

	private static void clearPrivate(DsaKeyData key) {
		key.x = null;
	}

	/**
	 * Loads the key info into the key material by encoding it as "PUBLIC KEY" PEM and passing it
	 * through the same loadPem path used for PEM text.
	 */
	public static void setPublicKey(KeyMaterial keyMaterial, PublicKeyInfo publicKeyInfo) {
		String pem = StringUtil.toText(StringUtil.encodePem(publicKeyInfo.getEncoded(), "PUBLIC KEY"));
		pem = StringUtil.normalizeLines(pem);
		loadPem(keyMaterial, pem);
	}

	/**
	 * Loads the text through the private-key PEM loader and converts it with an empty comment;
	 * parseSshKey differs only in using the public-key loader.
	 */
	public static AsymmetricKeyHolder parsePemKey(String pemFormattedKey) {
		KeyMaterial keyHandle = new KeyMaterial();
		loadPrivateKeyPem(keyHandle, pemFormattedKey);
		return convertToKey(keyHandle, "");
	}

	public static AsymmetricKeyHolder parseSshKey(String sshFormattedKey) {
		KeyMaterial keyHandle = new KeyMaterial();
		loadPublicKeyPem(keyHandle, sshFormattedKey);
		return convertToKey(keyHandle, "");
	}

	/**
	 * Copies the key material into a key holder chosen by keyType: 1 RSA, 2 DSA, 3 EC and 4 EdDSA.
	 * Any other type returns null. Null or empty byte fields are left unset on the holder rather
	 * than set to zero, so public-only material produces a holder without private values.
	 */
	public static AsymmetricKeyHolder convertToKey(KeyMaterial keyHandle, String comment) {
		AsymmetricKeyHolder key = null;
		if (keyHandle.keyType == 1) {
			RsaKey rk = new RsaKey();
			if (keyHandle.rsaParams.modulus != null && keyHandle.rsaParams.modulus.length > 0) {
				rk.modulus = new BigInteger(1, keyHandle.rsaParams.modulus);
			}
			if (keyHandle.rsaParams.publicExponent != null && keyHandle.rsaParams.publicExponent.length > 0) {
				rk.publicExponent = new BigInteger(1, keyHandle.rsaParams.publicExponent);
			}
			if (keyHandle.rsaParams.privateExponent != null && keyHandle.rsaParams.privateExponent.length > 0) {
				rk.privateExponent = new BigInteger(1, keyHandle.rsaParams.privateExponent);
			}
			if (keyHandle.rsaParams.primeP != null && keyHandle.rsaParams.primeP.length > 0) {
				rk.primeP = new BigInteger(1, keyHandle.rsaParams.primeP);
			}
			if (keyHandle.rsaParams.primeQ != null && keyHandle.rsaParams.primeQ.length > 0) {
				rk.primeQ = new BigInteger(1, keyHandle.rsaParams.primeQ);
			}
			if (keyHandle.rsaParams.primeExponentP != null && keyHandle.rsaParams.primeExponentP.length > 0) {
				rk.primeExponentP = new BigInteger(1, keyHandle.rsaParams.primeExponentP);
			}
			if (keyHandle.rsaParams.primeExponentQ != null && keyHandle.rsaParams.primeExponentQ.length > 0) {
				rk.primeExponentQ = new BigInteger(1, keyHandle.rsaParams.primeExponentQ);
			}
			if (keyHandle.rsaParams.crtCoefficient != null && keyHandle.rsaParams.crtCoefficient.length > 0) {
				rk.crtCoefficient = new BigInteger(1, keyHandle.rsaParams.crtCoefficient);
			}
			rk.loadKeys(comment);
			key = rk;
		} else if (keyHandle.keyType == 3) {
			EcKeyData ek = new EcKeyData();
			ek.curveId = keyHandle.ecdsaParams.curve;
			// A private key without its public point gets the point derived first.
			if (keyHandle.ecdsaParams.hasPrivateKey() && !keyHandle.ecdsaParams.hasPublicKey()) {
				keyHandle.ecdsaParams.derivePublicPoint();
			}
			if (keyHandle.ecdsaParams.hasPublicKey()) {
				ek.publicPointX = new BigInteger(1, keyHandle.ecdsaParams.publicX);
				ek.publicPointY = new BigInteger(1, keyHandle.ecdsaParams.publicY);
			}
			if (keyHandle.ecdsaParams.hasPrivateKey()) {
				ek.privateScalar = new BigInteger(1, keyHandle.ecdsaParams.privateKey);
			}
			ek.initFromData(comment);
			key = ek;
		} else if (keyHandle.keyType == 4) {
			// The EdDSA holder receives both the comment stored in the material's attributes, or
			// an empty string if there is none, and the comment passed in. A missing public key is
			// derived from the private key first.
			String origComment = (String) HashtableUtil.getValue(keyHandle.attributes, "comment");
			if (keyHandle.eddsaParams.hasPrivateKey() && !keyHandle.eddsaParams.hasPublicKey()) {
				keyHandle.eddsaParams.derivePublicKey();
			}
			EdDsaKey ek = new EdDsaKey(keyHandle.eddsaParams.curve, keyHandle.eddsaParams.publicKey, keyHandle.eddsaParams.privateKey, origComment == null ? "" : origComment, comment);
			key = ek;
		} else if (keyHandle.keyType == 2) {
			DsaKeyHolder dk = new DsaKeyHolder();
			if (keyHandle.dsaParams.p != null && keyHandle.dsaParams.p.length > 0) {
				dk.p = new BigInteger(1, keyHandle.dsaParams.p);
			}
			if (keyHandle.dsaParams.q != null && keyHandle.dsaParams.q.length > 0) {
				dk.q = new BigInteger(1, keyHandle.dsaParams.q);
			}
			if (keyHandle.dsaParams.g != null && keyHandle.dsaParams.g.length > 0) {
				dk.g = new BigInteger(1, keyHandle.dsaParams.g);
			}
			if (keyHandle.dsaParams.y != null && keyHandle.dsaParams.y.length > 0) {
				dk.y = new BigInteger(1, keyHandle.dsaParams.y);
			}
			if (keyHandle.dsaParams.x != null && keyHandle.dsaParams.x.length > 0) {
				dk.x = new BigInteger(1, keyHandle.dsaParams.x);
			}
			dk.buildKeys(comment);
			key = dk;
		}
		return key;
	}

	/**
	 * Material with key data goes through exportEncryptedPkcs8 with an empty passphrase, which
	 * returns the private PEM unencrypted. Other material is exported as public PEM.
	 */
	public static String exportKey(KeyMaterial privateKeyInfo) {
		if (privateKeyInfo.hasKeyData()) {
			return exportEncryptedPkcs8(privateKeyInfo, "");
		} else {
			return exportPkcs8(privateKeyInfo);
		}
	}

	/**
	 * Exports the public parameters for each key type as PEM. Types 3 and 4 pass true to their
	 * helpers, where exportEncryptedPkcs8 passes false together with the private parameters. Any
	 * other keyType throws code 288.
	 */
	public static String exportPkcs8(KeyMaterial privateKeyInfo) {
		String pem = "";
		switch (privateKeyInfo.keyType) {
			case 1:
				pem = rsaKeyToPem(privateKeyInfo.getRsaPublicParams());
				break;
			case 2:
				pem = dsaKeyToPem(privateKeyInfo.getDsaPublicParams());
				break;
			case 3:
				pem = ecKeyToPem(privateKeyInfo.getEcdsaPublicParams(), true);
				break;
			case 4:
				pem = ecKeyToPemAlt(privateKeyInfo.getEddsaPublicParams(), true);
				break;
			default:
				throw new ProviderException(288, "Cannot export to PKCS8.");
		}
		return pem;
	}

	public static String exportEncryptedPkcs8(KeyMaterial privateKeyInfo, String passphrase) {
		String pem = "";
		byte[] der = null;
		switch (privateKeyInfo.keyType) {
			case 1:
				pem = rsaKeyToPem(privateKeyInfo.getRsaPrivateParams());
				break;
			case 2:
				pem = dsaKeyToPem(privateKeyInfo.getDsaPrivateParams());
				break;
			case 3:
				pem = ecKeyToPem(privateKeyInfo.getEcdsaPrivateParams(), false);
				break;
			case 4:
				pem = ecKeyToPemAlt(privateKeyInfo.getEddsaPrivateParams(), false);
				break;
			default:
				throw new ProviderException(288, "Cannot export to PKCS8.");
		}
		// A blank passphrase returns the private PEM as is. Otherwise the PEM is wrapped as
		// "PRIVATE KEY" bytes, encrypted by pbes2Encrypt and re-encoded under the "ENCRYPTED
		// PRIVATE KEY" label with formatted lines.
		if (StringUtil.isBlank(passphrase)) {
			return pem;
		} else {
			der = StringUtil.toBytes(pem);
			der = StringUtil.wrapPemBytes(der, "PRIVATE KEY");
			der = pbes2Encrypt(passphrase, der);
			pem = StringUtil.formatLines(StringUtil.toText(StringUtil.encodePem(der, "ENCRYPTED PRIVATE KEY")));
			return pem;
		}
	}

	// Derives the cipher key and IV from the passphrase for bcrypt-protected OpenSSH keys.
	public static void deriveBcryptKey(String passphrase, String keyDerivationFunction, byte[] salt, int workFactor, byte[] cipherKey, byte[] cipherIv) throws ProtocolException {
		// Only the "bcrypt" function does anything; for any other name the key and IV buffers are
		// left untouched and no error is raised. FIPS mode and platform crypto mode are rejected
		// before any work starts.
		final int outputLen = 48;
		int hashLen = 32;
		byte[] hashChunk = null;
		byte[] tempChunk = null;
		if (StringUtil.matchesName(keyDerivationFunction, "bcrypt")) {
			if (CryptoFacade.isFipsMode()) {
				throw new ProviderException(9999, "OpenSSH formatted keys are not supported in FIPS compliance mode.");
			}
			if (CryptoFacade.isPlatformMode()) {
				throw new ProviderException(271, "OpenSSH formatted keys are not supported with platform crypto API.");
			}
			int stride = 0;
			int count = 0;
			int partLen = 0;
			int offset = 0;
			int remain = 0;
			byte[] data = null;
			int blocks = 0;
			byte[] digest = new byte[outputLen];
			hashChunk = new byte[hashLen];
			tempChunk = new byte[hashLen];
			remain = digest.length;
			// With 48 output bytes and 32-byte chunks, stride = (48+31)/32 = 2 and partLen =
			// (48+1)/2 = 24. Block 1 writes its first 24 bytes to even offsets 0, 2, …, 46 and
			// block 2 to odd offsets 1, 3, …, 47, so the blocks interleave and the loop ends after
			// two blocks with remain 0.
			stride = (remain + hashChunk.length - 1) / hashChunk.length;
			partLen = (remain + stride - 1) / stride;
			count = partLen;
			int length = remain;
			CryptoFacade digestFunction = new CryptoFacade();
			digestFunction.initDigest("sha512");
			byte[] pkey = CipherEngine.digest("sha512", StringUtil.encodeString(passphrase));
			data = new byte[salt.length + 4];
			HashtableUtil.copyBytes(salt, 0, data, 0, salt.length);
			for (blocks = 1; remain > 0; blocks++) {
				// The 1-based block number is appended to the salt as a 4-byte big-endian counter,
				// so each block hashes different input.
				data[salt.length] = (byte) ((blocks & 0xff000000) >> 24);
				data[salt.length + 1] = (byte) ((blocks & 0x00ff0000) >> 16);
				data[salt.length + 2] = (byte) ((blocks & 0x0000ff00) >> 8);
				data[salt.length + 3] = (byte) (blocks & 0x000000ff);
				CipherCore.hashInto(pkey, CipherEngine.digest("sha512", data), hashChunk);
				System.arraycopy(hashChunk, 0, tempChunk, 0, tempChunk.length);
				// Each further round rehashes the previous round's output and XORs it into the
				// block, giving workFactor rounds in all; a workFactor of 1 or less leaves just
				// the first hash.
				for (int b = 1; b < workFactor; b++) {
					CipherCore.hashInto(pkey, CipherEngine.digest("sha512", tempChunk), tempChunk);
					for (int k = 0; k < hashChunk.length; k++) {
						hashChunk[k] ^= tempChunk[k];
					}
				}
				count = partLen;
				count = count > remain ? remain : count;
				for (int b = 0; b < count; b++) {
					offset = b * stride + (blocks - 1);
					if (offset >= length) {
						count = b;
						break;
					}
					digest[offset] = hashChunk[b];
				}
				remain -= count;
			}
			// The key is taken from the start of the 48 interleaved bytes and the IV from offset
			// 32. For example, a 32-byte key and a 16-byte IV use all 48 bytes exactly.
			System.arraycopy(digest, 0, cipherKey, 0, cipherKey.length);
			System.arraycopy(digest, 32, cipherIv, 0, cipherIv.length);
		}
	}

	/**
	 * Resets the key material and refills it from the holder, branching on getKeySize() values 1
	 * to 4 in the same order as the keyType codes. reset runs first so that fields from an earlier
	 * key cannot remain. BigInteger.toByteArray gives two's complement bytes, so a value with its
	 * top bit set gains a leading zero byte.
	 */
	public static void fillKeyFields(KeyMaterial keyObj, AsymmetricKeyHolder currentKey) {
		keyObj.reset();
		if (currentKey.getKeySize() == 1) {
			RsaKey rk = (RsaKey) currentKey;
			keyObj.keyType = 1;
			if (rk.publicExponent != null) keyObj.rsaParams.publicExponent = rk.publicExponent.toByteArray();
			if (rk.modulus != null) keyObj.rsaParams.modulus = rk.modulus.toByteArray();
			if (rk.primeP != null) keyObj.rsaParams.primeP = rk.primeP.toByteArray();
			if (rk.primeQ != null) keyObj.rsaParams.primeQ = rk.primeQ.toByteArray();
			if (rk.primeExponentP != null) keyObj.rsaParams.primeExponentP = rk.primeExponentP.toByteArray();
			if (rk.primeExponentQ != null) keyObj.rsaParams.primeExponentQ = rk.primeExponentQ.toByteArray();
			if (rk.crtCoefficient != null) keyObj.rsaParams.crtCoefficient = rk.crtCoefficient.toByteArray();
			if (rk.privateExponent != null) keyObj.rsaParams.privateExponent = rk.privateExponent.toByteArray();
		} else if (currentKey.getKeySize() == 2) {
			DsaKeyHolder dk = (DsaKeyHolder) currentKey;
			keyObj.keyType = 2;
			if (dk.p != null) keyObj.dsaParams.p = dk.p.toByteArray();
			if (dk.q != null) keyObj.dsaParams.q = dk.q.toByteArray();
			if (dk.g != null) keyObj.dsaParams.g = dk.g.toByteArray();
			if (dk.y != null) keyObj.dsaParams.y = dk.y.toByteArray();
			if (dk.x != null) keyObj.dsaParams.x = dk.x.toByteArray();
		} else if (currentKey.getKeySize() == 3) {
			EcKeyData ek = (EcKeyData) currentKey;
			keyObj.keyType = (ek.getKeySize());
			// The curve is set before the coordinates because encodeCoordinate sizes each value by
			// the curve id read back from the material.
			keyObj.ecdsaParams.curve = ek.curveId;
			if (ek.publicPointX != null) keyObj.ecdsaParams.publicX = EcKeyParams.encodeCoordinate(ek.publicPointX.toByteArray(), keyObj.ecdsaParams.getCurveId());
			if (ek.publicPointY != null) keyObj.ecdsaParams.publicY = EcKeyParams.encodeCoordinate(ek.publicPointY.toByteArray(), keyObj.ecdsaParams.getCurveId());
			if (ek.privateScalar != null) keyObj.ecdsaParams.privateKey = EcKeyParams.encodeCoordinate(ek.privateScalar.toByteArray(), keyObj.ecdsaParams.getCurveId());
		} else if (currentKey.getKeySize() == 4) {
			EdDsaKey ek = (EdDsaKey) currentKey;
			keyObj.keyType = (ek.getKeySize());
			keyObj.eddsaParams.curve = ek.curve;
			// Each EdDSA key field is copied only when the holder's getter for it is non-null,
			// leaving the reset value in place otherwise.
			if (ek.getPublicKey() != null) keyObj.eddsaParams.publicKey = ek.publicKey2;
			if (ek.getPrivateKey() != null) keyObj.eddsaParams.privateKey = ek.privateKey2;
		}
	}

}
