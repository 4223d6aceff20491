/*
 * Holds one parsed key ring, made of a primary key packet with its key bindings, direct-key
 * signatures, user ids, user attributes and subkeys, and answers questions about it such as
 * expiry, flags, preferences and which key matches a name. The static parseKeyRings runs a state
 * machine over a packet list and builds rings, and collectPackets flattens a ring back into
 * packets in the same order. Signing, encryption, verification and session-key methods first call
 * checkNotRevoked, then pick a key through findKey, which relies on findUserIdIndex and
 * findKeyIndex. Version 6 paths read directSignatures element 0 without a size check, so a version
 * 6 ring must carry at least one direct signature. The primary user id names are cached lazily by
 * updatePrimaryUserId.
 */
package SelveVik;

import java.util.Vector;

/**
 * Represents a key ring: the primary key with its signatures, user ids,
 * user attributes and subkeys.
 *
 */
class KeyRing extends BaseObject
{
	/**
	 * Stays null until the parser sees a tag 6 or tag 5 packet; for tag 5 it is a SecretKeyPacket,
	 * which the secret-key methods cast to.
	 */
	private PublicKeyPacket primaryKey;
	/**
	 * PgpKey entries; the entry at position i is reported as key index i+1 by findKeyIndex,
	 * because index 0 is kept for the primary key.
	 */
	private Vector subkeys = new Vector();
	private Vector<DirectKeyState> directSignatures = new Vector<DirectKeyState>();
	private Vector userIds = new Vector();
	/**
	 * RevocationEntry records built from the signatures read right after the primary key;
	 * findUsableSubkeyIndex scans them in order.
	 */
	private Vector keyBindings = new Vector();
	private Vector userAttributes = new Vector();
	/**
	 * Cache filled by updatePrimaryUserId; a length of zero means it has not been built yet, so an
	 * unforced update rebuilds it.
	 */
	private PacketBuffer primaryUserIdNames = new PacketBuffer(); 
	/**
	 * Comma-separated names of every user id other than the one chosen as primary.
	 */
	private PacketBuffer otherUserIdNames = new PacketBuffer();
	/**
	 * Set by importSecret; once true, attachPrimaryKey returns without validating anything.
	 */
	private boolean merged;

	public KeyRing()
	{
		primaryKey = null;
		merged = false;
	}

	public boolean isSecretKey()
	{
		// The parser creates a SecretKeyPacket for tag 5 packets, so this test guards the
		// SecretKeyPacket casts in the secret-key methods.
		return primaryKey != null && primaryKey.getTag() == 5;
	}

	public boolean lacksPrimaryKey()
	{
		return primaryKey == null;
	}

	/**
	 * Returns true if the key expiration time has passed.
	 *
	 * @return boolean
	 */
	public boolean isExpired()
	{
		// Requires a primary key, which is read without a null check.
		long creationTime =  primaryKey.getCreationTime();

		// The mask reads the int as an unsigned 32-bit count, so an int of -1 becomes 4294967295
		// seconds rather than a negative value.
		long expirySeconds = (long)getExpirationSeconds() & 0xffffffffL;

		// Zero seconds is treated as no expiry.
		if ( expirySeconds == 0 )
			return false;
		else
		{
			// Expiry is added as milliseconds: a creation time of 1,000,000 plus 86,400 seconds
			// gives 87,400,000, which the current time must exceed.
			return PgpUtils.getCurrentTime() > creationTime+(expirySeconds*1000);
		}
	}

	public boolean isSubkeyExpired( String subkeyName )
	{
		// Index 0 means the primary key, a positive index means subkey index-1, and -1 means no
		// match.
		int index = findKeyIndex( subkeyName );
		if ( index == 0 )
		{
			return isExpired();
		}
		else if ( index > 0 )
		{
			return ((PgpKey)subkeys.get(index-1)).isExpired();
		}
		// A name that matches no key is reported as not expired.
		return false;
	}

	public boolean hasOnlySubkeys()
	{
		// True for rings parsed from a leading signature with no key packet, where a binding still
		// satisfies findUsableSubkeyIndex.
		return primaryKey == null && findUsableSubkeyIndex() >= 0;
	}

	/**
	 * Returns the version of the key.
	 *
	 * @return int
	 */
	public int getVersion()
	{
		if ( primaryKey != null )
			return primaryKey.getVersion();
		// Rings without a primary key report version 4, so version-dependent callers take the
		// non-6 branches.
		return 4;
	}

	/**
	 * Writes the key fingerprint into the buffer.
	 *
	 * @param buf PacketBuffer
	 */
	public void writeKey(PacketBuffer buf)
	{
		// Key id mode yields the hex fingerprint text, which findKeyIndex and
		// appendFingerprintInfo compare against or print.
		writeKeyWithFormat( buf, true );
	}

	public void writeKeyWithFormat(PacketBuffer buf, boolean keyIdMode )
	{
		// The scratch buffer only holds the encoded body before hex conversion; in raw mode the
		// body goes straight into buf.
		PacketBuffer writeBuf = new PacketBuffer();

		if ( hasOnlySubkeys() )
		{
			writeSubkeyKey( buf, keyIdMode );
		}
		else
		{
			if ( keyIdMode )
			{
				primaryKey.encodeBody(writeBuf);
				PgpUtils.appendFingerprintHex(writeBuf.getBytes(),writeBuf.getLength(),buf);
			}
			else
			{
				primaryKey.encodeBody(buf);
			}
		}
	}

	public void writeSubkeyKey( PacketBuffer buf, boolean keyIdMode )
	{
		PacketBuffer writeBuf = new PacketBuffer();

		if ( hasOnlySubkeys() )
		{
			// The index is non-negative here because hasOnlySubkeys has just confirmed a binding
			// exists.
			RevocationEntry subkey = (RevocationEntry)keyBindings.get(findUsableSubkeyIndex());
			if ( keyIdMode )
			{
				buf.append(subkey.getEncodedRevocation());
			}
			else
			{
				subkey.writeCertificate(buf);
			}
		}
		else
		{
			if ( keyIdMode )
			{
				primaryKey.encodeKeyMaterial(writeBuf);
				PgpUtils.appendFingerprintHex(writeBuf.getBytes(),writeBuf.getLength(),buf);
			}
			else
			{
				primaryKey.encodeKeyMaterial(buf);
			}
		}
	}

	/**
	 * Returns the algorithm name related to the key.
	 *
	 * @return String
	 */
	public String getAlgorithmName()
	{
		// For version 3 or lower, -1 is passed instead of the stored algorithm id.
		if ( primaryKey.getVersion() <= 3 )
		{
			//V3 algorithm
			return PgpUtils.getPublicKeyAlgorithmName(-1);
		}
		return PgpUtils.getPublicKeyAlgorithmName(primaryKey.getAlgorithm());
	}


	public int getKeySize()
	{
		// Algorithms 19 and 22 take their size from the curve's field bits; the others use the Q
		// MPI byte length, so 256 bytes gives 2048.
		if ( primaryKey.getAlgorithm() == 19 ||
		primaryKey.getAlgorithm() == 22  )
		{
			return PgpUtils.getEccFieldBits( primaryKey.getCurveId() );
		}
		return primaryKey.getMpiQLength()*8;
	}


