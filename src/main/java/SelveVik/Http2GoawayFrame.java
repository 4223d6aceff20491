package SelveVik;

class Http2GoawayFrame extends Http2Frame {

	private int versionMajor;
	private int versionMinor;
	private byte[] payload;
	
	public Http2GoawayFrame(){
		this.versionMajor = 0;
		this.versionMinor = 0;
		this.payload = null;
	}
	
	public int getVersionMajor() {
		return this.versionMajor;
	}
	
	public int getVersionMinor() {
		return this.versionMinor;
	}
	
	public byte[] getPayload() {
		return this.payload;
	}
	
	@Override
	public byte[] encode() {
		// Buffer our data
		BinaryPacketBuffer buf = new BinaryPacketBuffer();
		// Set version
		buf.writeInt(versionMajor);
		buf.writeInt(versionMinor);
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
		this.versionMajor = buf.readInt();
		this.versionMinor = buf.readInt();
		
		if(buf.remaining() > 0){
			this.payload = buf.readRemaining();
		}
	}
}
