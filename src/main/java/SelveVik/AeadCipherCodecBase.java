/*
 * Streams byte chunks through an authenticated-encryption engine and returns each chunk's output
 * as a new array. initAead must run first: it sets the key, tag length and associated data on the
 * shared cipher spec and builds the engine. The four codec methods then pass each chunk through
 * that engine. A chunk flagged as last finalizes it, and the tag variants append the
 * authentication tag to the ciphertext or split it off.
 */
package SelveVik;

// Base class for block cipher codecs.
public abstract class AeadCipherCodecBase implements CipherCodec
{
  /**
   * Shared by initAead and decodeWithTag, which both cast it to AeadCipherBase unchecked, so it
   * must be that type.
   */
  protected SymmetricAlgorithm cipher;

  /**
   * Set only by initAead, from cipher; every codec method reads it.
   */
  protected ChunkCodec engine;

  protected boolean useMac;

  @Override
  public byte[] encode(byte[] b, int off, int len, boolean done)
     throws Exception
  {
    byte[] c = null;
    if (done)
    {
      c = engine.doFinal(b, off, len);
    }
    else
    {
      c = new byte[len];
      // When update writes fewer bytes than it received, the buffer is copied down to clen so no
      // unwritten trailing zeros are returned; e.g. len 20 with clen 16 yields 16 bytes.
      int clen = engine.update(b, off, len, c, 0);
      if (clen != len)
      {
        byte[] cp = new byte[clen];
        System.arraycopy(c, 0, cp, 0, clen);
        c = cp;
      }

    }
    return c;
  }

  @Override
  public byte[] decode(byte[] b, int off, int len, boolean done)
     throws Exception
  {
    byte[] c = null;
    if (done)
    {
      // Same flow as encode; direction depends only on which engine initAead built.
      c = engine.doFinal(b, off, len);
    }
    else
    {
      c = new byte[len];
      int clen = engine.update(b, off, len, c, 0);
      if (clen != len)
      {
        byte[] cp = new byte[clen];
        System.arraycopy(c, 0, cp, 0, clen);
        c = cp;
      }

    }
    return c;
  }

  @Override
  public void initAead(byte[] nonce, int tlen, byte[] ad, boolean done)
     throws CertificateParseException
  {
    // An empty nonce skips setKey and keeps whatever key the cipher already has.
    if (nonce.length > 0)
    {
      if (cipher instanceof AbstractCipherConfig)
      {
        ((AbstractCipherConfig) cipher).setKey(nonce);
      }
      else
      {
        cipher.setKey(nonce);
      }
    }

    ((AeadCipherBase) cipher).setTagLength(tlen * 8);
    ((AeadCipherBase) cipher).setAad(ad);
    // The encrypted flag is set only when done is true; otherwise it is left as it was.
    if (cipher instanceof ChaCha20Poly1305CipherSpec)
    {
      if (done)
      {
        ((ChaCha20Poly1305CipherSpec) cipher).setEncrypted(true);
      }
    }
    // The engine is rebuilt on every call, so this must run before encode, decode, encodeWithTag or
    // decodeWithTag. useMac selects the decryptor.
    if (useMac)
    {
      engine = cipher.getDecryptor();
    }
    else
    {
      engine = cipher.getEncryptor();
    }
  }

  @Override
  public byte[] encodeWithTag(byte[] key, int offset, int length, boolean last)
     throws Exception
  {
    byte[] wrapped = null;
    if (last)
    {
      byte[] ct = engine.doFinal(key, offset, length);
      // The tag is read only after doFinal and placed right behind the ciphertext, giving
      // ct.length + tag.length bytes.
      byte[] tag = ((ByteHolder) engine).getData();

      wrapped = new byte[ct.length + tag.length];
      System.arraycopy(ct, 0, wrapped, 0, ct.length);
      System.arraycopy(tag, 0, wrapped, ct.length, tag.length);
    }
    else
    {
      wrapped = new byte[length];
      int clen = engine.update(key, offset, length, wrapped, 0);
      if (clen != length)
      {
        byte[] cp = new byte[clen];
        System.arraycopy(wrapped, 0, cp, 0, clen);
        wrapped = cp;
      }

    }
    return wrapped;
  }

  @Override
  public byte[] decodeWithTag(byte[] wrapped, int offset, int length, boolean last)
     throws Exception
  {
    byte[] key = null;
    if (last)
    {
      // initAead stored tlen * 8 bits, so dividing by 8 gives bytes again; with tlen 16 and a
      // 100-byte last chunk at offset 0, bytes 84..99 are the tag and 84 bytes go to doFinal.
      byte[] tag = new byte[((AeadCipherBase) cipher).getTagLength() / 8];
      System.arraycopy(wrapped, offset + length - tag.length, tag, 0, tag.length);
      ((ByteHolder) engine).setData(tag);

      // The tag must reach the engine before doFinal; a chunk shorter than the tag makes the copy
      // above throw.
      key = engine.doFinal(wrapped, offset, length - tag.length);
    }
    else
    {
      key = new byte[length];
      int clen = engine.update(wrapped, offset, length, key, 0);
      if (clen != length)
      {
        byte[] cp = new byte[clen];
        System.arraycopy(key, 0, cp, 0, clen);
        key = cp;
      }

    }
    return key;
  }
}