	/**
	 * Returns the key flags of the primary key, optionally combined
	 * with the flags of the subkeys.
	 */
	public int getKeyFlags( boolean withSubkey )
	{
		// The result ORs flag sources: with a version 6 direct signature of 0x01, a first user id
		// of 0x02 and one subkey of 0x04, withSubkey true gives 0x07.
		int flags = 0;

		if ( getVersion() == 6 )
		{
			flags = (directSignatures.get(0)).getKey().getKeyFlags();
		}
		// Only the first user id is consulted, not the one chosen by updatePrimaryUserId.
		if ( userIds.size() > 0 )
		{
			flags |= ((UserIdRecord)userIds.get(0)).getKeyFlags();
		}
		if ( withSubkey )
		{
			for ( int i=0; i < subkeys.size(); ++i )
			{
				flags |= ((PgpKey)subkeys.get(i)).getKeyFlags();
			}
		}
		return flags;
	}

	/**
	 * Returns the key usage of the primary key.
	 */
	public int getKeyUsage()
	{
		// Built like getKeyFlags but from features, and never includes subkeys.
		int flags = 0;

		if ( getVersion() == 6 )
		{
			flags = (directSignatures.get(0)).getKey().getFeatures();
		}
		if ( userIds.size() > 0 )
		{
			flags |= ((UserIdRecord)userIds.get(0)).getFeatures();
		}
		return flags;
	}

	/**
	 * Writes the list primary user id's names.
	 *
	 * @param buf PacketBuffer
	 */
	public void writeUserIdNames( PacketBuffer buf )
	{
		// Passing false reuses a cached name list, so later changes to userIds are not picked up
		// here.
		updatePrimaryUserId( false );
		// Only the primary name is written; otherUserIdNames is filled but not output.
		buf.appendChars( primaryUserIdNames.getText(), primaryUserIdNames.getLength() );
	}

	public void writeEncryptFlags( PacketBuffer buf )
	{
		// Version 6 rings first use the direct signature when it has subpacket 11 and return;
		// otherwise the first user id's preferences are written, or a default when there are no
		// user ids.
		if ( getVersion() == 6 )
		{
			SignaturePacket directSignature = (directSignatures.get(0)).getKey();
			if ( directSignature.hasSubpacket( 11 ) )
			{
				directSignature.encodeKeyMaterial(buf);
				return;
			}
		}
		if ( userIds.size() > 0 )
		{
			((UserIdRecord)userIds.get(0)).writePrefSymAlgs(buf);
		}
		else
		{
			buf.append(PgpUtils.getDefaultPrime());
		}
	}

	public void writeSignFlags( PacketBuffer buf )
	{
		// Same precedence as writeEncryptFlags, with subpacket 39 on the direct signature.
		if ( getVersion() == 6 )
		{
			SignaturePacket directSignature = (directSignatures.get(0)).getKey();
			if ( directSignature.hasSubpacket( 39 ) )
			{
				directSignature.encodeExpiration(buf);
				return;
			}
		}
		if ( userIds.size() > 0 )
		{
			((UserIdRecord)userIds.get(0)).writePrefCompressAlgs(buf);
		}
		else
		{
			buf.append(PgpUtils.getDefaultSeed());
		}
	}

	public void writeCertifyFlags( PacketBuffer buf )
	{
		// Same precedence as writeEncryptFlags, with subpacket 21 on the direct signature.
		if ( getVersion() == 6 )
		{
			SignaturePacket directSignature = (directSignatures.get(0)).getKey();
			if ( directSignature.hasSubpacket( 21 ) )
			{
				directSignature.encodeKeyFlags(buf);
				return;
			}
		}
		if ( userIds.size() > 0 )
		{
			((UserIdRecord)userIds.get(0)).writePrefHashAlgs(buf);
		}
		else
		{
			buf.append(PgpUtils.getSaltBytes());
		}
	}

	public void writeAuthFlags( PacketBuffer buf )
	{
		// Same precedence as writeEncryptFlags, with subpacket 22 on the direct signature.
		if ( getVersion() == 6 )
		{
			SignaturePacket directSignature = (directSignatures.get(0)).getKey();
			if ( directSignature.hasSubpacket( 22 ) )
			{
				directSignature.encodePreferredAlgorithms(buf);
				return;
			}
		}
		if ( userIds.size() > 0 )
		{
			((UserIdRecord)userIds.get(0)).writeFeatures(buf);
		}
		else
		{
			buf.appendPrefix(PgpConstants.DEFAULT_FEATURES,4);
		}
	}

	public void writeSubkeyIds( PacketBuffer buf )
	{
		PacketBuffer fingerprintBuf = new PacketBuffer();

		// Every direct signature with a non-empty revocation key fingerprint adds one entry; empty
		// fingerprints are skipped.
		for ( int i=0; i < directSignatures.size(); ++i )
		{
			SignaturePacket sig = (directSignatures.get(i)).getKey();
			byte[] keyFp = sig.getRevocationKeyFingerprint();
			if ( keyFp.length > 0 )
			{
				fingerprintBuf.clear();
				PgpUtils.appendFingerprintHex(keyFp,keyFp.length,fingerprintBuf);
				// The separator depends on buf's current length, so a caller passing a non-empty
				// buffer gets ", " before the first entry too.
				if ( buf.getLength() > 0 )
					buf.append( ", " );
				if ( sig.getVersion() == 6 )
				{
					buf.append( fingerprintBuf.getText() );
				}
				else
				{
					// Non-6 signatures have their hex text passed through trimBuffer with 4 before
					// it is appended; version 6 keeps the full text.
					PgpUtils.trimBuffer(fingerprintBuf,4);
					buf.append( fingerprintBuf.getText() );
				}
			}
		}
	}

	/**
	 * Returns true if a matching key binding exists.
	 */
	public boolean hasActiveSubkey()
	{
		// True when some binding reports isRevoked, which is also what checkNotRevoked treats as
		// an active binding.
		return findUsableSubkeyIndex() >= 0;
	}

	/**
	 * Returns the revocation state of the active key binding.
	 */
	public int getActiveRevocationReasonCode()
	{
		if ( !hasActiveSubkey() )
			return 0;
		// getActiveRevocationReasonCode returns 0 when there is no active binding.
		return ((RevocationEntry)keyBindings.get(findUsableSubkeyIndex())).getRevocationReasonCode();
	}

	/**
	 * Writes the revocation data of the active key binding.
	 */
	public void writeFirstSubkeyId( PacketBuffer buf )
	{
		// The buffer is cleared first, so with no active binding the caller gets it back empty.
		buf.clear();

		if ( !hasActiveSubkey() )
			return;
		((RevocationEntry)keyBindings.get(findUsableSubkeyIndex())).writeRevocationData(buf);
	}

