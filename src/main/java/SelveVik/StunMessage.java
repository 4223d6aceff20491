/*
 * Models one STUN message in either the RFC 3489 layout or the RFC 5389 layout with the magic
 * cookie: a type, a transaction id and an ordered list of StunAttribute type and value pairs, with
 * username, password, realm, nonce and origin also kept as byte fields. parse turns bytes into
 * this state, filling those fields from their attributes and checking MESSAGE-INTEGRITY,
 * MESSAGE-INTEGRITY-SHA256 and FINGERPRINT. encode goes the other way, pushing the credential
 * fields back into the attribute list and then appending an integrity attribute and a fingerprint
 * where needed. Typed readers pull addresses, the error code, lifetime and data out of the list,
 * several throwing ProviderException when the attribute is absent.
 */
package SelveVik;

import java.net.InetAddress;

public class StunMessage
{
  /**
   * Shared zero-length array used as the unset value of every byte field.
   */
  public static final byte[] EMPTY = CryptoConfigBase.EMPTY_BYTES;
  private int messageType = 1;
  private byte[] transactionId = EMPTY;
  /**
   * Attributes in wire order; encode writes them in this order, and lookups by type take the first
   * match.
   */
  private java.util.Vector attributes = new java.util.Vector();
  private byte[] username = EMPTY;
  private byte[] password = EMPTY;
  private byte[] realm = EMPTY;
  private byte[] nonce = EMPTY;
  private byte[] origin = EMPTY;
  /**
   * Used by encode for a single MESSAGE-INTEGRITY computation and cleared to EMPTY right after.
   */
  private byte[] integrityKey = EMPTY;
  /**
   * Attribute-level problems found by parse land here instead of being thrown, so a caller must
   * check it after parse.
   */
  private java.lang.String validationError = "";
  
  public StunMessage()
  {
    reset();
  }
  
  public boolean hasAttribute(int id)
  {
    for (int i = 0; i < attributes.size(); i++)
    {
      StunAttribute attr = (StunAttribute)attributes.get(i);
      if (attr.getType() == id)
        return true;
    }
    return false;
  }
  
  public int getMessageType()
  {
    return messageType;
  }
  
  public void setMessageType(int messageType)
  {
    this.messageType = messageType;
  }
  
  public byte[] getTransactionId()
  {
    return transactionId;
  }
  
  public void setTransactionId(byte[] transactionId)
  {
    this.transactionId = transactionId;
  }
  
  public java.util.Vector getAttributes()
  {
    return attributes;
  }
  
  /**
   * Attributes are cloned one by one and the credential fields pass through StringUtil.copyBytes,
   * but the transaction id array is taken as it is; integrityKey and validationError stay at their
   * reset values.
   */
  public void copyFrom(StunMessage other)
  {
    reset();
    messageType = other.getMessageType();
    transactionId = other.getTransactionId();
    java.util.Vector attrs = other.getAttributes();
    for (int i = 0; i < attrs.size(); i++)
    {
      StunAttribute attr = (StunAttribute)attrs.get(i);
      attributes.add(attr.clone());
    }
    nonce = StringUtil.copyBytes(other.getNonce());
    realm = StringUtil.copyBytes(other.getRealm());
    username = StringUtil.copyBytes(other.getUsername());
    password = StringUtil.copyBytes(other.getPassword());
    origin = StringUtil.copyBytes(other.getOrigin());
  }
  
  /**
   * A fresh Vector is created, so a list handed out earlier by getAttributes keeps its contents.
   */
  public void reset()
  {
    messageType = 1;
    transactionId = EMPTY;
    attributes = new java.util.Vector();
    username = EMPTY;
    password = EMPTY;
    realm = EMPTY;
    nonce = EMPTY;
    origin = EMPTY;
    integrityKey = EMPTY;
    validationError = "";
  }
  
