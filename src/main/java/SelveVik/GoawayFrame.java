/*
 * Models an HTTP/3 GOAWAY frame, type 0x07, whose payload is one variable-length integer:
 * beforeWrite encodes pushId into the frame data, afterRead decodes it, and toString prints length
 * and id.
 */
package SelveVik;

class GoawayFrame extends Http3Frame {
  private long pushId = -1;

  public GoawayFrame() {
	super();
	this.sequence = 0x07;
  }

  @Override
  protected void beforeWrite() {
	VarIntBuffer buffer = new VarIntBuffer();
	buffer.writeVarInt(this.pushId);
	this.storeData(buffer.toByteArray());
  }

  @Override
  protected void afterRead() {
	VarIntBuffer buffer = new VarIntBuffer(this.data);
	this.pushId = buffer.readVarInt();
  }

  @Override
  public String toString() {
	StringBuilder builder = new StringBuilder();
	builder.append("[Http3.Goaway] Length(" + this.data.length + "), PushId/StreamId(" + this.pushId + ")");
	return builder.toString();
  }
}