	/**
	 * Copies this key ring into the given one.
	 *
	 * @param ke KeyRing
	 */
	public void copyTo(KeyRing ke)
	{
		// The target always gets a new PublicKeyPacket whose body length comes from
		// getPublicBodyLength, not the full body, and primaryKey must not be null.
		ke.primaryKey = new PublicKeyPacket();
		ke.primaryKey.setBody(primaryKey.getBodyBytes(), primaryKey.getPublicBodyLength());
		// Entries are appended to ke's vectors, which are not cleared first, so ke should be a
		// fresh ring; any exception from cloning becomes a ProviderException, and merged and the
		// name caches are not copied.
		try
		{
			for ( int i=0; i < subkeys.size(); ++i )
			{
				PgpKey subKey =(PgpKey)(subkeys.get(i));
				PgpKey newKey = new PgpKey();
				subKey.copyStateTo( newKey, true );
				ke.subkeys.add(newKey);
			}
			for ( int i=0; i < userIds.size(); ++i )
			{
				UserIdRecord record = (UserIdRecord)userIds.get(i);
				UserIdRecord newRecord = (UserIdRecord)record.clone();
				ke.userIds.add(newRecord);
			}
			for ( int i=0; i < keyBindings.size(); ++i )
			{
				RevocationEntry binding = (RevocationEntry)keyBindings.get(i);
				ke.keyBindings.add(binding.clone());
			}
			for ( int i=0; i < userAttributes.size(); ++i )
			{
				PropertyBag source = (PropertyBag)userAttributes.get(i);
				ke.userAttributes.add(source.clone());
			}
			for ( int i=0; i < directSignatures.size(); ++i )
			{
				DirectKeyState key = directSignatures.get(i);
				ke.directSignatures.add((DirectKeyState)key.clone());
			}
		}
		catch ( Exception ex )
		{
			throw new ProviderException(ex);
		}
	}

	public boolean hasUserId( String userIdNameOrEmail )
	{
		// Case handling and matching rules come from findUserIdIndex.
		return findUserIdIndex( userIdNameOrEmail ) > -1;
	}

	public boolean hasSubkey( String userIdNameOrEmail )
	{
		// Index 0 also counts, so this is true when the name matches the primary key.
		return findKeyIndex( userIdNameOrEmail ) > -1;
	}


	public void setPassword( String password )
	{
		// Only the primary key's secret data is decrypted; subkeys are left as they are.
		if ( !isSecretKey() )
			throw new ProviderException(508, "No secret key.");
		((SecretKeyPacket)primaryKey).decryptSecretData(password);
	}

	/**
	 * Encrypts the session key with a public key of the key pair.
	 *
	 * @param algorithm int
	 * @param cipherPkt OnePassSignaturePacket
	 * @param userIdNameOrEmail String
	 */
	public void encryptSessionKey(byte algorithm, OnePassSignaturePacket cipherPkt,
		String userIdNameOrEmail, int flags, ByteStringBuilder sessionKey )
	{
		if ( !isSecretKey() )
			throw new ProviderException(508, "No secret key.");

		//check revocation state
		checkNotRevoked(0);

		// Secrets are excluded and key flags enforced; the result is cast to SecretKeyPacket, so
		// the chosen key must be one.
		SecretKeyPacket key = (SecretKeyPacket)findKey(userIdNameOrEmail, false, true, flags);
		if ( key == null )
			throw new ProviderException(128,
			PgpUtils.getErrorMessage(128));

		cipherPkt.setHashAlgorithm(algorithm);
		cipherPkt.setPublicKeyAlgorithm(key.getAlgorithm());
		cipherPkt.setSignatureType(0);
		PacketBuffer buf = new PacketBuffer();
		// Version 6 keys put the encoded body into the packet as its fingerprint and use a salt;
		// older keys fall back to a version 3 packet carrying the key id.
		if ( key.getVersion() == 6 )
		{
			cipherPkt.setVersion( 6 );
			key.encodeBody(buf);
			cipherPkt.setFingerprint(buf.getBytes(), buf.getLength());

			buf.clear();
			//generate salt
			if ( sessionKey.getLength() == 0 )
			{
				// The salt is generated only when the caller's builder is empty and is stored back
				// into it, so the caller can reuse the same salt.
				sessionKey.setBytes(OnePassSignaturePacket.generateSalt( algorithm ));
			}
			
			cipherPkt.setSalt(sessionKey.getBytes(), sessionKey.getLength());
		}
		else
		{
			cipherPkt.setVersion( 3 );
			((PublicKeyPacket)key).encodeKeyMaterial(buf);
			cipherPkt.setKeyId(buf.getBytes(), buf.getLength());
		}
	}


	public void signWith( CipherEngine hash, byte algorithm, ByteStringBuilder keyVersion,
		String fingerprint, SignaturePacket sig, String userIdNameOrEmail, int flags,
		boolean maintainIsSalt )
	{
		if ( !isSecretKey() )
			throw new ProviderException(508, "No secret key.");

		//check revocation state
		checkNotRevoked(0);

		SecretKeyPacket key = (SecretKeyPacket)findKey(userIdNameOrEmail, false, true, flags);
		if ( key == null )
			throw new ProviderException(128,
			PgpUtils.getErrorMessage(128));

		// The signature copies the chosen key's version and algorithm, and its salt is set from
		// keyVersion's bytes in every case.
		sig.setVersion(key.getVersion());
		sig.setSignatureType(0);
		sig.addSubpacket(0);
		sig.setHashAlgorithm(algorithm);
		sig.setPublicKeyAlgorithm(key.getAlgorithm());
		sig.setSalt(keyVersion.getBytes());

		sig.sign(key,fingerprint,maintainIsSalt,hash);
	}


	/**
	 * Verifies the signature and checks validity of signing packet.
	 *
	 * @param sig SignaturePacket
	 * @param userIdNameOrEmail String
	 * @return boolean
	 */
	public boolean verifySignature( SignaturePacket sig, String userIdNameOrEmail,
		CipherEngine hash )
	{
		// Passing the signature's creation time lets checkNotRevoked accept signatures made before
		// a revocation with reason 1 or 3.
		checkNotRevoked( sig.getCreationTime() );

		// With key flags 99 the empty-name path of findKey sets neither any nor anyEncryption, so
		// an expired primary key does not block verification.
		PublicKeyPacket key = findKey(userIdNameOrEmail, false, true, 99 );
		if ( key == null )
			throw new ProviderException(128,
			PgpUtils.getErrorMessage(128));

		return sig.verify(key,hash);
	}