  /**
   * hashKey is the key for the integrity HMACs and, when non-empty, makes an integrity attribute
   * mandatory. A bad type or length throws ProviderException; integrity and fingerprint failures
   * only set validationError and stop parsing.
   */
  public void parse(byte[] messageBytes, boolean isRfc3489, byte[] hashKey)
  {
    reset();
    BinaryPacketBuffer packet = new BinaryPacketBuffer(messageBytes);
    boolean hasIntegrity = false;
    int value = 0xFFFF & packet.readShort();
    messageType = value;
    if (!isValidMessageType(value, isRfc3489))
      throw new ProviderException(2006, "Invalid STUN message type value:" + messageType);
    int messageLength = 0xFFFF & packet.readShort();
    // The declared length must equal the bytes after the 20-byte header: a 48-byte message needs
    // 28.
    if (packet.length() - 20 != messageLength)
      throw new ProviderException(2007, "Invalid STUN message length.");
    transactionId = packet.readBytes(16);
    // Under RFC 5389 the 16 bytes read begin with the magic cookie, so the transaction id is taken
    // as a sub-range from offset 4.
    if (!isRfc3489)
      transactionId = StringUtil.subArray(transactionId, 4, 12);
    attributes.clear();
    while (packet.remaining() > 0)
    {
      int type = 0xFFFF & packet.readShort();
      int len = 0xFFFF & packet.readShort();
      byte[] attrVal = packet.readBytes(len);
      // Values are padded to 4-byte boundaries: a length of 5 skips 3 pad bytes.
      if (len % 4 != 0)
        packet.readBytes(4 - len % 4);
      attributes.add(new StunAttribute(type, attrVal));
      switch (type)
      {
      case 6: 
        username = attrVal;
        break;
      case 7: 
        password = attrVal;
        break;
      case 21: 
        nonce = attrVal;
        break;
      case 20: 
        realm = attrVal;
        break;
      case 8: 
        hasIntegrity = true;
        
        BinaryPacketBuffer temp = new BinaryPacketBuffer(messageBytes);
        // The length field is set to end right after this attribute and the HMAC covers everything
        // before it; packet.position() - 24 drops the 4-byte attribute header and the 20-byte
        // HMAC-SHA1 value.
        temp.writeShortAt(2, (long)(packet.position() - 20));
        byte[] hash = computeHmac(temp.getBuffer(), 0, packet.position() - 24, hashKey, isRfc3489, "HMACSHA1");
        if (!ByteBuilder.contentEquals(attrVal, hash))
        {
          // Returning here leaves any later attributes unparsed.
          validationError = "INVALID MESSAGE-INTEGRITY value.";
          return;
        }
        break;
      case 28: 
        hasIntegrity = true;
        int alignedLen = len + len % 4;
        temp = new BinaryPacketBuffer(messageBytes);
        temp.writeShortAt(2, (long)(packet.position() - 20));
        hash = computeHmac(temp.getBuffer(), 0, packet.position() - alignedLen - 4, hashKey, isRfc3489, "HMAC256");
        if (!ByteBuilder.contentEquals(attrVal, hash))
        {
          validationError = "INVALID MESSAGE-INTEGRITY-SHA256 value.";
          return;
        }
        break;
      case 32814: 
        origin = attrVal;
        break;
      case 32808: 
        temp = new BinaryPacketBuffer(messageBytes);
        temp.writeShortAt(2, (long)(packet.position() - 20));
        // The CRC covers the bytes before this attribute (position - 8 drops its 4-byte header and
        // 4-byte value), XORed with the fingerprint constant. Parsing stops here either way, as
        // the fingerprint comes last.
        Crc32Calc crc = new Crc32Calc();
        crc.update(packet.copyBytes(0, packet.position() - 8));
        int num = (int)(crc.getValue() & 0xFFFFFFFF) ^ 0x5354554E;
        if (StringUtil.toInt(attrVal, 0, attrVal.length) != num)
          validationError = "INVALID FINGERPRINT value.";
        return;
      }
    }
    // A caller that supplied a key but got no integrity attribute gets an error text, not an
    // exception.
    if (hashKey != null && hashKey.length != 0 && !hasIntegrity)
      validationError = "MESSAGE-INTEGRITY/MESSAGE-INTEGRITY-SHA256 expected but not exists.";
  }
  
