/*
 * Loads a password-protected certificate store and answers certificate and key lookups from it.
 * load normalises the input and parseStore walks its content items, decrypting encrypted ones
 * through decryptWithFallback, while parseSafeContents puts certificates in the inherited entries
 * list and key bags in entries2. Key bags held as type stay encrypted, and each getPrivateKey,
 * getPrivateKeyPem or size call decrypts them again through extractPrivateKeyInfo. Certificates
 * and keys meet through the hex local key id that findEntry compares with the caller's serial, and
 * keyAlgorithmOid holds the algorithm of whichever key was read last.
 */
package SelveVik;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;

public class Pkcs12Store extends CertificateStore {
	/**
	 * Set by convertToPkcs8, size and getPrivateKey; getPrivateKeyPem tests it right after
	 * convertToPkcs8 sets it, so that call order matters.
	 */
	private String keyAlgorithmOid = "";
	/**
	 * Key bags in file order as NameHolder items keyed by hex local key id; certificates go to the
	 * inherited entries list instead.
	 */
	private java.util.Vector entries2 = new java.util.Vector();
	/**
	 * When true, findEntry falls back to the first key bag, so every serial finds a key once any
	 * key bag exists.
	 */
	public boolean useFirstAsDefault = false;

	protected Pkcs12Store() {
	}

	protected Pkcs12Store(boolean useFirstAsDefault) {
		this.useFirstAsDefault = useFirstAsDefault;
	}

	/**
	 * Keeps the password, a copy of the input and the type for later key reads, then parses; type
	 * 2 with a missing or empty file, or empty data of any other type, leaves the store empty
	 * without error.
	 */
	@Override
	public void load(int type, byte[] data, String password) {
		this.password = password;
		this.data = StringUtil.copyBytes(data);
		this.storeType = type;
		// Type 2: the data holds the name of the file to read.
		if (type == 2) {
			data = CertUtil.readFileBytesOrEmpty(StringUtil.bytesToString(data));
			if (data == null || data.length == 0)
				return;
		} else if (data.length == 0) {
			return;
		}

		// Input that StringUtil.isBinaryEncoded rejects is turned into bytes with
		// StringUtil.decode before parsing.
		if (!StringUtil.isBinaryEncoded(data)) {
			data = StringUtil.decode(1, data);
		}

		try {
			// Parse the document.
			parseStore(data);
		} catch (ProtocolException pe) {
			// Code 9999 is the FIPS-mode refusal from decryptPbe and passes through unchanged; any
			// other failure becomes the generic format-or-password error.
			if (pe.getErrorCode() == 9999)
				throw pe;
			throw new ProtocolException(pe,
					"Cannot open certificate store: Invalid format or the specified password is not correct.");
		}
	}

	/**
	 * Content items are read only when the outer content is an Asn1StreamDecoder; otherwise the
	 * list stays empty and nothing loads. Items with neither plain nor encrypted content are
	 * skipped.
	 */
	private void parseStore(byte[] data) throws ProtocolException {
		SequenceFilter cms = new SequenceFilter();
		cms.decode(data);
		SequenceList set = new SequenceList();
		if (cms.dataCodec.contentSequence.delegate instanceof Asn1StreamDecoder) {
			Asn1StreamDecoder cp = (Asn1StreamDecoder) cms.dataCodec.contentSequence.delegate;
			set.read(new AsnParser(cp.content));
		}

		for (int i = 0; i < set.items.size(); i++) {
			ContentInfo cif = set.items.get(i);
			if (cif.content != null) {
				parseSafeContents(cif.content);
			} else if (cif.encryptedData != null) {
				PacketSection cp = cif.encryptedData;
				// The first argument is the ciphertext; pageData is the algorithm identifier whose
				// parameters carry the real salt.
				byte[] res = decryptWithFallback(cp.body.content.toBytes(),
						cp.body.pageData);
				parseSafeContents(res);
			}
		}
	}