	/**
	 * Writes the data of the key found for the user id into the packet and
	 * encrypts the secret key.
	 *
	 * @param dataPkt PublicKeyEncryptedSessionKey
	 */
	public void exportSecretKey( PublicKeyEncryptedSessionKey dataPkt, String userIdNameOrEmail,
		int flags, int keyVersion )
	{
		// No secret key is needed here; findKey is asked to include secrets without enforcing key
		// flags.
		checkNotRevoked(0);

		PublicKeyPacket key = findKey(userIdNameOrEmail,true,false,flags);
		if ( key == null )
			throw new ProviderException(128,
			PgpUtils.getErrorMessage(128));

		PacketBuffer keyMaterial = new PacketBuffer();

		key.encodeKeyMaterial(keyMaterial);
		dataPkt.setKeyId(keyMaterial.getBytes(), keyMaterial.getLength());
		dataPkt.setPublicKeyAlgorithm(key.getAlgorithm());
		dataPkt.setVersion( keyVersion );

		// Only a version 6 packet also gets the key's version and full fingerprint.
		if ( keyVersion == 6 )
		{
			dataPkt.setKeyVersion( key.getVersion() );
			byte[] fingerprint = key.getFingerprint();
			dataPkt.setFingerprint(fingerprint,fingerprint.length);
		}

		PacketBuffer encodedKey = new PacketBuffer();
		PacketBuffer kdfParams = new PacketBuffer();

		// For algorithm 18 the KDF parameters and encoded key body are passed on; for other
		// algorithms both buffers stay empty.
		if ( key.getAlgorithm() == 18 )
		{
			kdfParams.setBytesPrefix( key.getKdfParams(), key.getKdfParamsLength() );
			key.encodeBody(encodedKey);
		}

		try
		{
			dataPkt.decryptSessionKey(key.getKeyObject(), encodedKey, kdfParams );
		}
		catch ( ProtocolException ex )
		{
			// Protocol failures are turned into error 123.
			throw new ProviderException(ex,123,"Cannot encrypt secret key.");
		}
	}

	/**
	 * Decrypts the session key of the packet with the secret key
	 * unlocked by the password.
	 *
	 * @param dataPkt PublicKeyEncryptedSessionKey
	 * @param password String
	 */
	public void decryptSecretKey( PublicKeyEncryptedSessionKey dataPkt, String password )
	{
		if ( !isSecretKey() )
			throw new ProviderException(508, "No secret key.");

		PacketBuffer buf = new PacketBuffer();
		// The first 8 bytes of the packet's key id become hex text, so findKeyIndex can match it
		// as a suffix of a key id or fingerprint.
		PgpUtils.appendFingerprintHex(dataPkt.getKeyId(),8,buf);
		checkNotRevoked(0);

		// The lookup includes secrets without enforcing flags, so any matching secret key can be
		// used.
		SecretKeyPacket key = (SecretKeyPacket)findKey(buf.getText(),true,false, 99 );
		if ( key == null )
			throw new ProviderException(128,
			PgpUtils.getErrorMessage(128));

		PacketBuffer encodedKey = new PacketBuffer();
		PacketBuffer kdfParams = new PacketBuffer();

		if ( key.getAlgorithm() == 18 )
		{
			kdfParams.setBytesPrefix( key.getKdfParams(), key.getKdfParamsLength() );
			key.encodeBody(encodedKey);
		}

		try
		{
			// The password unlocks the key inside this call; a wrong password surfaces from
			// decrypt, and protocol failures become error 130.
			dataPkt.encryptSessionKey(key.decrypt(password), encodedKey, kdfParams );
		}
		catch ( ProtocolException ex )
		{
			throw new ProviderException(ex,130,"Cannot decrypt secret key.");
		}
	}


	public void attachPrimaryKey()
	{
		// importSecret sets merged, so a merged ring is not validated again.
		if ( merged )
			return;

		// In FIPS compliant mode, only primary keys of the FIPS public key algorithms are accepted.
		if ( CryptoConfigBase.fipsCompliantApi && !PgpUtils.containsByte(
				PgpUtils.getIvSource(), primaryKey.getAlgorithm() ) )
		{
			throw new ProviderException(109,
				"Unsupported public key algorithm: " + PgpUtils.getPublicKeyAlgorithmName(
				primaryKey.getAlgorithm())+ " in FIPS compliant mode.");
		}

		// Validation runs in a fixed order: bindings, direct signatures, user ids and then
		// subkeys, each checked against the primary key; the first failure propagates and stops
		// the rest.
		for ( int i=0; i < keyBindings.size(); ++i )
		{
			RevocationEntry binding = (RevocationEntry)keyBindings.get( i );
			binding.checkRevocation( primaryKey );
		}
		for ( int i=0; i < directSignatures.size(); ++i )
		{
			DirectKeyState directState = directSignatures.get( i );
			directState.validateDirectKey( primaryKey );
		}
		for ( int i=0; i < userIds.size(); ++i )
		{
			UserIdRecord userId =(UserIdRecord)(userIds.get(i));
			userId.verifySignature( primaryKey );
		}
		for ( int i=0; i < subkeys.size(); ++i )
		{
			PgpKey key =(PgpKey)(subkeys.get(i));
			key.verifySubkeyBinding( primaryKey );
		}
	}

	public void writeSignatureFor( String name, PacketBuffer buf )
	{
		// Subkey-only rings write through the active binding; other rings ask the primary key for
		// a file path.
		if ( hasOnlySubkeys() )
		{
			((RevocationEntry)keyBindings.get(findUsableSubkeyIndex())).writeNamed( name, buf );
		}
		else
		{
			primaryKey.getKeyFilePath(name,buf);
		}
	}


	/**
	 * Merges the secret key to this public key pair.
	 */
	public void importSecret( KeyRing ke, String passphrase,
		String keyRingFile )
	{
		// merged is set before anything can fail, so even after a missing subkey file throws error
		// 114, attachPrimaryKey skips validation while the primary key is already replaced and
		// subkeys are only partly filled.
		merged = true;
		primaryKey = new SecretKeyPacket();
		primaryKey.copyFrom(ke.primaryKey);
		((SecretKeyPacket)primaryKey).setPassphrase( passphrase );

		subkeys.clear();
		PacketBuffer buf = new PacketBuffer();
		for (int i = 0; i < ke.subkeys.size(); i++)
		{
			PgpKey key = (PgpKey)ke.subkeys.get(i);
			buf.clear();
			// Each subkey's private key file path is derived from keyRingFile and must exist on
			// disk.
			key.writeKeyTo(keyRingFile, buf);

			if ( !PgpUtils.fileExists( buf.getText() ) )
				throw new ProviderException( 114,
					"Cannot find private key file for subkey" );

			PgpKey subKey = new PgpKey();
			subKey.initFrom(key, buf.getText());
			subkeys.add(subKey);
		}

		// Unlike copyTo, these collections take ke's objects themselves, so both rings share them.
		directSignatures.clear();
		for ( int i=0; i < ke.directSignatures.size(); ++i )
		{
			directSignatures.add(ke.directSignatures.get(i));
		}
		userIds.clear();
		for ( int i=0; i < ke.userIds.size(); ++i )
		{
			userIds.add(ke.userIds.get(i));
		}
		keyBindings.clear();
		for ( int i=0; i < ke.keyBindings.size(); ++i )
		{
			keyBindings.add(ke.keyBindings.get(i));
		}
		userAttributes.clear();
		for ( int i=0; i < ke.userAttributes.size(); ++i )
		{
			userAttributes.add(ke.userAttributes.get(i));
		}
		// This ring's caches are not cleared first; ke's cached names are added through
		// appendOther.
		primaryUserIdNames.appendOther( ke.primaryUserIdNames );
		otherUserIdNames.appendOther( ke.otherUserIdNames );
	}