  /**
   * Changes the message itself: username, realm and nonce are put into the attribute list first,
   * replacing attributes of the same type, while empty fields are skipped by putAttribute.
   */
  public byte[] encode(boolean isRfc3489)
  {
    boolean hasIntegrity = false;
    boolean hasFingerprint = false;
    boolean hasDigest = false;
    // RFC 3489 output never receives a FINGERPRINT; otherwise one is appended unless the list
    // already holds one.
    hasFingerprint = isRfc3489;
    putAttribute(6, username);
    putAttribute(20, realm);
    putAttribute(21, nonce);
    BinaryPacketBuffer packet = new BinaryPacketBuffer(1024);
    packet.writeShort(messageType);
    packet.writeShort(0);
    if (!isRfc3489)
      packet.writeInt(0x2112A442);
    packet.writeBytes(transactionId);
    for (int i = 0; i < attributes.size(); i++)
    {
      StunAttribute attr = (StunAttribute)attributes.get(i);
      if (attr.getType() == 8)
        hasIntegrity = true;
      if (!isRfc3489 && attr.getType() == 32808)
        hasFingerprint = true;
      // PASSWORD attributes (type 7) stay in the list but are never written out.
      if (attr.getType() != 7)
        writeAttribute(packet, attr);
    }
    int messageLength = packet.length() - 20;
    // Integrity is added only with a username plus either a password or an attribute of type 27.
    boolean integrityEnabled = (username != null) && (username.length > 0) && (((password != null) && (password.length > 0)) || (hasAttribute(27)));
    if (integrityEnabled)
    {
      if (!hasIntegrity)
        messageLength += 24;
      packet.writeShortAt(2, (long)messageLength);
    }
    else if (packet.length() > 20)
    {
      packet.writeShortAt(2, (long)messageLength);
    }
    StunAttribute integrityAttr;
    if ((!hasIntegrity) && (integrityEnabled))
    {
      integrityAttr = new StunAttribute();
      integrityAttr.setType(8);
      // The key comes from computeKey, and the HMAC runs over the whole packet written so far.
      byte[] tmp = computeKey(getRealm(), getUsername(), getPassword(), getIntegrityKey(), isRfc3489);
      integrityAttr.setValue(computeHmac(packet.toByteArray(), 0, packet.length(), tmp, isRfc3489, "HMACSHA1"));
      writeAttribute(packet, integrityAttr);
      setIntegrityKey(EMPTY);
    }
    if (!hasFingerprint)
    {
      // The length grows by 8 for the fingerprint attribute (4-byte header, 4-byte CRC) before the
      // CRC is taken over the packet, so the checked header matches the final one.
      packet.writeShortAt(2, (long)(packet.length() - 20 + 8));
      integrityAttr = new StunAttribute();
      integrityAttr.setType(32808);
      Crc32Calc fingerprint = new Crc32Calc();
      fingerprint.update(packet.toByteArray());
      BinaryPacketBuffer buf = new BinaryPacketBuffer(4);
      int v = (int)(fingerprint.getValue() & 0xFFFFFFFF) ^ 0x5354554E;
      buf.writeInt(v);
      integrityAttr.setValue(buf.toByteArray());
      writeAttribute(packet, integrityAttr);
    }
    return packet.toByteArray();
  }
  
  /** The class bits of the message type (0x0010 and 0x0100), for the StunClient predicates. */
  public int getMessageClass()
  {
    return messageType & 0x0110;
  }
  
  public boolean isErrorResponse()
  {
    return hasAttribute(9);
  }
  
  public java.lang.String getErrorReason()
  {
    return readError(new int[1]);
  }
  
  public int getErrorCode()
  {
    int[] codeRef = new int[1];
    readError(codeRef);
    return codeRef[0];
  }
  
  /**
   * The first 4 value bytes hold the class in bits 8 to 10 and the number in the low byte, so
   * 0x00000401 gives 4 * 100 + 1 = 401. The rest is the reason text; without an error attribute
   * the code is 0 and the text empty.
   */
  private java.lang.String readError(int[] code)
  {
    if (!isErrorResponse())
    {
      code[0] = 0;
      return "";
    }
    BinaryPacketBuffer packet = new BinaryPacketBuffer(getAttributeValue(9, "Error code"));
    int clazz = packet.readInt();
    code[0] = (100 * ((clazz & 0x700) >> 8) + (clazz & 0xFF));
    return StringUtil.bytesToString(packet.readBytes(packet.length() - 4));
  }
  
  public byte[] getUsername()
  {
    return username;
  }
  
  public void setUsername(byte[] username)
  {
    this.username = username;
  }
  
  public byte[] getPassword()
  {
    return password;
  }
  
  public void setPassword(byte[] password)
  {
    this.password = password;
  }
  
  public byte[] getRealm()
  {
    return realm;
  }
  
  public void setRealm(byte[] realm)
  {
    this.realm = realm;
  }
  
