/*
 * Holds X.509 certificate structures as one ASN.1 SEQUENCE: decodeContent fills blocks while
 * parsing, and writeTo encodes them back in the same order.
 */
package SelveVik;

import java.util.Vector;

class CertificateSequence extends AsnDecoder
  {
    Vector blocks = new Vector();

    public CertificateSequence()
      {
        // constructed SEQUENCE tag
        expectedTag = 48;
      }

    @Override
    protected int decodeContent(byte[] data, int offset)
      {
        int pos = offset;
        int dataLen = data.length;
        while (pos < dataLen)
          {
            X509CertificateStructure block = new X509CertificateStructure();
            pos = block.decode(data, pos);
            blocks.add(block);
          }
        return skipEndOfContents(data, pos);
      }

    @Override
    public void writeTo(BerBuffer buffer)
      throws ProviderException
      {
        // Each certificate is encoded into a scratch buffer first, so the whole content can be
        // wrapped under the SEQUENCE tag before it reaches the caller's buffer.
        BerBuffer temp = new BerBuffer();
       int size = blocks.size();
        for (int index = 0; index < size; ++index)
          {
            ((X509CertificateStructure)blocks.get(index)).writeTo(temp);
          }
        temp.setTagNo(expectedTag);
      ByteChunk result = temp.buildResult();
        buffer.writeResult(result);
      }
  }
