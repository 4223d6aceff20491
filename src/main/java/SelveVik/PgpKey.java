/*
 * Models one key as a key packet plus a primary signature packet and a list of further signature
 * packets, with a state code that records the outcome of signature checking. Callers fill it
 * through setPacket, setPrimaryKey and addSubKey, then read identity values derived from the key
 * packet and expiry values from the primary signature. verifySubkeyBinding checks the signatures
 * against a signing key. initFrom, clone and copyStateTo build independent copies by copying
 * packets and re-parsing each signature's bytes.
 */
package SelveVik;

import java.util.Vector;

class PgpKey extends BaseObject implements Cloneable 
{
  private SignaturePacket primaryKey;
  private Vector subKeys;
  private PublicKeyPacket keyPacket;
  /**
   * Starts at 1; verifySubkeyBinding sets 4 when there is no primary signature and 2 after a
   * successful check, and either value makes later checks return at once.
   */
  private int state;
  private PacketBuffer fingerprintBuffer;
  private PacketBuffer keyIdBuffer;

  public PgpKey() 
  {
    subKeys = new Vector();
    primaryKey = new SignaturePacket();

    fingerprintBuffer = new PacketBuffer();
    keyIdBuffer = new PacketBuffer();

    state = 1;
    primaryKey.reset();

    keyPacket = null;
  }

  public void setPacket(PublicKeyPacket pkt) 
  {
    // A packet with tag 7 is stored as a secret subkey copy and any other tag as a public subkey
    // copy, so the caller's packet object is not kept.
    if (pkt.getTag() == 7) keyPacket = new SecretSubkeyPacket(); else keyPacket = new PublicSubkeyPacket();
    keyPacket.copyFromSubclass(pkt);
  }

  public PublicKeyPacket getPacket() 
  {
    return keyPacket;
  }

  public void setPrimaryKey(SignaturePacket pkt) 
  {
    // Parses the given packet's bytes into the packet this key already owns instead of keeping the
    // argument.
    primaryKey.parse(pkt.getBytes(), pkt.getLength());
  }

  public boolean isUsable() 
  {
    return primaryKey.hasSignatureExpiration();
  }

  public int getKeyFlags() 
  {
    return primaryKey.getKeyFlags();
  }

  public void addSubKey(SignaturePacket pkt) 
  {
    subKeys.add(pkt);
  }

  /**
   * Appends to the caller's vector: the primary signature unless it is empty, then every stored
   * signature in insertion order.
   */
  public void collectKeys(Vector keys) 
  {
    if (!PgpPacketUtil.isEmptyPacket(primaryKey)) 
    {
      keys.add(primaryKey);
    }

    for (int i = 0; i < subKeys.size(); i++) 
    {
      keys.add((PgpPacket)subKeys.get(i));
    }
  }

  public String getFingerprint() 
  {
    // The buffer is cleared on each call, so the returned text holds only this fingerprint in hex.
    fingerprintBuffer.clear();

    PacketBuffer buff = new PacketBuffer();
    keyPacket.writeFingerprint(buff);

    PgpUtils.appendFingerprintHex(buff.getBytes(), buff.length(), fingerprintBuffer);
    return fingerprintBuffer.getText();
  }

  public void writeKeyTo(String ascii_armor, PacketBuffer target) 
  {
    keyPacket.getKeyFilePath(ascii_armor, target);
  }

  public String getKeyId() 
  {
    keyIdBuffer.clear();

    PacketBuffer buff = new PacketBuffer();
    keyPacket.writeKeyId(buff);

    PgpUtils.appendFingerprintHex(buff.getBytes(), buff.length(), keyIdBuffer);
    return keyIdBuffer.getText();
  }

  public int getKeySize() 
  {
    return keyPacket.getAlgorithm();
  }

  public long getCreationTime() 
  {
    return keyPacket.getCreationTime();
  }

  public int getValidityDays() 
  {
    return primaryKey.getKeyExpirationTime();
  }

  public boolean hasEncryptionSubkey() 
  {
    for (int i = 0; i < subKeys.size(); i++) 
    {
      // True as soon as any stored signature has type 40.
      if (((SignaturePacket) subKeys.get(i)).getSignatureType() == 40) 
      {
        return true;
      }
    }
    return false;
  }

  public boolean isExpired() 
  {
    long created = getCreationTime();
    // The expiration value is read as unsigned 32-bit, so -1 becomes 4294967295. With creation
    // 1000 and a value of 50 the key counts as expired once the current time passes 1000 + 50 *
    // 1000 = 51000; zero means no expiry.
    long valid_days = ((long)getValidityDays()) & 0xFFFFFFFFL;

    if (valid_days > 0L && (PgpUtils.getCurrentTime() > (created + (valid_days * 1000L)))) 
    {
      return true;
    }

    return false;
  }

