/*
 * Represents an HTTP/2 GOAWAY frame whose body is a four-byte last stream id, a four-byte error
 * code and optional trailing bytes. encode builds that body before the base encoder runs, and
 * decode lets the base class parse the frame first.
 */
package SelveVik;

class Http2GoawayFrame extends Http2Frame {

	private int lastStreamId;
	private int errorCode;
	private byte[] payload;
	
	public Http2GoawayFrame(){
		this.lastStreamId = 0;
		this.errorCode = 0;
		this.payload = null;
	}
	
	public int getLastStreamId() {
		return this.lastStreamId;
	}
	
	public int getErrorCode() {
		return this.errorCode;
	}
	
	public byte[] getPayload() {
		return this.payload;
	}
	
	@Override
	public byte[] encode() {
		// Buffer our data
		BinaryPacketBuffer buf = new BinaryPacketBuffer();
		// Set the last stream id and the error code
		buf.writeInt(lastStreamId);
		buf.writeInt(errorCode);
		// Write data
		if(null != this.payload){
			buf.writeBytes(this.payload);
		}
		
		// Build the packet
		this.setPacketType(7);
		this.setBody(buf.toBytes());
		return super.encode();
	}

	@Override
	public void decode(byte[] data) {
		super.decode(data);
		BinaryPacketBuffer buf = new BinaryPacketBuffer(this.getBody());
		this.lastStreamId = buf.readInt();
		this.errorCode = buf.readInt();
		
		// Bytes past the first eight become the payload; with none, payload keeps its prior value.
		if(buf.remaining() > 0){
			this.payload = buf.readRemaining();
		}
	}
}
