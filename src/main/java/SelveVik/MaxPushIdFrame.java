/*
 * Models the HTTP/3 MAX_PUSH_ID frame, whose payload is a single variable-length integer push ID.
 * beforeWrite encodes pushId into the frame data before sending, and afterRead decodes it back
 * from the received data.
 */
package SelveVik;

class MaxPushIdFrame extends Http3Frame
{
	private long pushId = -1;

	public MaxPushIdFrame()
	{
		// MAX_PUSH_ID frame type
		sequence = 13L;	
	}
	
	public void setPushId(long maxId)
	{
		pushId = maxId;
	}
	
    @Override
    protected void beforeWrite()
    {
    	VarIntBuffer vlb = new VarIntBuffer();
		vlb.writeVarInt(pushId);
		storeData(vlb.toByteArray());
    }

    @Override
    protected void afterRead()
    {
    	VarIntBuffer vlb = new VarIntBuffer(data);
		pushId = vlb.readVarInt();
    }
    
    @Override
    public String toString()
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append("[Http3.MaxPushId] Length(" + data.length + "), PushId(" + pushId + ")" );
    	return sb.toString();	
    }		
}
