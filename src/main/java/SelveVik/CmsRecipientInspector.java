package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
* Inspects the recipient information in an S/MIME encoded stream.
* 
**/

class CmsRecipientInspector {
  private SmimeLogListener handler = null;
  private ContentInfoParser cmsParser = null;
  private byte[] pending = new byte[0];

  protected Hashtable oidNames = new Hashtable();  

  private PemCmsParser streamReader = new PemCmsParser();
  private boolean rawOids = false;

 /**
  * Creates a new stream inspector with a callback message handler.
  *
  * @param handler The callback message handler to report the recipient information to.
  */

  CmsRecipientInspector(SmimeLogListener handler) {
    this.handler = handler;
    cmsParser = new ContentInfoParser();

    // Maps distinguished-name attribute OIDs to short names.
    HashtableUtil.put(oidNames, "1.2.840.113549.1.9.1", "E");
    HashtableUtil.put(oidNames, "2.5.4.3", "CN");
    HashtableUtil.put(oidNames, "2.5.4.6", "C");
    HashtableUtil.put(oidNames, "2.5.4.7", "L");
    HashtableUtil.put(oidNames, "2.5.4.8", "S");
    HashtableUtil.put(oidNames, "2.5.4.9", "STREET");
    HashtableUtil.put(oidNames, "2.5.4.10", "O");
    HashtableUtil.put(oidNames, "2.5.4.11", "OU");
    HashtableUtil.put(oidNames, "2.5.4.12", "T");
    HashtableUtil.put(oidNames, "2.5.4.17", "PostalCode");
  }

 /**
  * Enables or disables reporting the raw OID of the content encryption algorithm instead of its name.
  *
  * @param raw If set to `true`, raw OIDs will be reported instead of algorithm names.
  */
  public void setRawOids(boolean raw) {
    this.rawOids = raw;
  }

 /**
  * Reads the stream until the recipient information is available and reports it to the handler.
  *
  * @param stream Stream to read the resource directly from.
  */
  public void decrypt(String url, InputStream stream) {
    boolean ascii = true;
    Base64Decoder bOut = null;
    int offset = 0;
    byte[] buf = new byte[4096];
    byte[] bb;

    try {
      int bytesRead;
      // Reading stops at the first read that returns 0 or -1.
      while ((bytesRead = stream.read(buf)) > 0) {
        bb = buf;
        // read in PEM Objects
        if (this.streamReader.feed(bb, 0, bytesRead)) {
          bb = this.streamReader.getBuffer();
          offset = this.streamReader.getOffset();
          bytesRead = this.streamReader.getLength();
          
          if (bOut == null && this.streamReader.isInBody()) {
            bOut = new Base64Decoder();
            ascii = false;
          }          
        }

        // Only the first chunk decides the format: printable text is treated as base64, anything
        // else as binary.
        if (ascii) {
          if (SmimeInboundProcessor.isPrintableText(bb, offset, bytesRead))
            bOut = new Base64Decoder();
          ascii = false;
        }
        
        if (bOut != null) {
          bb = bOut.decode(bb, offset, bytesRead);
          bytesRead = bb.length;
        }

        // Bytes the parser has not consumed yet are kept for the next chunk.
        this.accumulate(bb, 0, bytesRead);

        // Returns as soon as the recipient set has been parsed; the rest of the stream is never
        // read.
        if ((cmsParser.contentSequence.delegate instanceof MessageCodec) &&
            (((MessageCodec)cmsParser.contentSequence.delegate).bodySegment.done)) {
          this.processRecipients();
          return;
        }
      }
    } catch (IOException e) {
      throw new ProtocolException(e);
    }
  }

  private void processRecipients() {
    byte[] subjectKeyId;
    try {
      MessageCodec ed = (MessageCodec)cmsParser.contentSequence.delegate;
      // Only the plain data content type is accepted.
      if (!ed.trailerSegment.valueField.oid.equals("1.2.840.113549.1.7.1"))
        throw new ProtocolException(10193, "Unrecognized encrypted content type.");

      if (ed.bodySegment.size() == 0)
        throw new ProtocolException(10192, "No RecipientInfos specified.");

      for (int i = 0; i < ed.bodySegment.size(); i++) {
        subjectKeyId = ((FrameCodec)ed.bodySegment.get(i)).twoCodec.content;
        String hash = StringUtil2.toHex(((FrameCodec)ed.bodySegment.get(i)).zeroCodec.trailerBuffer.content).toUpperCase();
        String recipientId = CertUtil.nameToString(((FrameCodec)ed.bodySegment.get(i)).zeroCodec.chunkedBuffer.getEncoded()); //use issuer instead of SubjectId
        String oid = ed.trailerSegment.serialField.algorithm.oid;
        if (!this.rawOids) {
          AsnDecoder algInfo = ed.trailerSegment.serialField.paramsDecoder;
          int effectiveKeyBits = 0;
          if (algInfo.isPresent()) {
            if (algInfo instanceof Rc2CbcParameters) {
              // For RC2, the effective key bits let the algorithm name tell key sizes apart.
              effectiveKeyBits = ((Rc2CbcParameters)algInfo).getKeySize();
            }
          }
          oid = SmimeInboundProcessor.cipherNameForOid(ed.trailerSegment.serialField.algorithm.oid, effectiveKeyBits); //get algorithm name
        }
        
        this.handler.logRecord(recipientId, hash, StringUtil2.toHex(subjectKeyId).toUpperCase(), oid);
      }

    } catch (Exception e) {
      String msg = "Unable to decrypt message: get recipient info - " + ProtocolException.describe(e);
      if (e instanceof ProtocolException)
        msg += " (Code " + ((ProtocolException)e).getErrorCode() + ")";
      // Every failure, including ProtocolException, is rethrown as ConnectionError 10192, and the
      // original code is kept in the message.
      throw new ConnectionError(10192, msg);
    }
  }

  private int accumulate(byte[] bb, int offset, int index) {
    // uses a pending buffer to accumulate a certain number of bytes before processing them
    byte[] stage = new byte[pending.length + index];
    System.arraycopy(pending, 0, stage, 0, pending.length);
    System.arraycopy(bb, offset, stage, pending.length, index);

    // parse returns the number of bytes it consumed; the rest becomes the new pending buffer.
    // Example: 3 pending bytes plus 10 new ones, with 8 consumed, leaves 5 pending.
    int read = cmsParser.parse(stage, 0);

    pending = new byte[stage.length - read];
    System.arraycopy(stage, read, pending, 0, stage.length - read);

    return read;
  }
}
