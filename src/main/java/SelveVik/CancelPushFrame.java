/*
 * Holds one push identifier: beforeWrite encodes it as a variable-length integer into the frame
 * data, and afterRead decodes it from that data, replacing the starting -1.
 */
package SelveVik;

class CancelPushFrame extends Http3Frame
{
	private long pushId;
	
	public CancelPushFrame()
	{
		pushId = -1;
		sequence = 3;
	}

	
	@Override
	protected void beforeWrite() 
	{
		var v_buffer = new VarIntBuffer();
		v_buffer.writeVarInt(pushId);
		this.storeData(v_buffer.toByteArray());
	}

	@Override
	protected void afterRead() 
	{
		var v_buffer = new VarIntBuffer(data);
		pushId = v_buffer.readVarInt();
	}

	@Override
	public String toString()
	{
		StringBuilder v_builder = new StringBuilder();
		v_builder.append("[Http3.CancelPush] Length(" + data.length + "), PushId(" + pushId + ")");
		return v_builder.toString();
	}
}