	/**
	 * Sorts bags by decoded type: a certificate bag with the matching cert type OID becomes a
	 * StoreEntry, a FileEntryBase bag a NameHolder with type set, a DefaultCodec bag a NameHolder
	 * with meta set. Both kinds take key id and name from the same two attribute OIDs; any other
	 * bag, or a certificate bag with another cert type OID, is dropped.
	 */
	private void parseSafeContents(byte[] data) {
		SafeContentsArray scs = new SafeContentsArray();
		scs.decode(data);
		for (int i = 0; i < scs.size(); i++) {
			Pkcs12ContentDecoder sc = (Pkcs12ContentDecoder) scs.get(i);
			if (sc.bagValue.delegate instanceof CertBag) {
				CertBag cp = (CertBag) sc.bagValue.delegate;
				if (cp.certId.oid.equals("1.2.840.113549.1.9.22.1")) {
					CertificateHolder cert = new CertificateHolder();
					cert.decode(((ByteArrayWriter) cp.certValue.delegate).content);
					StoreEntry entry = new StoreEntry();
					entry.localKeyId = findAttribute(sc.bagAttributes.children, "1.2.840.113549.1.9.21");
					entry.friendlyName = findAttribute(sc.bagAttributes.children, "1.2.840.113549.1.9.20");
					entry.certificate = cert;
					entries.add(entry);
				}
			} else if (sc.bagValue.delegate instanceof FileEntryBase) {
				NameHolder entry = new NameHolder();
				entry.key = findAttribute(sc.bagAttributes.children, "1.2.840.113549.1.9.21");
				entry.value = findAttribute(sc.bagAttributes.children, "1.2.840.113549.1.9.20");
				entry.type = (FileEntryBase) sc.bagValue.delegate;
				entries2.add(entry);
			} else if (sc.bagValue.delegate instanceof DefaultCodec) {
				NameHolder entry = new NameHolder();
				entry.key = findAttribute(sc.bagAttributes.children, "1.2.840.113549.1.9.21");
				entry.value = findAttribute(sc.bagAttributes.children, "1.2.840.113549.1.9.20");
				entry.meta = (DefaultCodec) sc.bagValue.delegate;
				entries2.add(entry);
			}
		}
	}

	/**
	 * Returns the first value of a matching attribute, as hex for the key id OID with tag 4, or as
	 * UTF-16BE text with trailing NULs removed for the name OID with tag 30; bytes 00 41 00 00
	 * give "A". If no attribute with the OID has the expected tag, the result is "", so a key bag
	 * without a key id gets key "".
	 */
	private String findAttribute(java.util.Vector attributes, String oid) {
		for (int i = 0; i < attributes.size(); i++) {
			CompositeDecoder attribute = (CompositeDecoder) attributes.get(i);
			if (attribute.headDecoder.oid.equals(oid)) {
				AsnDecoder a = attribute.tailDecoder.get(0);
				byte[] data = a.content;
				if (oid.equals("1.2.840.113549.1.9.21") && (a.expectedTag == 4)) {
					return "" + StringUtil.toHexString(data, 0, data.length);
				} else if (oid.equals("1.2.840.113549.1.9.20") && (a.expectedTag == 30)) {
					String name = StringUtil.decodeString(data, "UTF-16BE");
					while (name.length() > 0 && name.charAt(name.length() - 1) == '\0') {
						name = name.substring(0, name.length() - 1);
					}
					return name;
				}
			}
		}

		return "";
	}

