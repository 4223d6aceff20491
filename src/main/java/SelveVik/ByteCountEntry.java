/*
 * Reads an int count followed by one byte value from a PacketInput, exposing only the byte.
 */
package SelveVik;

import java.io.IOException;

public class ByteCountEntry
{
	private int count = 0;
	private byte value = 0;
	
	public byte getValue()
	{
		return value;
	}
	
	public int read(PacketInput stream) throws IOException
	{
		int result = 0;
		
		count = stream.readInt();
		value = (byte)stream.readByte();
		
		return result;
	}
}
