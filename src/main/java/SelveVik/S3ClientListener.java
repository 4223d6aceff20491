package SelveVik;

/**
 * Output sink for protocol data; parameters are positional and their meaning lies with
 * implementations.
 */
public interface S3ClientListener
{
	void writeCommand(final int p0);
	
	void writeCommandArg(final int p0, final String p1);
	
	void writeFlagBits(final int p0, final int p1, final boolean[] p2);
	
	void writeKeyValue(final String p0, final String p1);
	
	void writeTypedPair(final int p0, final String p1, final String p2);
	
	void writeFieldDefinition(final int p0, final String p1, final String p2, final long p3, final String p4, final String p5, final String p6);
	
	void writeRowCounts(final int p0, final long p1, final long p2, final int p3);
	
	void writeBinaryColumn(final byte[] p0, final String p1, final String p2, final String p3, final boolean[] p4);
	
	void writeText(final String p0);
	
	void writeLength(final int p0);
	
	void writeBlob(final int p0, final long p1, final int p2, final byte[] p3);
}
