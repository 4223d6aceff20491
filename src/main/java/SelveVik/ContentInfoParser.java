/*
 * Reads and writes a BER SEQUENCE made of a header field followed by an optional [0]-tagged
 * content field, and picks the decoder for that content from the header's object identifier.
 * Decoding is incremental: decodeContent may be called again with more data, and it returns the
 * index it reached whenever the header or the content is not yet complete. Progress is kept across
 * calls in the header, contentSequence and contentParser fields. The context given to the
 * constructor is passed on to those content decoders that take one.
 */
package SelveVik;

/**
 * Parser for ContentInfo structures in CMS/PKCS#7 messages,
 * handling the content type OID and the content block.
 */
class ContentInfoParser extends Asn1Object
{
  PlaceholderBase header=new PlaceholderBase();
  PrefixedField contentSequence=new PrefixedField(0xA0);
  AsnDecoder contentParser=null;
	private ByteRangeWriter context;

	public ContentInfoParser() {
    // 0x30 is the universal constructed SEQUENCE tag; decoding expects it and writeTo emits it.
    super.expectedTag=0x30;
  }

	public ContentInfoParser(ByteRangeWriter context) { 
    this.context=context;
    super.expectedTag=0x30; 
  }

  @Override
  public void writeTo(BerBuffer sqw) throws ProtocolException
  {
    Asn1Parser sq=new Asn1Parser();
    // The header is written first and the content field only when it is present, the same order
    // decodeContent reads them in.
    header.writeTo(sq);
    if(contentSequence.isPresent())
      contentSequence.writeTo(sq);
    sq.setTagNo(super.expectedTag);
    sqw.writeResult(sq.buildResult());
  }

  @Override
  protected int decodeContent(byte[] data,int index)
  {
    if(!header.done) {
      index=header.parse(data,index);
      // There is not enough data for the whole header yet, so return and let the caller supply
      // more and call again.
      if(!header.done) return index;
    }
    // Comparing header.start+header.length with the sequence length tells whether any bytes follow
    // the header; if none do, the content field is absent.
    int lastPos=header.start+header.length;
    if(super.indefinite) {
      // With indefinite length, absence shows as two zero end-of-contents octets right after the
      // header. At least two bytes must be available to check, so with fewer the method returns
      // and waits for more data.
      if(index+1>=data.length) return index;
      if(contentParser==null && unsignedByte(data,index)==0 && unsignedByte(data,index+1)==0)
        contentSequence.setPresent(false);
    } else if(lastPos>=super.length) // if no contents
      contentSequence.setPresent(false);
    if(contentSequence.isPresent()) {
      if(contentParser==null) {
        // The object identifier chooses the decoder only once, and later calls reuse
        // contentParser. An identifier with no match throws ProtocolException with code 224.
        if(header.oid.equals("1.2.840.113549.1.7.3"))
          contentParser=new MessageCodec(context);
        else if(header.oid.equals("1.2.840.113549.1.7.2"))
          contentParser=new ExtensionBlockWriter(context);
        else if(header.oid.equals("1.2.840.113549.1.7.1"))
          contentParser=new Asn1StreamDecoder(context);
        else if(header.oid.equals("1.2.840.113549.1.9.16.1.9"))
          contentParser=new SequencePacketCodec(context);
        else if(header.oid.equals("1.2.840.113549.1.9.16.0.11"))
          contentParser=new CompressedContent(context);
        else if(header.oid.equals("1.2.840.113549.1.7.6"))
          contentParser=new HeaderedAsn1Object();
        else if(header.oid.equals("1.2.840.113549.1.9.16.1.4"))
          contentParser=new ReplyReader();
        else if(header.oid.equals("1.3.6.1.5.5.7.12.3"))
          contentParser=new PaddedBlockReader();
        else if(header.oid.equals("1.2.840.113549.1.9.16.1.23"))
          contentParser=new MixedPacketCodec(context);
        else
          throw new ProtocolException(224,"Unrecognized Content-Type object identifier "+header.oid);
      }
      // Content parsing can also stop part way through; returning early leaves the trailing
      // end-of-contents octets unread until the content is done.
      if(!contentSequence.done)
        index=contentSequence.parseWith(data,index,contentParser);
      if(!contentSequence.done)
        return index;
    }
    if(contentSequence.isPresent() && !contentSequence.done)
      return index;
    return skipEndOfContents(data,index);
  }
}
