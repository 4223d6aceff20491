package SelveVik;

class EsidStatus
{
	private int code;
	private String message;

	public EsidStatus()
	{
		this.reset();
	}// esid status construct

	public void reset()
	{
		code = 0;
		message = "";
	}// reset

	public void setCode(int code)
	{
		this.code = code;
	}// setCode

	public void setMessage(String message)
	{
		this.message = message;
	}// setMessage

	/**
	 * Writes the status to the buffer; option 3 adds the reason text,
	 * option 0 writes no trailer.
	 */
	public void writeTo(OftpMessageBuffer mb, int options)
	{
		// Code 0 is always written as "00" with no reason text.
		String codeStr = code == 0 ? "00" : ReasonCodes.formatMonth(code);
		if (options == 3)
		{
			byte[] r = StringUtil.toBytes(code == 0 ? "" : ReasonCodes.abortReason(code, message), "UTF-8");
			mb.writeString("F");
			mb.writeString(codeStr);
			// The reason length is written as three zero-padded digits. For example, 7 bytes are
			// written as "007".
			mb.writeZeroPaddedLong(r.length, 3, "ESID reson");//3-digit length prefix
			mb.writeBytes(r);
			mb.writeByte((byte) 0x0D);// ESIDCR
		}
		else if (options == 0)
		{
			mb.writeString("F");
			mb.writeString(codeStr);
		}
		else
		{
			// Any option other than 0 or 3 writes the code followed by a field end.
			mb.writeString("F");
			mb.writeString(codeStr);
			mb.writeByte((byte) 0x0D);// ESIDCR
		}//else

	}//writeTo(


}//Class EsidStatus
