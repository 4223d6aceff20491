/*
 * Decodes the ResponseData part of an OCSP response from a DER stream into public fields. It reads
 * the version, the responder ID, the production time, the single responses and the optional
 * extensions, in that order, and expects the parser to be positioned at the ResponseData SEQUENCE.
 */
package SelveVik;

import java.util.Vector;

/**
* ResponseData ::= SEQUENCE {
*      version              [0] EXPLICIT Version DEFAULT v1,
*      responderID              ResponderID,
*      producedAt               GeneralizedTime,
*      responses                SEQUENCE OF SingleResponse,
*      responseExtensions   [1] EXPLICIT Extensions OPTIONAL }
*/
class OcspResponseData {
  public int version = 0;
  public AttributeList responderId = null;
  public byte[] responderKeyHash = null;
  public String producedAt = "";
  public Vector<OcspSingleResponse> responses = new Vector<OcspSingleResponse>();
  public Vector<TaggedValue> extensions = null;

  public void decode(AsnParser parser) {
    parser.beginSequence();

    int tag = parser.getTag();
    // 160 is the constructed context tag [0]. When it is absent, the tag already read belongs to
    // the responder ID and is not read again.
    if (tag == 160) {
        parser.beginElement(tag);
        version = parser.readInt32();
        parser.endElement();
        tag = parser.getTag();
    } else {
        version = 0; // default
    }

    // Tags 161 and 162 are [1] and [2]. Exactly one of responderId or responderKeyHash gets set;
    // any other tag throws.
    if (tag == 161) { // byName [1] EXPLICIT Name,
        parser.beginElement(tag);
        responderId = new AttributeList();
        responderId.readFrom(parser);
        parser.endElement();
    } else if (tag == 162) { // byKey  [2] KeyHash OPTIONAL }
        parser.beginElement(tag);
        responderKeyHash = parser.readContentBytes();
        parser.endElement();
    } else {
        throw new ProviderException(446, "Unsupported ResponderID type: " + tag);
    }

    producedAt = parser.readGeneralizedTime();

    parser.beginSequence();
    while (parser.hasMoreChildren()) {
      OcspSingleResponse response = new OcspSingleResponse();
      response.parse(parser);
      responses.add(response);
    }
    parser.endSequence();

    if (parser.hasMoreChildren()) {
      tag = parser.getTag();
      // Here 161 is the [1] extensions element. A trailing element with any other tag is not read
      // before endSequence.
      if (tag == 161) {
        extensions = new Vector<TaggedValue>();
        parser.beginElement(tag);
        TaggedValue.readAll(parser, extensions);
        parser.endElement();
      }
    }

    parser.endSequence();
  }
}