	/**
	 * Returns the key expiration time in seconds.
	 *
	 * @return int
	 */
	private int getExpirationSeconds()
	{
		int expiration = 0;

		int version = primaryKey.getVersion();
		if ( version == 6 )
		{
			// Version 6 takes the expiry from the first direct signature; version 3 converts the
			// packet's day count to seconds.
			expiration = (directSignatures.get(0)).getKey().getKeyExpirationTime();
		}
		else if ( version == 3 )
		{
			expiration = PgpUtils.daysToSeconds(primaryKey.getExpireDays());
		}

		// When no expiry has been found yet, version 4 and 6 rings with user ids use the first
		// user id's getCertificationCount() value.
		if ( expiration == 0 )
		{
			if ( userIds.size() > 0 &&
			( version == 6 ||
			version == 4 ))
			{
				UserIdRecord id = (UserIdRecord)userIds.get(0);
				expiration = id.getCertificationCount();
			}
		}

		return expiration;
	}

	private int findUsableSubkeyIndex()
	{
		// Returns the first binding whose isRevoked() is true, or -1; hasOnlySubkeys,
		// hasActiveSubkey and the binding writers all depend on this choice.
		for ( int i=0; i < keyBindings.size(); ++i )
		{
			RevocationEntry binding = (RevocationEntry)keyBindings.get( i );
			if ( binding.isRevoked() )
			{
				return i;
			}
		}
		return -1;
	}


	/**
	 * Searches the primary key or a subkey. A matching user id selects the
	 * primary key, otherwise the key id is looked up. For an empty name
	 * or "*" a key with suitable usage is searched.
	 *
	 * @param userIdNameOrEmail String
	 * @param includeSecrets boolean
	 * @param enforceKeyFlags boolean
	 * @param keyFlags int
	 * @return PublicKeyPacket
	 */
	private PublicKeyPacket findKey( String userIdNameOrEmail, boolean includeSecrets,
		boolean enforceKeyFlags, int keyFlags )
	{
		PacketBuffer userIdTarget = new PacketBuffer();
		userIdTarget.setString(userIdNameOrEmail);

		// An empty name or "*" selects a key by usage; any other text is treated as a user id, key
		// id or fingerprint.
		if ( userIdTarget.getLength() <= 0
		|| userIdTarget.contentEquals("*") )
		{
			userIdTarget.clear();
			// Flag 2 sets both anyEncryption and any, and flag 1 sets only any; other values such
			// as 99 set neither.
			boolean anyEncryption = keyFlags == 2;
			boolean any = anyEncryption ||
			keyFlags == 1;
			boolean expired = isExpired();
			PublicKeyPacket selectedKey = null;

			// When any is set, an expired primary key fails the whole search, even if a subkey
			// could qualify.
			if ( any && expired )
			{
				userIdTarget.setString(PgpUtils.getErrorMessage(128));
				// The emptied name buffer is reused to build the error message.
				userIdTarget.append(" The primary key is expired.");
				appendFingerprintInfo( userIdTarget );
				throw new ProviderException(128, userIdTarget.getText());
			}

			int keyFlagRequire = 0;
			// A 0 requirement is passed on as -1; a version 6 direct signature without signature
			// expiration, or a first user id that is not primary, forces -1 directly.
			if ( primaryKey.getVersion() == 6 )
			{
				SignaturePacket directSignature = (directSignatures.get(0)).getKey();
				if ( directSignature.hasSignatureExpiration() )
				{
					keyFlagRequire = directSignature.getKeyFlags();
				}
				else
				{
					keyFlagRequire = -1;
				}
			}
			if ( keyFlagRequire == 0 && userIds.size() > 0 )
			{
				UserIdRecord id = (UserIdRecord) userIds.get(0);
				if ( id.isPrimaryUserId() )
				{
					keyFlagRequire = id.getKeyFlags();
				}
				else
				{
					keyFlagRequire = -1;
				}
			}
			if ( PgpUtils.isKeyUsageAllowed(primaryKey.getAlgorithm(),keyFlagRequire == 0 ? -1 : keyFlagRequire,includeSecrets,enforceKeyFlags) )
			{
				if ( anyEncryption )
				{
					if ( !expired )
					{
						selectedKey = primaryKey;
					}
				}
				else if ( !any || !expired )
				{
					// With flags enforced and no encryption-only search, an acceptable primary key
					// is returned at once; otherwise it is only a candidate.
					if ( enforceKeyFlags )
						return primaryKey;
					selectedKey = primaryKey;
				}
				if ( selectedKey == null )
				{
					userIdTarget.setString("The primary key is suitable but expired.");
					appendFingerprintInfo(userIdTarget);
				}
			}
			// Subkeys that report hasEncryptionSubkey are skipped, and an expired subkey under any
			// only records a message and keeps the search going.
			for ( int i=0; i < subkeys.size(); ++i )
			{
				PgpKey subKey = (PgpKey)(subkeys.get(i));

				if ( !subKey.hasEncryptionSubkey() &&
				PgpUtils.isKeyUsageAllowed(subKey.getKeySize(),subKey.isUsable()?
					subKey.getKeyFlags():-1,includeSecrets,enforceKeyFlags) )
				{
					if ( any && subKey.isExpired() )
					{
						userIdTarget.setFormatted("The subkey %s is expired.",new Object[]{subKey.getFingerprint()});
					}
					else
					{
						// Outside an encryption search, the first acceptable subkey wins over a
						// candidate primary key, so the primary is returned only when no subkey
						// qualifies.
						if ( !anyEncryption )
							return subKey.getPacket();

						PublicKeyPacket foundKey = subKey.getPacket();
						// For encryption the newest key wins: candidates created at 100 and 200
						// end with the one created at 200.
						if ( selectedKey == null )
						{
							selectedKey = foundKey;
						}
						else if ( selectedKey.getCreationTime() < foundKey.getCreationTime() )
						{
							//prefer the newest key
							selectedKey = foundKey;
						}
					}
				}
			}
			// The error text includes the last expiry message recorded, if any.
			if ( selectedKey == null  )
				throw new ProviderException(128, PgpUtils.getErrorMessage(
				128) + " " + userIdTarget.getText());
			return selectedKey;
		}
		else
		{
			//A matching user id selects the primary key
			int keyIndex = hasUserId( userIdNameOrEmail ) ? 0 : -1;
			// A user id match selects the primary key; otherwise findKeyIndex matches key ids and
			// fingerprints.
			if ( keyIndex <= -1 )
			{
				keyIndex = findKeyIndex( userIdNameOrEmail );
			}

			if ( keyIndex == 0 )
			{
				// Named lookups check the primary key with -1 flags rather than a flag requirement
				// derived from signatures.
				if ( PgpUtils.isKeyUsageAllowed(primaryKey.getAlgorithm(),-1,includeSecrets,enforceKeyFlags) )
				{
					return primaryKey;
				}
			}
			else if ( keyIndex > 0 )
			{
				PgpKey subKey = (PgpKey)(subkeys.get(keyIndex-1));
				if ( !subKey.hasEncryptionSubkey() &&
				PgpUtils.isKeyUsageAllowed(subKey.getKeySize(),subKey.isUsable()?
					subKey.getKeyFlags():-1,includeSecrets,enforceKeyFlags) )
				{
					return subKey.getPacket();
				}
			}
		}

		// Null is returned when a name matches nothing or the matched key fails the usage check;
		// callers turn this into error 128.
		return null;
	}


