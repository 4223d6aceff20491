/*
 * Handles a head element followed by a tail element under expected tag 48: writeTo encodes both
 * into one scratch buffer marked as a sequence, and decodeContent reads them in order, returning
 * early once either is not done.
 */
package SelveVik;

class CompositeDecoder extends AsnDecoder {

	SqlPlaceholder headDecoder = new SqlPlaceholder();
	SetOfAttributeValuesWriter tailDecoder = new SetOfAttributeValuesWriter();
	
	public CompositeDecoder() {
		expectedTag = 48;
	}
	
	@Override
	public void writeTo(BerBuffer out) throws ProviderException {
		BerBuffer ber = new BerBuffer();
		headDecoder.writeTo(ber);
		tailDecoder.writeTo(ber);
		ber.useSequenceTag();
		out.append(ber.buildResult());
	}
	
	@Override
	protected int decodeContent(byte[] buffer, int offset) {
		int pos = headDecoder.decode(buffer, offset);
		if (headDecoder.done == false) {
			return pos;
		}
		pos = tailDecoder.decode(buffer, pos);
		if (tailDecoder.done == false) {
			return pos;
		}
		return skipEndOfContents(buffer, pos);
	}
}