  public byte[] getNonce()
  {
    return nonce;
  }
  
  public void setNonce(byte[] nonce)
  {
    this.nonce = nonce;
  }
  
  public byte[] getOrigin()
  {
    return origin;
  }
  
  public void setOrigin(byte[] origin)
  {
    this.origin = origin;
  }
  
  public byte[] getIntegrityKey()
  {
    return integrityKey;
  }
  
  public void setIntegrityKey(byte[] integrityKey)
  {
    this.integrityKey = integrityKey;
  }
  
  public java.lang.String getChangedAddress(int[] port)
  {
    return getAddress(5, "Changed address", port);
  }
  
  public java.lang.String getMappedAddress(int[] port)
  {
    return getAddress(1, "Mapped address", port);
  }
  
  public java.lang.String getAlternateServer(int[] port)
  {
    return getAddress(32803, "Alternate server", port);
  }
  
  /**
   * Flag 0x4 asks for a change of IP and 0x2 for a change of port, so both give the 4-byte value
   * 6.
   */
  public void setChangeRequest(boolean changeIp, boolean changePort)
  {
    int flags = 0;
    if (changeIp)
      flags |= 0x4;
    if (changePort)
      flags |= 0x2;
    BinaryPacketBuffer pb = new BinaryPacketBuffer();
    pb.writeInt(flags);
    putAttribute(3, pb.toByteArray());
  }
  
  public java.lang.String getValidationError()
  {
    return validationError;
  }
  
  public void putAddressDefault(int type, java.lang.String address, int port)
  {
    putAddress(type, address, port, false);
  }
  
  /**
   * address must be dotted IPv4; it is stored XOR-encoded. alwaysAdd appends a new attribute
   * instead of replacing one of the same type.
   */
  public void putAddress(int type, java.lang.String address, int port, boolean alwaysAdd)
  {
    putAttribute(type, xorAddressHeader(parseIpv4(address), port), alwaysAdd);
  }
  
  public void putAttribute(int type, byte[] value)
  {
    putAttribute(type, value, false);
  }
  
  /**
   * Null or empty values are ignored. Otherwise the first attribute of the type gets the new
   * value, or a new one is appended; alwaysAdd always appends, allowing duplicates.
   */
  public void putAttribute(int type, byte[] value, boolean alwaysAdd)
  {
    if (value == null || value.length == 0)
      return;
    StunAttribute attr = null;
    if (!alwaysAdd)
    {
      attr = findAttribute(type);
    }
    if (attr == null)
    {
      attr = new StunAttribute(type, null);
      attributes.add(attr);
    }
    attr.setValue(value);
  }
  
  /**
   * Unlike putAttribute, this stores an empty value instead of skipping it.
   */
  public void putEmptyAttribute(int type)
  {
    StunAttribute attr = findAttribute(type);
    if (attr == null)
    {
      attr = new StunAttribute(type, null);
      attributes.add(attr);
    }
    attr.setValue(EMPTY);
  }
  
  /**
   * Big-endian: 600 seconds becomes 00 00 02 58.
   */
  public void putLifetime(int lifetimeSec)
  {
    byte[] tmp = new byte[4];
    tmp[0] = ((byte)(0xFF & lifetimeSec >> 24));
    tmp[1] = ((byte)(0xFF & lifetimeSec >> 16));
    tmp[2] = ((byte)(0xFF & lifetimeSec >> 8));
    tmp[3] = ((byte)(0xFF & lifetimeSec));
    putAttribute(13, tmp);
  }
  
  /**
   * Two big-endian channel bytes then two zero bytes: 0x4000 becomes 40 00 00 00.
   */
  public void putChannelNumber(int channel)
  {
    byte[] tmp = new byte[4];
    tmp[0] = ((byte)(0xFF & channel >> 8));
    tmp[1] = ((byte)(0xFF & channel));
    tmp[2] = 0;
    tmp[3] = 0;
    putAttribute(12, tmp);
  }
  
  /**
   * Only the first attribute of the type is removed.
   */
  public void removeAttribute(int type)
  {
    int index = -1;
    for (int i = 0; i < attributes.size(); i++)
    {
      StunAttribute attr = (StunAttribute)attributes.get(i);
      if (attr.getType() == type)
      {
        index = i;
        break;
      }
    }
    if (index != -1)
      attributes.remove(index);
  }
  
