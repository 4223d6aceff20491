/*
 * Abstract contract for subclasses that send an ElGamalKeyData request and encode or decode
 * batches of byte arrays, each able to throw ProtocolException.
 */
package SelveVik;

public abstract class AbstractCodec extends SymmetricCipherSpec {
  public abstract void sendRequest(ElGamalKeyData keyData)
    throws ProtocolException;

  public abstract byte[] encodeBatch(byte[][] parts)
    throws ProtocolException;

  public abstract byte[][] decodeBatch(byte[] data)
    throws ProtocolException;
}
