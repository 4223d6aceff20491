/*
 * Data frame carrying a byte payload. Construction resets the inherited sequence to zero,
 * setPayload stores bytes through storeData, and toString shows their length and formatted bytes.
 */
package SelveVik;

class Http3DataFrame extends Http3Frame
{
	public Http3DataFrame()
	{
		this.sequence = 0L;
	}

	public byte[] getData()
	{
		return this.data;
	}

	public void setPayload(byte[] data)
	{
		this.storeData(data);
	}
	
    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("[Http3.Data] Length(" + this.data.length + "), Payload(" + StringUtil.formatBytes(this.data) + ")");

	    return buffer.toString();
    }
}
