package SelveVik;

public class SymmetricKeyEsk
    extends BasePacket {

  // Public Methods

  /**
   * Creates a packet with version 4 and symmetric algorithm 3.
   */
  public SymmetricKeyEsk() {
    super.setTag(3);
    version=4;
    symmetricAlgorithm=3;
    aeadAlgorithm=(byte)0;
  }

  /**
   * Returns the packet version number.
   *
   * @return The packet format version that has been decoded or will
   * be encoded.
   */
  public int getVersion() {
    decodeIfNeeded();
    return version;
  }

  /**
   * Sets the packet version to the one given. The default version should be
   * used in most cases.
   *
   * @param version The version of the new packet format.
   */
  public void setVersion(int version) {
    if (this.version!=version) {
      this.version=version;
      startEncoding();
    }
  }

  /**
   * Returns the symmetric encryption algorithm that will used to encrypt the
   * key.
   *
   * @return The algorithm.
   */
  public byte getSymmetricAlgorithm() {
    decodeIfNeeded();
    return symmetricAlgorithm;
  }

  /**
   * The symmetric algorithm to use for encryption.
   *
   * @param alg
   */
  public void setSymmetricAlgorithm(byte alg) {
    if (symmetricAlgorithm!=alg) {
      symmetricAlgorithm=alg;
      startEncoding();
    }
  }

  /**
   * Returns the specifier that details the iteration, salting, etc.
   *
   * @return The String to Key specifier.
   */
  public S2KSpecifier getS2k() {
    decodeIfNeeded();
    return s2k;
  }

  /**
   * Returns the encrypted session key.
   *
   * @return The key.
   */
  public byte[] getEncryptedKey() {
    decodeIfNeeded();
    return encryptedKey.getBytes();
  }

  /**
   * Returns the number of valid bytes in <code>getEncryptedKey</code>.
   *
   * @return The number of valid bytes in <code>getEncryptedKey</code>.
   */
  public int getEncryptedKeyLength() {
    decodeIfNeeded();
    return encryptedKey.length();
  }

  /**
   * Returns the AEAD format algorithm that will applied to the encryption.
   *
   * @return The tag.
   */
  public int getAeadAlgorithm() {
    decodeIfNeeded();
    return aeadAlgorithm;
  }

  /**
   * The AEAD algorithm to use for encryption. A non-zero value selects
   * version 6.
   *
   * @param alg
   */
  public void setAeadAlgorithm(byte alg) {
    if (aeadAlgorithm!=alg) {
      aeadAlgorithm=alg;
      // A non-zero AEAD algorithm forces version 6. Setting zero leaves the version unchanged.
      if (aeadAlgorithm !=(byte)0)
        version=6;
      startEncoding();
    }
  }

  /**
   * Derives the key from the given password and decrypts the stored session
   * key into <code>bytesOut</code>. If no session key is stored and an AEAD
   * algorithm is set, the session key in <code>bytesOut</code> is encrypted
   * and stored instead.
   *
   * @param password The password used to encrypt the session key.
   * @param bytesOut Receives the derived key, then the session key.
   * @throws ProtocolException Invalid SymmetricKeyEsk packet.
   */
  public void decrypt(String password, ByteStringBuilder bytesOut) throws ProtocolException {

    try {

      // Generate the key from the password.

      getS2k().deriveKey(
          bytesOut,
          password,
          Preferences2.getCipherKeyBits(symmetricAlgorithm));

      if (getEncryptedKey() != null &&
          getEncryptedKeyLength() > 0) {

        // In version 4, the first decrypted byte is the session algorithm and the remaining bytes
        // are the key; the stored algorithm is overwritten with that byte.
        if (version==4) {

          // Decrypt the session key
          byte[] decrypted=Preferences2.createSymmetricCipher(
                  symmetricAlgorithm,
                  bytesOut.getBytes(),
                  new byte[Preferences2.getSymmetricBlockSize(symmetricAlgorithm)/8],
                  true,
                  4,
                  1
                  ).symDecrypt(getEncryptedKey(),0,getEncryptedKeyLength(),true);

          // Copy the session data to the 'out' byte array
          symmetricAlgorithm=decrypted[0];
          bytesOut.setBytes(
              StringUtil.subArray(decrypted, 1, decrypted.length-1));
        }
        else {
          if (version!=6)
            throw new ProtocolException(108, "Unsupport version of Session key Packet.");

          byte[] ad=buildAssociatedData();

          byte[] derivedKey = Preferences2.deriveKey(
              3,
              ad,
              CryptoConfigBase.EMPTY_BYTES,
              bytesOut.getBytes(),
              Preferences2.getCipherKeyBits(symmetricAlgorithm)/8);

          CipherEngine inCipher = Preferences2.createAeadCipher(
              symmetricAlgorithm,
              aeadAlgorithm,
              derivedKey,
              aeadNonce.getBytes(),
              ad,
              Preferences2.getAeadTagLength(aeadAlgorithm),
              true);

          // The AEAD input is the ciphertext followed by the tag, because the cipher expects them
          // joined.
          bytesOut.clear();
          ByteStringBuilder encryptedKey=new ByteStringBuilder();
          encryptedKey.appendPrefix(getEncryptedKey(),getEncryptedKeyLength());
          encryptedKey.appendPrefix(aeadTag.getBytes(), aeadTag.length());

          bytesOut.setBytes(
              inCipher.symDecryptTag(
                  encryptedKey.getBytes(),
                  0,
                  encryptedKey.getLength(),
                  true
                  )
              );
        }

      }
      else if (aeadAlgorithm !=(byte)0 && this.version==6) {
        int tagLen = Preferences2.getAeadTagLength(aeadAlgorithm);
        int ivLen = Preferences2.getAeadNonceLength(aeadAlgorithm);
        Preferences2.appendScalar(aeadNonce,ivLen);

        byte[] ad=buildAssociatedData();

        byte[] derivedKey = Preferences2.deriveKey(
            3,
            ad,
            CryptoConfigBase.EMPTY_BYTES,
            bytesOut.getBytes(),
            Preferences2.getCipherKeyBits(symmetricAlgorithm)/8);

        CipherEngine oo = Preferences2.createAeadCipher(
            symmetricAlgorithm,
            aeadAlgorithm,
            derivedKey,
            aeadNonce.getBytes(),
            ad,
            tagLen,
            false);

        byte[] combined = oo.symEncryptTag(
              bytesOut.getBytes(),
              0,
              bytesOut.getLength(),
              true
              );

        // The cipher output ends with the tag, which is split off into its own field.
        encryptedKey.setBytes(StringUtil.subArray(combined,0,combined.length-tagLen));
        aeadTag.setBytes(StringUtil.subArray(combined,combined.length-tagLen,tagLen));
        startEncoding();
      }

    }
    catch (Exception ex) {
      // Every failure is wrapped in a single protocol error code.
      throw new ProtocolException(ex,130,Preferences2.getErrorMessage(130));
    }
  }

  // Protected Methods

  /**
   * Writes the packet body.
   *
   * @param bos Receives the encoded data.
   */
  @Override
  protected void encodeBody(PacketBuffer bos) throws ProtocolException {

    if (version==4) {
        // Write the version number.
      writeUnsigned(bos,version,1);

      // Write the symmetric algorithm.
      writeUnsigned(bos,symmetricAlgorithm&0xff,1);

      // Write the S2K specifier.

      writeWith(bos,s2k);

      // Write the encrypted key without a length prefix.
      if (encryptedKey.length()>=0)
        bos.append(encryptedKey.getBytes(),encryptedKey.length());
    } else {
      writeUnsigned(bos,version,1);

      PacketBuffer bosx=new PacketBuffer();
      writeWith(bosx, s2k);
      int s2klen=bosx.length();

      // The count covers the three single-byte fields that follow, the S2K bytes and the nonce;
      // for example, a 10-byte S2K and a 16-byte nonce give 29.
      writeUnsigned(bos, 3+s2klen+aeadNonce.length(),1);

      // Write the symmetric algorithm.
      writeUnsigned(bos,symmetricAlgorithm,1);

      // Write the aead algorithm.
      writeUnsigned(bos,aeadAlgorithm,1);

      // Write the s2k len
      writeUnsigned(bos,s2klen,1);

      // Write the s2k packet.
      bos.append(bosx.getBytes(),bosx.length());

      // Write the AEAD nonce.
      bos.append(aeadNonce.getBytes(),aeadNonce.length());

      // Write the encrypted key without a length prefix.
      bos.append(encryptedKey.getBytes(),encryptedKey.length());
      // Write the aead tag without a length prefix.
      bos.append(aeadTag.getBytes(),aeadTag.length());
    }
  }

  @Override
  protected void parseBody() throws ProtocolException {

    // Read the version.
    version=readUnsigned(1);
    if (version==4) {

      // Read the symmetric algorithm.
      symmetricAlgorithm= (byte) readUnsigned(1);

      // Read the S2K specifier.
      readWith(s2k);

      // Read the encrypted key.
      encryptedKey.clear();
      readBytesInto(encryptedKey,-1);
    }
    else if (version==5 || version==6) {

      // Read the octet count of the following fields.
      int octs=readUnsigned(1);

      symmetricAlgorithm= (byte) readUnsigned(1);

      int ai=readUnsigned(1);
      aeadAlgorithm= (byte) ai;
      // Only AEAD ids 2 and 3 are accepted.
      if (aeadAlgorithm !=2 && aeadAlgorithm !=3) {
        String p3=
            "Do not support AEAD Algorithm ID ";
        p3+=aeadAlgorithm;
        throw new ProtocolException(108, p3);
      }


      int s2kOctets=readUnsigned(1);
      readWith(s2k);

      // The nonce length is the count minus the three fields and the S2K bytes already read.
      int readOctets=3+s2kOctets;
      int bytesRem=octs-readOctets;

      // Read the AEAD Nonce
      aeadNonce.clear();
      readBytesInto(aeadNonce,bytesRem);

      // Read the encrypted key.
      PacketBuffer asc=new PacketBuffer();
      readBytesInto(asc,-1);

      // Split out the authentication tag
      int taglen=Preferences2.getAeadTagLength(aeadAlgorithm);
      // Everything after the nonce is the key followed by the tag; the tag length comes from the
      // AEAD algorithm.
      int keylen = asc.length()-taglen;
      encryptedKey.setBytes(asc.getBytes(),keylen);
      aeadTag.setBytes(asc.bytesFrom(keylen));
    }
    else {
      PacketBuffer hg2=new PacketBuffer();
      hg2.setText("Do not support version ");
      hg2.append(version);
      hg2.append(" symmetric key encrypted session key packet.");
      String s2=hg2.getText();
      throw new ProtocolException(108, s2);
    }
  }

  /**
   * Builds the AEAD associated data:
   *   - Octet packet tag with the 0xC0 bits set
   *   - Octet packet version
   *   - Octet symmetric algorithm
   *   - Octet AEAD algorithm ID
   */
  private byte[] buildAssociatedData() {
    byte[] ad = new byte[4];
    // The tag with the two top bits set is the form used in the associated data; it must match on
    // both encrypt and decrypt.
    ad[0] = (byte)(getTag() | 0xc0);
    ad[1] = (byte)version;
    ad[2] = symmetricAlgorithm;
    ad[3] = aeadAlgorithm;
    return ad;
  }

  /**
   * Returns a human readable string representation of this packet.
   *
   * @return The base class details plus the packet version, symmetric key
   * algorithm, String to key specifier, and encrypted key.
   */
  @Override
  public String toString() {
    super.toString();
    int k=getVersion();
    text.append("\r\n\tVersion: ");
    text.append(k);
    text.append("\r\n\tSymmetric Algorithm: ");
    text.append(Preferences2.getSymmetricAlgorithmName(getSymmetricAlgorithm()));
    text.append("\r\n\tS2K: ");
    text.append(s2k.toString());
    text.append("\r\n\tEncrypted Session Key: ");
    Preferences2.appendFingerprintHex(getEncryptedKey(),
                                      getEncryptedKeyLength(),
                                      text);

    // AEAD fields are shown only for versions above 4.
    if (k>4) {
      text.append("\r\n\tAEAD algorithm: ");
      text.append(Preferences2.getAeadModeName(getAeadAlgorithm()));
      text.append("\r\n\tAEAD Nonce: ");
      Preferences2.appendFingerprintHex(aeadNonce.getBytes(), aeadNonce.length(), text);
      text.append("\r\n\tAEAD Tag: ");
      Preferences2.appendFingerprintHex(aeadTag.getBytes(), aeadTag.length(), text);
    }

    return text.getText();
  }

  // Private Members

  private int version;

  private byte symmetricAlgorithm;
  private byte aeadAlgorithm;
  private S2KSpecifier s2k=new S2KSpecifier();
  private PacketBuffer encryptedKey=new PacketBuffer();
  private PacketBuffer aeadTag=new PacketBuffer();
  private PacketBuffer aeadNonce=new PacketBuffer();
}