  public void verifySubkeyBinding(PublicKeyPacket sign_key_pkt) 
  {
    // Already verified, or already found to have no primary signature. A check that threw left the
    // state unchanged, so it runs again next time.
    if (state == 2 || state == 4) return;
    if (PgpPacketUtil.isEmptyPacket(primaryKey)) 
    {
      state = 4;
      return;
    }

    // Version 6 signatures are matched on the signature trailer and older ones on the issuer key
    // id. In both branches every signature issued by the signing key must verify, and finding none
    // is an error too.
    if (primaryKey.getVersion() == 6) 
    {
      int found_key = 0;

      PacketBuffer buff = new PacketBuffer();
      sign_key_pkt.writeKeyId(buff);

      if (buff.matches(primaryKey.getSignatureTrailer())) 
      {
        found_key = 1;
        if (!primaryKey.verify(sign_key_pkt, keyPacket)) {
          throw new ProtocolException(119, "Subkey signature is not valid.");
        }
      }

      for (int i = 0; i < subKeys.size(); i++) 
      {
        SignaturePacket subkey = (SignaturePacket) subKeys.get(i);

        if (buff.matches(subkey.getSignatureTrailer())) 
        {
          found_key = 1;
          if (!subkey.verify(sign_key_pkt, keyPacket)) {
            throw new ProtocolException(119, "Subkey signature is not valid.");
          }
        }
      }

      if (found_key == 0) {
        throw new ProtocolException(119, "Subkey signature is not found.");
      }
    } 
    else 
    {
      int found_key = 0;

      // The issuer subpacket holds the 8-byte key id, so the key id (not the fingerprint) is
      // compared.
      PacketBuffer buff = new PacketBuffer();
      sign_key_pkt.writeKeyId(buff);

      if (buff.matchesBytes(primaryKey.getIssuerKeyId(), 8)) 
      {
        found_key = 1;
        if (!primaryKey.verify(sign_key_pkt, keyPacket)) {
          throw new ProtocolException(119, "Subkey signature is not valid.");
        }
      }

      for (int i = 0; i < subKeys.size(); i++) 
      {
        SignaturePacket subkey = (SignaturePacket) subKeys.get(i);

        if (buff.matchesBytes(subkey.getIssuerKeyId(), 8)) 
        {
          found_key = 1;
          if (!subkey.verify(sign_key_pkt, keyPacket)) {
            throw new ProtocolException(119, "Subkey signature is not valid.");
          }
        }
      }

      if (found_key == 0) {
        throw new ProtocolException(119, "Subkey signature is not found.");
      }
    }

    state = 2;
  }

  public void initFrom(PgpKey master_key,String ascii_armor) 
  {

    state = master_key.state;

    if (master_key.keyPacket != null) 
    {
      // The copy is always held as a secret subkey, with ascii_armor passed as its passphrase.
      keyPacket = new SecretSubkeyPacket();
      keyPacket.copyFrom(master_key.keyPacket);
      ((SecretSubkeyPacket)keyPacket).setPassphrase(ascii_armor);
    }

    setPrimaryKey(master_key.primaryKey);

    for (int i = 0; i < master_key.subKeys.size(); i++) 
    {
      SignaturePacket subkey = new SignaturePacket();

      SignaturePacket master_subkey = (SignaturePacket) master_key.subKeys.get(i);
      subkey.parse(master_subkey.getBytes(), master_subkey.getLength());

      subKeys.add(subkey);
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException 
  {
    // Builds a fresh key and copies state into it rather than using Object.clone, so the copy
    // shares no packets or buffers.
    PgpKey key = new PgpKey();
    copyStateTo(key, false);
    return key;
  }

  public void copyStateTo(PgpKey key,boolean force_plain) 
  {
    key.state = state;

    if (keyPacket != null) 
    {
      if (keyPacket.getTag() == 7) 
      {
        // force_plain turns a secret (tag 7) packet into a public copy; public packets are always
        // copied as public.
        if (force_plain) 
        {
          key.keyPacket = new PublicSubkeyPacket();
          key.keyPacket.copyFromSubclass(keyPacket);
        } 
        else 
        {
          key.keyPacket = new SecretSubkeyPacket();
          key.keyPacket.copyFromSubclass((SecretSubkeyPacket)keyPacket);
        }
      } 
      else 
      {
        key.keyPacket = new PublicSubkeyPacket();
        key.keyPacket.copyFromSubclass(keyPacket);
      }
    }

    key.setPrimaryKey(primaryKey);

    for (int i = 0; i < subKeys.size(); i++) 
    {
      SignaturePacket subkey = new SignaturePacket();

      SignaturePacket master_subkey = (SignaturePacket) subKeys.get(i);
      subkey.parse(master_subkey.getBytes(), master_subkey.getLength());

      key.subKeys.add(subkey);
    }
  }
}