  /**
   * The port is XORed with the cookie's top 16 bits and the address bytes with the cookie bytes:
   * port 3478 (0x0D96) becomes 0x2C84. Byte 1 marks IPv4.
   */
  private static byte[] xorAddressHeader(byte[] address, int port)
  {
    byte[] result = new byte[8];
    result[0] = ((byte)0);
    result[1] = ((byte)1);
    int xorPort = (port ^ 0x2112) & 0xFFFF;
    result[2] = ((byte)(xorPort >> 8 & 0xFF));
    result[3] = ((byte)(xorPort & 0xFF));
    result[4] = ((byte)(address[0] ^ 0x21));
    result[5] = ((byte)(address[1] ^ 0x12));
    result[6] = ((byte)(address[2] ^ 0xA4));
    result[7] = ((byte)(address[3] ^ 0x42));
    return result;
  }
  
  /**
   * RFC 3489 uses the raw password. Otherwise a supplied integrity key wins, cut to a 16-byte
   * sub-range; with no realm the password is used; and with a realm the key is MD5 of
   * username:realm:password.
   */
  public static byte[] computeKey(byte[] realm, byte[] username, byte[] password, byte[] integrityKey, boolean isRfc3489)
  {
    if (isRfc3489)
      return password;
    if (integrityKey != null && integrityKey.length > 0)
      return StringUtil.subArray(integrityKey, 0, 16);
    if (realm == null || realm.length == 0)
      return password;
    ByteBuilder bb = new ByteBuilder();
    bb.append(username);
    bb.append(":");
    bb.append(realm);
    bb.append(":");
    bb.append(password);
    return CryptoFacade.digest("md5", bb.toByteArray());
  }
  
  /**
   * With RFC 3489 a 100-byte input gets 28 zero bytes, giving 128.
   */
  public static byte[] computeHmac(byte[] data, int start, int len, byte[] key, boolean isRfc3489, java.lang.String hmacType)
  {
    ByteBuilder bb = new ByteBuilder();
    bb.append(data, start, len);
    if (isRfc3489)
    {
      // Under RFC 3489 zero padding is added up to a multiple of 64, computed from len.
      if (len % 64 != 0)
        bb.append(new byte[64 - len % 64]);
    }
    return CryptoFacade.hmac(hmacType, key, bb.toByteArray());
  }
  
  /**
   * The length field holds the unpadded length and zero bytes follow to the next 4-byte boundary:
   * a 6-byte value gets 2.
   */
  private void writeAttribute(BinaryPacketBuffer packet, StunAttribute attr)
  {
    int len = attr.getLength();
    packet.writeShort(attr.getType());
    packet.writeShort(len);
    packet.writeBytes(attr.getValue());
    if (len % 4 != 0)
      packet.writeBytes(new byte[4 - len % 4]);
  }
  
  /**
   * Bytes are written unsigned in dotted form; anything other than 4 bytes gives null.
   */
  private java.lang.String formatIpv4(byte[] address)
  {
    if ((address == null) || (address.length != 4))
      return null;
    java.lang.String str = "";
    for (int i = 0; i < address.length; i++)
    {
      if (str.length() > 0)
        str = str + ".";
      str = str + (address[i] & 0xFF);
    }
    return str;
  }
  
  /**
   * Needs exactly four dot-separated numbers from 0 to 255; anything else, including a non-number,
   * gives null.
   */
  private byte[] parseIpv4(java.lang.String address)
  {
    if (address == null)
      return null;
    try
    {
      java.lang.String[] parts = StringUtil.split(address, ".");
      if (parts.length != 4)
        return null;
      byte[] result = new byte[4];
      for (int i = 0; i < parts.length; i++)
      {
        int part = Integer.parseInt(parts[i]);
        if ((part >= 0) && (part <= 255))
        {
          result[i] = ((byte)(part & 0xFF));
        }
        else
        {
          return null;
        }
      }
      return result;
    }
    catch (java.lang.Exception e) {}
    return null;
  }
  
  /**
   * RFC 3489 accepts only six values (0x0001, 0x0101, 0x0111, 0x0002, 0x0102, 0x0112); otherwise a
   * type is valid when any StunClient predicate accepts it.
   */
  private boolean isValidMessageType(int type, boolean isRfc3489)
  {
    if (isRfc3489)
    {
      return type == 1 || type == 257 || type == 273 || type == 2 || type == 258 || type == 274;
    }
    return (StunClient.isRequest(type)) || (StunClient.isIndication(type)) || (StunClient.isSuccessResponse(type)) || (StunClient.isErrorResponse(type)) || (StunClient.isSuccessClass(type));
  }
  