	/**
	 * Scans every certificate and keeps the last match, so "*" picks the last entry. A subject
	 * match is a substring test on normalised DNs, and an entry whose encoded certificate equals
	 * issuerKeyHash byte for byte matches too.
	 */
	@Override
	public String getPublicKeyPem(String serial, byte[] issuerKeyHash) {
		StoreEntry se = null;
		for (int i = 0; i < entries.size(); i++) {
			StoreEntry se2 = (StoreEntry) entries.get(i);
			if (serial.equals("*")) {
				se = se2;
			} else if (CertUtil.normalizeDn(getSubjectName(se2.certificate)).indexOf(
					CertUtil.normalizeDn(serial)) > -1) {
				se = se2;
			}

			if (StringUtil.bytesEqual(issuerKeyHash, getEncodedCopy(se2.certificate))) {
				se = se2;
			}
		}
		// Returns an empty string when no entry matched, including on an empty store.
		if (se == null)
			return "";
		return StringUtil.pemToString(StringUtil.toPem(toPublicKey(se.certificate).getEncoded(), "PUBLIC KEY"));
	}

	/**
	 * With a non-empty password the first attempt's result or exception is final. With "" or "\0",
	 * a failed or incomplete result is retried with the other of the two, kept only if
	 * Asn1Parser.isComplete accepts it, and the field is restored in finally. A throwing retry
	 * rethrows the first exception, or its own when there was none, as a ProtocolException; a
	 * failed first attempt followed by an incomplete retry returns null.
	 */
	private byte[] decryptWithFallback(byte[] salt, AsnAlgorithmIdentifier pli) {
		byte[] res = null;
		Exception exc = null;
		try {
			res = decryptPbe(salt, pli);
		} catch (Exception ex) {
			exc = ex;
			if (!password.equals("") && !password.equals("\0")) {
				throw ex;
			}
		}
		// Try both empty and null passwords to be sure.
		if ((password.equals("") || password.equals("\0")) && (res == null || !Asn1Parser.isComplete(res))) {
			String od = password;
			try {
				password = password.equals("") ? "\0" : "";
				byte[] res2 = decryptPbe(salt, pli);
				if (Asn1Parser.isComplete(res2)) {
					res = res2;
				}
			} catch (Exception ex) {
				if (exc == null) {
					exc = ex;
				}
				if (exc instanceof ProtocolException) {
					throw (ProtocolException) exc;
				}
				throw new ProtocolException(exc);
			} finally {
				password = od;
			}
		}
		return res;
	}

