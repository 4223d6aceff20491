/*
 * Handles an element tagged 48 that holds a header part followed by a value part. writeTo builds
 * both parts into a scratch buffer, tags it and copies the result out. decodeContent reads the
 * parts in the same order and stops at the offset reached once a part is not done.
 */
package SelveVik;

class CodecChain extends AsnDecoder
{
	EmptyAdapter headerCodec;
	BaseFunctionStub valueCodec;
	
	public CodecChain() {
		this.headerCodec = new EmptyAdapter();
		this.valueCodec = new BaseFunctionStub();
		this.expectedTag = 48;
	}
	
	@Override
	public void writeTo(final BerBuffer asn) throws ProtocolException {
		final BerBuffer tmpasn = new BerBuffer();
		this.headerCodec.writeTo(tmpasn);
		this.valueCodec.writeTo(tmpasn);
		tmpasn.setTagNo(this.expectedTag);
		asn.writeResult(tmpasn.buildResult());
	}
	
	@Override
	protected int decodeContent(final byte[] data, int offset) {
		offset = this.headerCodec.decode(data, offset);
		if (!this.headerCodec.done) {
			return offset;
		}
		offset = this.valueCodec.decode(data, offset);
		if (!this.valueCodec.done) {
			return offset;
		}
		return this.skipEndOfContents(data, offset);
	}
}
