/*
 * Decodes a certificate choice incrementally from BER bytes. The first tag byte decides which of
 * three decoders is created. Later decode calls feed that decoder, and its header length, length
 * and done flag are copied onto this holder. Each consumed byte is also kept in bb, so getEncoded
 * can return the exact input once decoding is done. writeTo encodes whichever choice is set.
 */
package SelveVik;

/**
 * Decodes an ExtendedCertificateOrCertificate choice.
 */
class CertificateHolder
    extends BaseHolder {
  X509CertificateStructure answer = null;
  Pkcs6ExtendedCertificate ec = null;
  TaskHandler taskHandler = null;

  ByteBuilder bb = new ByteBuilder(0);
  private boolean foundChoice = false;

  public CertificateHolder() {}

  @Override
  public void writeTo(BerBuffer out) throws ProtocolException {
    if (answer == null && ec == null && taskHandler == null) {
      throw new ProtocolException(226,
                                  "None of the choices were specified in ExtendedCertificateOrCertificate.");

    }
    // If more than one choice is set, answer is written first in preference, then ec, then
    // taskHandler.
    if (answer != null) {
      answer.writeTo(out);
    }
    else if (ec != null) {
      ec.writeTo(out);
    }
    else if (taskHandler != null) {
      taskHandler.writeTo(out);
    }
  }

  @Override
  public int decode(byte[] buffer, int offset) {
    // Once done, no more input is consumed and the offset comes back unchanged.
    if (done) {
      return offset;
    }
    int last = offset;
    if (answer != null && answer.done) {
      answer = null;
    }
    if (ec != null && ec.done) {
      ec = null;
    }
    if (!foundChoice) {
      // With no byte available yet, no choice is made and nothing is recorded; the caller must
      // call again with more data.
      if (offset >= buffer.length) {
        bb.append(buffer, last, offset);
        return offset;
      }
      // Tag 48 (0x30, SEQUENCE) selects the X.509 structure. Tags 160 and 161 (context tags 0 and
      // 1) select the other two decoders. Any other byte is error 222.
      if (this.unsignedByte(buffer, offset) == 160) {
        ec = new Pkcs6ExtendedCertificate();
        foundChoice = true;
      }
      else if (this.unsignedByte(buffer, offset) == 48) {
        answer = new X509CertificateStructure();
        foundChoice = true;
      }
      else if (unsignedByte(buffer, offset) == 161) {
        taskHandler = new TaskHandler();
        foundChoice = true;
      }
      else {
        throw new ProtocolException(222,
                                    "Unrecognized ASN type found in ExtendedCertificateOrCertificate.");
      }
    }
    if (ec != null) {
      offset = ec.decode(buffer, offset);
      headerLength = ec.headerLength;
      length = ec.length;
      done = ec.done;
    }
    else if (answer != null) {
      offset = answer.decode(buffer, offset);
      headerLength = answer.headerLength;
      length = answer.length;
      done = answer.done;
    }
    else if (taskHandler != null) {
      offset = taskHandler.decode(buffer, offset);
      headerLength = taskHandler.headerLength;
      length = taskHandler.length;
      done = taskHandler.done;
    }
    // Records exactly the bytes this call consumed, from the starting offset to the returned one.
    bb.append(buffer, last, offset);
    return offset;
  }

  @Override
  public byte[] getEncoded() {
    // After a finished decode that consumed bytes, the raw received bytes are returned; otherwise
    // the base class encodes.
    if (done && bb.length() > 0) {
      return bb.toBytes();
    }
    return super.getEncoded();
  }

}