	/**
	 * The PBES2 branch accepts only HMAC-SHA256 with AES-256-CBC, AES-128-CBC or DES-EDE3-CBC,
	 * taking salt, iteration count and IV from the parameters and failing with 271 otherwise. Any
	 * other OID is handled as PBES1 with a SHA1 key deriver and refused with 9999 in FIPS mode.
	 */
	private byte[] decryptPbe(byte[] salt, AsnAlgorithmIdentifier pli) {
		String pbeOid = pli.algorithm;
		if (pbeOid.equals("1.2.840.113549.1.5.13")) {
			SequenceCodec ps = (SequenceCodec) pli.parameterObject;
			byte[] paramSalt = ps.pbkdf2Params.salt;
			int iterations = ps.pbkdf2Params.iterationCount;
			String hashOid = ps.pbkdf2Params.prfAlgorithm.algorithm;
			String encOid = ps.encryptionScheme.algorithm;
			byte[] iv = new Asn1Parser(ps.encryptionScheme.parameters).readValue();
			String ha = "";
			String ea = "";
			if (hashOid.equals("1.2.840.113549.2.9")) {
				ha = "hmacsha256";
			} else {
				throw new ProtocolException(271,
						"Cannot open certificate store: The specified hash algorithm is not supported for PBES2, oid="
								+ hashOid);
			}
			if (encOid.equals("2.16.840.1.101.3.4.1.42")) {
				ea = "AES-256-CBC";
			} else if (encOid.equals("2.16.840.1.101.3.4.1.2")) {
				ea = "AES-128-CBC";
			} else if (encOid.equals("1.2.840.113549.3.7")) {
				ea = "DES-EDE3-CBC";
			} else {
				throw new ProtocolException(271,
						"Cannot open certificate store: The specified encryption algorithm is not supported for PBES2, oid="
								+ encOid);
			}
			byte[] edata = CertUtil.decryptPemBodyWithKdf(salt, password, ea, paramSalt, false, ha, iterations,
					iv);
			return edata;
		}

		if (AbstractStore.fipsCompliantApi) {
			// Note: PBES1 decryption incompatible with FIPS
			throw new ProtocolException(9999, "PBES1 algorithm " + pbeOid
					+ " is not supported in FIPS mode.");
		}

		// Key length in bytes is rc2EffBits / 8: OIDs ending .2 and .6 give 5 bytes, .3 gives 24,
		// the rest 16; an OID outside the list keeps 0 and ends in EMPTY_BYTES.
		int rc2EffBits = 0;
		if (pbeOid.equals("1.2.840.113549.1.12.1.1")) {// 128 bits
			rc2EffBits = 128;
		} else if (pbeOid.equals("1.2.840.113549.1.12.1.2")) {// 40 bits
			rc2EffBits = 40;
		} else if (pbeOid.equals("1.2.840.113549.1.12.1.3")) {// 192 bits
			rc2EffBits = 192;
		} else if (pbeOid.equals("1.2.840.113549.1.12.1.4")) {// 128 bits
			rc2EffBits = 128;
		} else if (pbeOid.equals("1.2.840.113549.1.12.1.5")) {// 128 bits
			rc2EffBits = 128;
		} else if (pbeOid.equals("1.2.840.113549.1.12.1.6")) {// 40 bits
			rc2EffBits = 40;
		}
		ByteSegment ps = (ByteSegment) pli.parameterObject;
		// Decrypt using PKCS12 PBE.
		PbeKeyDeriver kdf = new PbeKeyDeriver();
		kdf.setSalt(ps.data);
		kdf.setAlgorithm("SHA1");
		kdf.setPassword(password);
		try {
			byte[] key = kdf.deriveKey(ps.length, rc2EffBits / 8);
			byte[] iv = kdf.deriveIv(ps.length, 8);
			CipherEngine ce = new CipherEngine();
			String algorithm = "";
			if (pbeOid.equals("1.2.840.113549.1.12.1.1") || pbeOid.equals("1.2.840.113549.1.12.1.2")) {
				algorithm = "rc4";
			} else if (pbeOid.equals("1.2.840.113549.1.12.1.3") || pbeOid.equals("1.2.840.113549.1.12.1.4")) {
				algorithm = "tripledes";
			} else if (pbeOid.equals("1.2.840.113549.1.12.1.5") || pbeOid.equals("1.2.840.113549.1.12.1.6")) {
				algorithm = "rc2";
			} else {
				return AbstractStore.EMPTY_BYTES;
			}
			ce.initSymmetric(algorithm, key, iv, true, 1, 2);
			byte[] dec = ce.symDecrypt(salt, 0, salt.length, true);
			return dec;
		} catch (Exception e) {
			// Any other failure is reported as the incorrect-password error 271; a 9999 error
			// keeps its code.
			if (e instanceof ProtocolException && ((ProtocolException) e).getErrorCode() == 9999)
				throw (ProtocolException) e;
			throw new ProtocolException(e, 271,
					"Cannot open certificate store: The specified password is not correct.");
		}
	}

	/**
	 * Exact match of serial against each bag's hex key id, then the first bag if useFirstAsDefault
	 * is set, else null.
	 */
	private NameHolder findEntry(String serial) {
		for (int i = 0; i < entries2.size(); i++) {
			NameHolder pe = (NameHolder) entries2.get(i);
			if (pe.key.equals(serial))
				return pe;
		}
		if (useFirstAsDefault && entries2.size() > 0) {
			return (NameHolder) entries2.get(0);
		}
		return null;
	}

