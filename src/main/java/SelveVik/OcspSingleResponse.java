/*
 * Reads one single-certificate response from an AsnParser: a CertId, a status chosen by the next
 * tag, the thisUpdate time, and then an optional nextUpdate under tag 160 and optional extensions
 * under tag 161.
 */
package SelveVik;

import java.util.Vector;

class OcspSingleResponse {
	public CertId certId = new CertId();
	public int status;
	public String thisUpdate = "";
	public String nextUpdate = null;
	public Vector<TaggedValue> extensions = null;
	public OcspRevokedInfo revokedInfo = null;

	public void parse(AsnParser asnReader) {
		asnReader.enterSequence();
		this.certId.parse(asnReader);
		int tag = asnReader.peekTag();
		// Tags 128 and 130 carry no content and give status 0 and 2; tag 161 gives status 1 and
		// passes its details to OcspRevokedInfo; any other tag throws ProviderException 446.
		if (tag == 128) {
			asnReader.enterTag(tag);
			asnReader.exitTag();
			this.status = 0;
		} else if (tag == 161) {
			this.status = 1;
			this.revokedInfo = new OcspRevokedInfo();
			this.revokedInfo.readFrom(asnReader, tag);
		} else if (tag == 130) {
			asnReader.enterTag(tag);
			asnReader.exitTag();
			this.status = 2;
		} else {
			throw new ProviderException(446, "Unsupported CertStatus type " + tag);
		}
		this.thisUpdate = asnReader.readTime();
		if (asnReader.hasMore()) {
			tag = asnReader.peekTag();
			if (tag == 160) {
				asnReader.enterTag(tag);
				this.nextUpdate = asnReader.readTime();
				asnReader.exitTag();
			}
			// If the sequence ends after nextUpdate, tag still holds 160, so the extensions test
			// fails and extensions stays null.
			if (asnReader.hasMore()) {
				tag = asnReader.peekTag();
			}
			if (tag == 161) {
				asnReader.enterTag(tag);
				this.extensions = new Vector<TaggedValue>();
				TaggedValue.readAll(asnReader, this.extensions);
				asnReader.exitTag();
			}
		}
		asnReader.exitSequence();
	}
}
