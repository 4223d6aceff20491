/*
 * Holds mutable parse state: quote, escape, completion and dot flags, a position, a nesting depth
 * and a set of PacketBuffers for text parts. reset returns every flag and counter to its start
 * value and clears every buffer, and the constructor calls it. The getters return buffer contents
 * as strings. clone uses Object.clone, which copies fields shallowly, so a clone shares its
 * PacketBuffer objects with the original.
 */
package SelveVik;

public class ParseContext implements Cloneable
{
	private boolean inQuote;
	private PacketBuffer rawBuf = new PacketBuffer();
	private PacketBuffer aliasBuf = new PacketBuffer();
	private PacketBuffer typeBuf = new PacketBuffer();
	private PacketBuffer textBuf = new PacketBuffer();
	private PacketBuffer nameBuf = new PacketBuffer();
	private PacketBuffer quoteBuf = new PacketBuffer();
	private PacketBuffer schemaBuf = new PacketBuffer();
	private PacketBuffer prefixBuf = new PacketBuffer();
	private PacketBuffer catalogBuf = new PacketBuffer();
	private PacketBuffer suffixBuf = new PacketBuffer();
	private PacketBuffer ownerBuf = new PacketBuffer();
	private PacketBuffer tagBuf = new PacketBuffer();
	private PacketBuffer extraBuf = new PacketBuffer();
	private PacketBuffer commentBuf = new PacketBuffer();
	private long position;
	private boolean escaped;
	private PacketBuffer pathBuf = new PacketBuffer();
	private boolean complete;
	private int depth;
	private boolean hasDot;
	private PacketBuffer valueBuf = new PacketBuffer();

	public ParseContext()
	{
		// A new context starts in the same state that reset leaves.
		reset();
	}

	public void reset()
	{
		inQuote = false;
		position = 0;
		escaped = false;
		complete = false;
		depth = 0;
		hasDot = false;

		// Every buffer is cleared, not replaced, so any clone sharing these buffers also sees them
		// emptied.
		rawBuf.clear();
		aliasBuf.clear();
		typeBuf.clear();
		textBuf.clear();
		nameBuf.clear();
		quoteBuf.clear();
		schemaBuf.clear();
		prefixBuf.clear();
		catalogBuf.clear();
		suffixBuf.clear();
		ownerBuf.clear();
		tagBuf.clear();
		extraBuf.clear();
		commentBuf.clear();
		pathBuf.clear();
		valueBuf.clear();
	}

	public String getText() { return textBuf.asString(); }
	public String getSchema() { return schemaBuf.asString(); }
	public String getCatalog() { return catalogBuf.asString(); }
	public String getComment() { return commentBuf.asString(); }

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The copy has its own flags, position and depth, but the same buffer instances as this
		// object.
		return super.clone();
	}
}