	/**
	 * Throws exception if the key is not valid anymore.
	 */
	private void checkNotRevoked( long creationTime )
	{
		// Without an active binding there is nothing to check.
		if ( !hasActiveSubkey() )
			return;

		int revokeReason = getActiveRevocationReasonCode();
		boolean isRevoked;

		// Only reasons 1 and 3 with a real creation time get the timing check; every other case
		// counts as revoked. For example, encryption passes 0, so any active binding throws error
		// 139.
		if ( creationTime != 0 && ( revokeReason == 1 || revokeReason == 3 ) )
		{
			// Check if the key is revoked after signature has been made
			isRevoked = !((RevocationEntry)keyBindings.get(findUsableSubkeyIndex())).isRevokedAfter(creationTime);
		}
		else
		{
			isRevoked = true;
		}

		if ( isRevoked )
			throw new ProviderException(139, "The key is revoked." );
	}

	/**
	 * Updates user id name based on priority and ordering.
	 *
	 * @param forced
	 */
	private void updatePrimaryUserId( boolean forced )
	{
		// A forced update or an empty cache rebuilds both lists; otherwise the cached ones are
		// reused.
		if ( !forced && primaryUserIdNames.getLength() > 0 )
		{
			//using cached list
			return;
		}

		primaryUserIdNames.clear();
		otherUserIdNames.clear();

		if ( userIds.size() <= 0 )
			return;

		UserIdRecord id = null;
		// A single user id becomes the primary name and leaves the other list empty.
		if ( userIds.size() == 1 )
		{
			id = (UserIdRecord)userIds.get(0);
			primaryUserIdNames.setString( id.getName() );
		}
		else
		{
			// The scan covers every user id, so any of them may be chosen as primary when there
			// are two or more.
			for ( int i=0; i < userIds.size(); ++i )
			{
				UserIdRecord newId = (UserIdRecord)userIds.get(i);

				// The first record is the starting candidate, and a later one replaces it only
				// when supersedes returns true, so ties keep the earlier record.
				if ( id == null || newId.supersedes(id) )
				{
					id = newId;
				}
			}

			if ( id != null )
			{
				primaryUserIdNames.setString( id.getName() );

				// Get other user ids names
				for ( int i=0; i < userIds.size(); ++i )
				{
					UserIdRecord newId = (UserIdRecord)userIds.get(i);
					// Reference comparison leaves out only the chosen record, so another record
					// with the same name is still listed.
					if ( newId != id )
					{
						// Entries are joined as "A, B".
						if ( otherUserIdNames.getLength() > 0 )
							otherUserIdNames.append(", ");
						otherUserIdNames.append( newId.getName() );
					}
				}
			}
		}
	}