	/**
	 * Returns unencrypted PEM PRIVATE KEY text for the listed algorithms and "" for others. It
	 * reads pe.type, so a bag held only as meta, like any conversion failure, ends in error 289.
	 */
	@Override
	public String getPrivateKeyPem(String serial) {
		NameHolder pe = findEntry(serial);
		if (pe == null)
			throw new ProtocolException(289, "Unable to parse private key");
		try {
			byte[] pkcs8 = convertToPkcs8(pe.type.encode());
			if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1") || // RSA
					keyAlgorithmOid.equals("1.2.840.10040.4.1") || // DSA
					keyAlgorithmOid.equals("1.2.840.10045.2.1") || // EC
					keyAlgorithmOid.equals("1.3.101.112") || // Ed25519
					keyAlgorithmOid.equals("1.3.101.113")) // Ed448
			{
				return StringUtil.pemToString(StringUtil.toPem(pkcs8, "PRIVATE KEY"));
			}
		} catch (Exception ex) {
			throw new ProtocolException(289, "Unable to parse private key");
		}
		return "";
	}

	/**
	 * Decrypts the bag, records its algorithm in keyAlgorithmOid, and re-encodes a new structure
	 * from the key bytes: RSA keeps only the OID, DSA and EC the whole algorithm block, and the
	 * two 1.3.101 algorithms take header value 1 plus a public key. Other algorithms return null.
	 */
	private byte[] convertToPkcs8(byte[] rawData) {
		byte[] key = null;
		if (rawData != null) {
			key = extractPrivateKeyInfo(rawData);
		}
		ExtendedCodec pki = new ExtendedCodec();
		pki.decode(key);
		keyAlgorithmOid = pki.body.algorithm.oid;
		if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1")) { // RSA
			byte[] keyBytes = StringUtil.copyBytes(pki.check.content);
			ExtendedCodec cpi = new ExtendedCodec();
			cpi.header.decodedValue = 0;
			cpi.body.algorithm.oid = keyAlgorithmOid;
			cpi.check.content = keyBytes;
			byte[] outBytes = StringUtil.copyBytes(cpi.encode());
			return outBytes;
		} else if (keyAlgorithmOid.equals("1.2.840.10040.4.1")) { // DSA
			byte[] keyBytes = StringUtil.copyBytes(pki.check.content);
			ExtendedCodec cpi = new ExtendedCodec();
			cpi.header.decodedValue = 0;
			cpi.body = pki.body;
			cpi.check.content = keyBytes;
			byte[] outBytes = StringUtil.copyBytes(cpi.encode());
			return outBytes;
		} else if (keyAlgorithmOid.equals("1.2.840.10045.2.1")) { // EC
			byte[] keyBytes = StringUtil.copyBytes(pki.check.content);
			ExtendedCodec cpi = new ExtendedCodec();
			cpi.header.decodedValue = 0;
			cpi.body = pki.body;
			cpi.check.content = keyBytes;
			byte[] outBytes = StringUtil.copyBytes(cpi.encode());
			return outBytes;
		} else if (keyAlgorithmOid.equals("1.3.101.112") || keyAlgorithmOid.equals("1.3.101.113")) {
			byte[] keyBytes = StringUtil.copyBytes(pki.check.content);
			ExtendedCodec cpi = new ExtendedCodec();
			cpi.header.decodedValue = 1;
			cpi.body = pki.body;
			cpi.check.content = keyBytes;
			// An existing trailer is copied as is.
			if (pki.trailer != null && pki.trailer.length > 0) {
				cpi.trailer = pki.trailer;
			} else {
				// Derive the missing public key from the private key.
				EcKeyParams ecp = new EcKeyParams();
				ecp.setAlgorithmOid(pki.body.algorithm.oid);
				ecp.privateKey = new Asn1Parser(keyBytes).readValue();
				ecp.computePublicKey();
				Asn1Parser cs2 = new Asn1Parser();
				cs2.writeTagged(ecp.publicKey, 129);
				cpi.trailer = cs2.encode();
			}
			byte[] outBytes = StringUtil.copyBytes(cpi.encode());
			return outBytes;
		}
		return null;
	}

	/**
	 * Reads the key bag as algorithm identifier plus ciphertext and decrypts it with the same
	 * empty-password fallback as content blocks.
	 */
	private byte[] extractPrivateKeyInfo(byte[] data) {
		MessageBlob eci = new MessageBlob();
		eci.readFrom(new AsnParser(data));
		byte[] pki = decryptWithFallback(eci.payload, eci.header);
		return pki;
	}

	/**
	 * Any findEntry result counts, so with useFirstAsDefault this is true for every serial once a
	 * key bag exists.
	 */
	@Override
	public boolean hasPrivateKey(String serial) {
		return (findEntry(serial) != null);
	}

	@Override
	public String getKeyAlias(String serial) {
		NameHolder pe = findEntry(serial);
		return (pe == null ? "" : pe.value);
	}

	/**
	 * Returns an algorithm code for the first key bag, not a count: 1 RSA, 2 DSA, 3 EC, 4 Ed25519
	 * or Ed448, and -1 with no key bags or an unknown OID. A type bag is decrypted on each call,
	 * and keyAlgorithmOid is updated.
	 */
	@Override
	public int size() {
		if (entries2.size() > 0) {
			NameHolder pe = (NameHolder) entries2.get(0);
			ExtendedCodec keyInfo = pe.meta;
			if (pe.type != null) {
				byte[] pki = extractPrivateKeyInfo(pe.type.encode());
				keyInfo = new ExtendedCodec();
				keyInfo.decode(pki);
			}
			keyAlgorithmOid = keyInfo.body.algorithm.oid;
			if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1"))
				return 1;
			else if (keyAlgorithmOid.equals("1.2.840.10040.4.1"))
				return 2;
			else if (keyAlgorithmOid.equals("1.2.840.10045.2.1"))
				return 3;
			else if (keyAlgorithmOid.equals("1.3.101.112") || keyAlgorithmOid.equals("1.3.101.113"))
				return 4;
		}
		return -1;
	}

	/**
	 * A type bag is decrypted to pki, while a meta bag is used as already decoded. Any exception
	 * becomes error 289, and an unrecognised OID returns null.
	 */
	@Override
	public PrivateKey getPrivateKey(String serial) {
		NameHolder pe = findEntry(serial);
		if (pe == null)
			throw new ProtocolException(289, "Unable to parse private key");
		try {
			byte[] pki = null;
			ExtendedCodec keyInfo = null;

			if (pe.type != null) {
				pki = extractPrivateKeyInfo(pe.type.encode());
			} else if (pe.meta != null) {
				keyInfo = pe.meta;
			}

			if (keyInfo == null) {
				keyInfo = new ExtendedCodec();
				keyInfo.decode(pki);
			}
			keyAlgorithmOid = keyInfo.body.algorithm.oid;
			if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1")) {
				RsaKeySequence rki = new RsaKeySequence();
				rki.decode(keyInfo.check.content);

				String algorithm = "RSA";
				BigInteger modulus = new BigInteger(1, rki.flagsField.content);
				BigInteger publicExponent = new BigInteger(1, rki.sizeField.content);
				BigInteger privateExponent = new BigInteger(1, rki.typeField.content);
				BigInteger primeP = new BigInteger(1, rki.nameField.content);
				BigInteger primeQ = new BigInteger(1, rki.valueField.content);
				BigInteger primeExponentP = new BigInteger(1, rki.extraField.content);
				BigInteger primeExponentQ = new BigInteger(1, rki.checksumField.content);
				BigInteger crtCoefficient = new BigInteger(1, rki.trailerField.content);
				RSAPrivateCrtKeySpec rsaPriv = new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent,
						primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient);
				PrivateKey privateKey = CertUtil.getKeyFactory(algorithm).generatePrivate(rsaPriv);
				return privateKey;
			} else if (keyAlgorithmOid.equals("1.2.840.10040.4.1")) {
				// p, q and g come from re-decoding the algorithm parameters; each byte array is
				// read as an unsigned magnitude.
				ChainedCodec parames = new ChainedCodec();
				parames.decode(keyInfo.body.paramsDecoder.encode());

				ParamIntItem dsaPriv = new ParamIntItem();
				dsaPriv.decode(keyInfo.check.content);

				String algorithm = "DSA";
				BigInteger x = new BigInteger(1, dsaPriv.content);
				BigInteger p = new BigInteger(1, parames.headerCodec.content);
				BigInteger q = new BigInteger(1, parames.bodyCodec.content);
				BigInteger g = new BigInteger(1, parames.trailerCodec.content);

				DSAPrivateKeySpec privSpec = new DSAPrivateKeySpec(x, p, q, g);
				PrivateKey privateKey = CertUtil.getKeyFactory(algorithm).generatePrivate(privSpec);
				return privateKey;
			} else if (keyAlgorithmOid.equals("1.2.840.10045.2.1")) { // EC
				// This and the later 1.3.101 branches load from pki, which only a type bag sets,
				// so a meta bag reaches the catch and error 289.
				KeyMaterial pms = new KeyMaterial();
				CertUtil.loadDerKey(pms, 3, pki);
				return CertUtil.convertToKey(pms, alias).getPrivateKey();
			} else if (keyAlgorithmOid.equals("1.3.101.112") ||
					keyAlgorithmOid.equals("1.3.101.113")) {
				KeyMaterial pms = new KeyMaterial();
				CertUtil.loadDerKey(pms, 4, pki);
				return CertUtil.convertToKey(pms, alias).getPrivateKey();
			} else if (keyAlgorithmOid.equals("1.3.101.110") ||
					keyAlgorithmOid.equals("1.3.101.111")) {
				KeyMaterial pms = new KeyMaterial();
				CertUtil.loadDerKey(pms, 4, pki);
				return CertUtil.convertToKey(pms, alias).getPrivateKey();
			}
		} catch (Exception ex) {
			throw new ProtocolException(289, "Unable to parse private key");
		}
		return null;
	}

	/**
	 * Reports each certificate in entries order as PEM with subject, issuer and serial, flagged
	 * when a key bag shares its local key id.
	 */
	@Override
	public void enumerate(CertificateProvider be) throws Exception {
		for (int i = 0; i < entries.size(); i++) {
			CertificateHolder cert = ((StoreEntry) entries.get(i)).certificate;
			be.recordCertificate(
					StringUtil.toPem(getEncodedCopy(cert), "CERTIFICATE"),
					getSubjectName(cert),
					getIssuerName(cert),
					getSerialNumber(cert),
					this.hasPrivateKey(((StoreEntry) entries.get(i)).localKeyId));
		}
	}

	/**
	 * Matches like getPublicKeyPem after CertUtil.sortEntries runs on entries, so the last match
	 * follows that call; no match returns null, not "".
	 */
	@Override
	public PublicKey getPublicKey(String serial, byte[] keyHash) {
		StoreEntry se = null;
		CertUtil.sortEntries(entries);
		for (int i = 0; i < entries.size(); i++) {
			StoreEntry se2 = (StoreEntry) entries.get(i);
			if (serial.equals("*")) {
				se = se2;
			} else if (CertUtil.normalizeDn(getSubjectName(se2.certificate)).indexOf(
					CertUtil.normalizeDn(serial)) > -1) {
				se = se2;
			}

			if (StringUtil.bytesEqual(keyHash, getEncodedCopy(se2.certificate))) {
				se = se2;
			}
		}
		if (se == null)
			return null;
		return toPublicKey(se.certificate);
	}

}