  public StunAttribute findAttribute(int type)
  {
    for (int i = 0; i < attributes.size(); i++)
    {
      StunAttribute attr = (StunAttribute)attributes.get(i);
      if (attr.getType() == type)
        return attr;
    }
    return null;
  }
  
  /**
   * Reads a plain, non-XOR address: skips the reserved and family bytes, reads the port, then
   * formats the rest as IPv4, so a value of another size gives null. An absent attribute gives "".
   */
  private java.lang.String getAddress(int type, java.lang.String messageIfAbsent, int[] port)
  {
    if (!hasAttribute(type))
      return "";
    byte[] data = getAttributeValue(type, messageIfAbsent);
    BinaryPacketBuffer packet = new BinaryPacketBuffer(data);
    int reserved = packet.readShort();
    if (port != null)
      port[0] = (0xFFFF & packet.readShort());
    byte[] addressBytes = packet.readBytes(packet.length() - 4);
    return formatIpv4(addressBytes);
  }
  
  /**
   * Reverses the XOR encoding: the port is XORed back with 0x2112, and family 1 means an IPv4
   * address XORed with the whole cookie.
   */
  public java.lang.String readAddress(int type, java.lang.String messageIfAbsent, int[] port)
  {
    if (!hasAttribute(type))
      return "";
    byte[] data = getAttributeValue(type, messageIfAbsent);
    BinaryPacketBuffer packet = new BinaryPacketBuffer(data);
    packet.readByte();
    int family = packet.readByte();
    int xorPort = 0xFFFF & packet.readShort();
    if (port != null)
      port[0] = (xorPort ^ 0x2112 & 0xFFFF);
    if (family == 1)
    {
      int ipAddress = packet.readInt() ^ 0x2112A442;
      byte[] buf = new byte[4];
      buf[0] = ((byte)(ipAddress >> 24 & 0xFF));
      buf[1] = ((byte)(ipAddress >> 16 & 0xFF));
      buf[2] = ((byte)(ipAddress >> 8 & 0xFF));
      buf[3] = ((byte)(ipAddress & 0xFF));
      return formatIpv4(buf);
    }
    byte[] buf = new byte[16];
    // IPv6: the first 4 bytes are XORed with the cookie and the other 12 with the transaction id,
    // so this needs a transaction id of at least 12 bytes.
    int first32 = packet.readInt() ^ 0x2112A442;
    StringUtil.writeNumber((long)first32, buf, 0, 4);
    for (int i = 0; i < 12; i++)
      buf[(i + 4)] = ((byte)(packet.readByte() ^ transactionId[i]));
    InetAddress inetAddress;
    try
    {
      inetAddress = InetAddress.getByAddress(buf);
    }
    catch (java.lang.Exception e)
    {
      throw new ProviderException(2010, "IPV6 address invalid.");
    }
    return inetAddress.getHostAddress();
  }
  
  public java.lang.String getSoftware()
  {
    return StringUtil.bytesToText(getAttributeValue(32802, "Software"));
  }
  
  public int getLifetime()
  {
    // Throws when absent; otherwise decodes the 4 bytes big-endian, the reverse of putLifetime.
    byte[] data = getAttributeValue(13, "Lifetime");
    return (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
  }
  
  public byte[] getData()
  {
    return getAttributeValue(19, "Data Indication");
  }
  
  private byte[] getAttributeValue(int type, java.lang.String messageIfAbsent)
  {
    return getAttributeValue(type, messageIfAbsent, true);
  }
  
  /**
   * With throwOnAbsent a missing type throws ProviderException 2005 using messageIfAbsent;
   * otherwise EMPTY comes back. The two-argument form always throws.
   */
  private byte[] getAttributeValue(int type, java.lang.String messageIfAbsent, boolean throwOnAbsent)
  {
    StunAttribute attr = findAttribute(type);
    if (attr == null)
    {
      if (throwOnAbsent)
        throw new ProviderException(2005, messageIfAbsent + " cannot be found in the response.");
      return EMPTY;
    }
    return attr.getValue();
  }
}