	/**
	 * Returns the index of the user id.
	 *
	 * @param userIdNameOrEmail String
	 * @return int
	 */
	private int findUserIdIndex( String userIdNameOrEmail )
	{
		// Null or empty input never matches.
		if ( PgpUtils.isNullOrEmpty(userIdNameOrEmail) )
			return -1;

		PacketBuffer emailName = new PacketBuffer();
		emailName.appendChar('<');
		emailName.append(userIdNameOrEmail);
		emailName.appendChar('>');

		PacketBuffer origUserId = new PacketBuffer();
		origUserId.setString(userIdNameOrEmail);
		// Email matching is used only when the input has '@' after its first character.
		boolean checkEmail =  origUserId.indexOfString( "@" ) > 0;

		for ( int i=0; i < userIds.size(); ++i )
		{
			UserIdRecord userId =(UserIdRecord)(userIds.get(i));

			origUserId.setString(userId.getName());
			// The whole name matching the input returns at once, before the email check.
			if ( origUserId.matchesString( userIdNameOrEmail ) )
			{
				return i;
			}
			// The input wrapped in angle brackets must appear after the first character of the
			// name, so some name text has to come before it.
			if ( checkEmail && origUserId.indexOfString( emailName.getText() ) > 0 )
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the key. 0 is for primary key. -1 is for
	 * not found. 1 or more is it's index.
	 *
	 * @param userIdNameOrEmail String
	 * @return int
	 */
	private int findKeyIndex( String userIdNameOrEmail )
	{
		if ( PgpUtils.isNullOrEmpty(userIdNameOrEmail) )
			return -1;

		int version = getVersion();

		PacketBuffer encodedKey = new PacketBuffer();
		PacketBuffer origUserId = new PacketBuffer();

		// For rings with a primary key this writes the hex fingerprint; for subkey-only rings it
		// writes the binding's encoded data.
		writeKey(origUserId);

		// First, look at the main primary key
		if ( version == 6 )
		{
			// Version 6 ids match by prefix or whole text, so a leading part of the fingerprint is
			// enough.
			if ( origUserId.startsWith(userIdNameOrEmail) ||
				origUserId.matchesString( userIdNameOrEmail ) )
				return 0;
		}
		else
		{
			// Older versions match by suffix against the fingerprint or the primary key-id text,
			// so a short trailing id such as the last 8 or 16 hex digits matches.
			writeSubkeyKey( encodedKey, true );
			if ( origUserId.endsWith(userIdNameOrEmail) ||
			encodedKey.endsWith(userIdNameOrEmail) )
				return 0;
		}

		// Next, look at the sub keys
		for ( int i=0; i < subkeys.size(); ++i )
		{
			PgpKey key =(PgpKey)(subkeys.get(i));

			// Subkeys follow the same version rule, checking the key id and, for older versions,
			// also the fingerprint; a match at position i returns i+1.
			origUserId.setText(key.getKeyId());
			if ( version == 6 )
			{
				if ( origUserId.startsWith(userIdNameOrEmail) ||
					origUserId.matchesString( userIdNameOrEmail ) )
					return i+1;
			}
			else
			{
				encodedKey.setString(key.getFingerprint());

				if ( origUserId.endsWith(userIdNameOrEmail) ||
					encodedKey.endsWith(userIdNameOrEmail) )
					return i+1;
			}
		}
		return -1;
	}

	/**
	 * Adds the signature packet.
	 *
	 * @param sig SignaturePacket
	 */
	private void addSignaturePacket( SignaturePacket sig ) throws ProviderException
	{
		// Only signature types 24, 25, 40 and 32 are kept; any other type is dropped without an
		// error.
		if ( sig.getSignatureType() != 24 &&
		sig.getSignatureType() != 25 &&
		sig.getSignatureType() != 40 &&
		sig.getSignatureType() != 32 )
			return;

		if ( primaryKey == null )
			throw new ProviderException(119, "Missing Primary key packet.");

		if ( subkeys.size() <= 0 )
			throw new ProviderException(119, "Missing User Id packet.");

		// The signature belongs to the most recently read subkey, so it must come after that
		// subkey's packet.
		PgpKey subkey = (PgpKey)subkeys.get(subkeys.size()-1);

		// Types 24 and 25 go to setPrimaryKey, and types 40 and 32 go to addSubKey.
		if ( sig.getSignatureType() != 24 &&
		sig.getSignatureType() != 25 )
		{
			subkey.addSubKey(sig);
		}
		else
		{
			subkey.setPrimaryKey(sig);
		}
	}

	/**
	 * Adds the direct signature packet.
	 *
	 * @param sig SignaturePacket
	 */
	private void addDirectSignature( SignaturePacket sig, int controlData )
	{
		if ( primaryKey == null )
			throw new ProviderException(119, "Missing Primary key packet.");

		// The parser always passes a control value of 0.
		DirectKeyState key = new DirectKeyState(sig);
		key.setState( controlData );
		directSignatures.add(key);
	}

	/**
	 * Adds the signature packet.
	 *
	 * @param sig SignaturePacket
	 */
	private void addUserIdSignature( SignaturePacket sig ) throws ProviderException
	{
		// Only signature types 16 to 19 are kept; others are dropped silently.
		if ( sig.getSignatureType() < 16 ||
		sig.getSignatureType() > 19 )
			return;

		if ( primaryKey == null )
			throw new ProviderException(119, "Missing Primary key packet.");

		if ( userIds.size() <= 0 )
			throw new ProviderException(119, "Missing User Id packet.");

		// The signature applies to the most recently read user id.
		UserIdRecord id = (UserIdRecord)userIds.get(userIds.size()-1);

		PacketBuffer keyBuf = new PacketBuffer();
		primaryKey.encodeKeyMaterial(keyBuf);

		// An issuer key id equal to the first 8 bytes of the primary key material marks a
		// self-signature; any other issuer is stored as a certification.
		if ( keyBuf.hasPrefixBytes( sig.getIssuerKeyId(), 8 ) )
		{
			id.setUserId( sig, 0 );
		}
		else
		{
			id.addCertification( sig, 0 );
		}
	}

	/**
	 * Appends fingerprint and expiration details to a buffer.
	 *
	 * @param buf PacketBuffer
	 */
	private void appendFingerprintInfo( PacketBuffer buf )
	{
		// Repeats the isExpired arithmetic for error text; with no expiry, "Expired at" prints the
		// creation time itself.
		buf.append("\nFingerprint: ");
		writeKey(buf);
		long creationTime =  primaryKey.getCreationTime();
		buf.append(", CreationTime: ");
		buf.appendLong( creationTime );
		long expirySeconds = (long)getExpirationSeconds() & 0xffffffffL;
		buf.append(", KeyExpirationTime: ");
		buf.appendLong( expirySeconds );
		buf.append(", Now: ");
		buf.appendLong( PgpUtils.getCurrentTime() );
		buf.append(", Expired at: ");
		buf.appendLong(  creationTime+(expirySeconds*1000) );
	}

	/**
	 * Parses key rings from the data into the vector.
	 *
	 * @param data byte[]
	 * @param dataLength int
	 * @param rings Vector
	 * @param ignoreRingErrors boolean
	 * @param errors StringList
	 */
	static public void parseKeyRings( byte[] data, int dataLength, Vector rings,
		boolean ignoreRingErrors, StringList errors )
		throws ProviderException
	{
		// Null or empty input adds no rings and raises no error.
		if ( data == null || dataLength <= 0 )
			return;

		Vector cpackets = new Vector();
		PgpPacketUtil.readPacketsFromBytes(cpackets,data,dataLength);

		if ( cpackets.size() <= 0 )
			return;

		// States are compared numerically in the final check, so their order must stay: primary
		// key before user id wait before user ids.
		final int c_idle = 0;
		final int c_primaryKey = 1;
		final int c_directSignature = 2;
		final int c_userId_wait = 3;
		final int c_userId = 4;
		final int c_userAttribute = 5;
		final int c_subKey = 6;
		final int c_revocation = 7;

		int state = c_idle;
		KeyRing ring = null;
		PacketBuffer msg = new PacketBuffer();

		// Each time the loop runs --i, the same packet is handled again in the new state.
		for ( int i=0; i < cpackets.size(); ++i )
		{
			PgpPacket thisPacket = (PgpPacket)(cpackets.get(i));

			// Tag 12 packets are skipped in every state.
			if ( thisPacket.getTag() == 12 )
				continue;

			try
			{
				switch ( state )
				{
				case c_idle:

					// A finished ring is stored only when the next one starts; the last ring is
					// added after the loop.
					if ( ring != null )
					{
						rings.add( ring );
					}
					ring = new KeyRing();

					if ( thisPacket.getTag() != 6 &&
					thisPacket.getTag() != 5 )
					{
						// A leading signature with no key packet starts a ring without a primary
						// key and is handled again as a binding.
						if ( thisPacket.getTag() == 2 )
						{
							//Signature without a key packet
							state = c_revocation;
							--i;
							break;
						}
						msg.setString("Invalid key data. Unexpected packet type.");
						if ( ignoreRingErrors )
							break;
						throw new ProviderException(117, msg.getText());
					}
					if ( thisPacket.getTag() == 6 )
						ring.primaryKey = new PublicKeyPacket();
					else
						ring.primaryKey = new SecretKeyPacket();
					ring.primaryKey.setBody( thisPacket.getBodyBytes(), thisPacket.getBodyLength() );
					state = c_primaryKey;
					break;

				case c_primaryKey:
				case c_revocation:
					// Signatures here become key bindings until a type 31 one appears; in the
					// revocation state the first binding moves the parser on to subkeys.
					if ( thisPacket.getTag() == 2 )
					{
						SignaturePacket sig = (SignaturePacket)thisPacket;
						if ( sig.getSignatureType() == 31 )
						{
							//Direct signature is found
							state = c_directSignature;
							--i;
							break;
						}
						RevocationEntry binding = new RevocationEntry();
						binding.copyFrom(ring.primaryKey,sig);
						ring.keyBindings.add(binding);
						if ( state == c_revocation )
							state = c_subKey;
						break;
					}
					// Version 3 keys skip direct signatures and must be followed by a user id.
					if ( ring.primaryKey != null && ring.primaryKey.getVersion() == 3 )
					{
						state = c_userId_wait;
					}
					else
					{
						state = c_directSignature;
					}
					--i;
					break;

				case c_directSignature:
					if ( thisPacket.getTag() == 2 )
					{
						SignaturePacket sig = (SignaturePacket)thisPacket;
						// Any signature other than type 31 here is an error, and error 117 is
						// thrown.
						if ( sig.getSignatureType() == 31 )
						{
							ring.addDirectSignature( sig, 0 );
							break;
						}
						throw new ProviderException(117,
							"Invalid key data. Expect direct signature package.");
					}
					// Version 6 keys go on with user ids optional; other versions must see a user
					// id next.
					if ( ring.primaryKey != null &&
						ring.primaryKey.getVersion() == 6 )
					{
						state = c_userId;
					}
					else
					{
						state = c_userId_wait;
					}
					--i;
					break;

				case c_userId_wait:
				case c_userId:

					if ( thisPacket.getTag() == 13 )
					{
						UserIdRecord id = new UserIdRecord();
						id.setKeyPacket((UserIdPacket)thisPacket);
						ring.userIds.add(id);
						state = c_userId;
						break;
					}
					// Signatures after a user id attach to it, but a signature while still waiting
					// for the first user id is an error.
					if ( state != c_userId_wait && thisPacket.getTag() == 2 )
					{
						ring.addUserIdSignature( (SignaturePacket)thisPacket );
						break;
					}
					if ( state == c_userId_wait )
					{
						msg.setString("Invalid key data. Expected User Id packet.");
						if ( ignoreRingErrors )
							break;
						throw new ProviderException(117, msg.getText());
					}
					// Any other packet ends the user id section and is handled again as a possible
					// user attribute.
					state = c_userAttribute;
					--i;
					break;

				case c_userAttribute:
					if ( thisPacket.getTag() == 17 )
					{
						PropertyBag list = new PropertyBag();
						list.copyProperties((UserAttributePacket)thisPacket);
						ring.userAttributes.add(list);
						break;
					}
					// A signature here belongs to the most recently read attribute.
					if ( thisPacket.getTag() == 2 )
					{
						((PropertyBag)ring.userAttributes.get(ring.userAttributes.size()-1)).
							addItem((SignaturePacket)thisPacket);
						break;
					}
					// A new user id returns to the user id state, so user ids and attributes may
					// alternate.
					if ( thisPacket.getTag() == 13 )
					{
						//Next user id packet, rewind
						state = c_userId;
						--i;
						break;
					}
					state = c_subKey;
					--i;
					break;

				case c_subKey:

					// Tags 14 and 7 add subkeys and signatures attach to the last one; any other
					// packet closes the ring and is handled again in the idle state.
					if ( thisPacket.getTag() != 14 &&
					thisPacket.getTag() != 7 )
					{
						if ( thisPacket.getTag() == 2 )
						{
							ring.addSignaturePacket((SignaturePacket)thisPacket);
							break;
						}
						//Go for new key
						state = c_idle;
						--i;
						break;
					}
					PgpKey subKey = new PgpKey();
					subKey.setPacket((PublicKeyPacket)thisPacket);
					ring.subkeys.add(subKey);
					break;

				default:
					break;
				}
			}
			catch ( ProviderException ex )
			{
				if ( !ignoreRingErrors )
				{
					throw ex;
				}
				msg.append(ex.getMessage());
			}

			// After a failure the loop skips ahead to the next tag 6 or tag 5 packet and steps
			// back once, so the outer increment lands on it.
			if ( ignoreRingErrors && msg.getLength() > 0 )
			{
				//Skip all packets till next key
				++i;
				for ( ; i < cpackets.size(); ++i )
				{
					thisPacket = (PgpPacket)(cpackets.get(i));
					if ( thisPacket.getTag() == 6 ||
					thisPacket.getTag() == 5 )
					{
						--i;
						break;
					}
				}
				// If no further key packet exists, nothing is reported here and the ring is kept;
				// the idle state then fails the final check, which reports it as invalid.
				if ( i != cpackets.size() )
				{
					reportFailure( ring, msg.getText(), errors );
					if ( ring != null )
					{
						ring = null;
					}
				}
				state = c_idle;
				msg.clear();
			}
		}

		// Rings of version 4 or lower must have reached the user id wait state or later, and
		// version 6 rings must be past idle; a null ring always fails.
		if ( ring == null || (ring.getVersion() <= 4 && state < c_userId_wait) ||
		(ring.getVersion() == 6 && state < c_primaryKey) )
		{
			if ( !ignoreRingErrors )
				throw new ProviderException(117,"Invalid key data.");

			reportFailure( ring, "Invalid key data.", errors );
			return;
		}
		rings.add(ring);
	}

	public static void collectPackets( KeyRing ring, boolean check, Vector packets ) throws ProviderException
	{
		// With check off, a missing primary key is added to the list as a null entry.
		if ( check && ring.primaryKey == null )
		{
			throw new ProviderException( 118,
			"Invalid key structure. Key must has primary key packet." );
		}

		// Packets are written in the order parseKeyRings reads them: primary key, bindings, direct
		// signatures, user ids, attributes, then subkeys, each followed by its own signatures.
		packets.add(ring.primaryKey);
		for ( int i=0; i < ring.keyBindings.size(); ++i )
		{
			packets.add(((RevocationEntry)ring.keyBindings.get(i)).getRevocationData());
		}

		for ( int i=0; i < ring.directSignatures.size(); ++i )
		{
			packets.add(ring.directSignatures.get(i).getKey());
		}

		// Below version 6, a ring must have at least one user id; version 6 rings may have none.
		if ( check && ring.userIds.size() <= 0 && ring.getVersion() < 6 )
		{
			throw new ProviderException( 118,
			"Invalid key structure. Key must has one user id packet at least." );
		}

		for ( int i=0; i < ring.userIds.size(); ++i )
		{
			UserIdRecord record = (UserIdRecord)ring.userIds.get(i);
			packets.add( record.getKeyPacket() );
			record.collectPackets( packets );
		}

		for ( int i=0; i < ring.userAttributes.size(); ++i )
		{
			PropertyBag list = (PropertyBag)ring.userAttributes.get(i);
			packets.add( list.getProperties() );
			list.copyItemsTo( packets );
		}

		for ( int i=0; i < ring.subkeys.size(); ++i )
		{
			PgpKey keyPair = (PgpKey)ring.subkeys.get(i);
			packets.add( keyPair.getPacket() );
			keyPair.collectKeys(packets);
		}
	}

	private static void reportFailure( KeyRing ring, String errorMsg, StringList errors )
	{
		PacketBuffer idBuf = new PacketBuffer();
		PacketBuffer msg = new PacketBuffer();
		// The key id is added only for rings with a primary key, and any failure while writing it
		// is ignored so the report is still made.
		if ( ring != null && !ring.lacksPrimaryKey() )
		{
			try
			{
				ring.writeSubkeyKey(idBuf,true);
			}
			catch ( Exception ex )
			{
				//Do nothing
			}
		}

		msg.setString("Failed to load key. ");
		msg.append( errorMsg );
		if ( idBuf.getLength() > 0 )
		{
			msg.append(" Key Id: ");
			msg.appendChars(idBuf.getText(),idBuf.getLength());
		}
		// The full message, such as "Failed to load key. Invalid key data. Key Id: …", is added to
		// errors.
		errors.addPrefix(msg.getText(),msg.getLength());
	}

}
