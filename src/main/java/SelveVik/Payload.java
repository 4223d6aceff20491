/*
 * Holds a content type identifier and a list of encoded elements, read and written as a sequence
 * of that identifier followed by a set of the elements.
 */
package SelveVik;

import java.util.Vector;

class Payload
{
	public String ctype;
	public Vector<byte[]> chunks;

	public Payload()
	{
		ctype = "";
		chunks = new Vector<byte[]>();
	}

	public void read(AsnParser reader)
	{
		reader.beginSequence();
		ctype = reader.readOid();
		reader.beginSet();
		// Each child of the set is kept as undecoded raw bytes, and write emits them in the same
		// order.
		while (reader.hasMoreChildren())
		{
			byte data[] = reader.readRawElement();
			chunks.add(data);
		}
		reader.endSet();
		reader.endSequence();
	}

	public void write(DerWriter writer)
	{
		writer.beginSequence();
		writer.writeOid(ctype);
		writer.beginSet();
		int i = 0;
		while (i < chunks.size())
		{
			writer.writeRawElement(chunks.get(i));
			i++;
		}
		writer.endSet();
		writer.endSequence();
	}

	@Override
	public String toString()
	{
		return ctype;
	}

}
