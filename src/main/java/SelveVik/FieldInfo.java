/*
 * Holds the text and flag attributes of one field in reusable TextBuffer objects, so reset can
 * clear an instance for reuse instead of building a new one; the getters read the current buffer
 * text.
 */
package SelveVik;

public class FieldInfo implements Cloneable
{
	private TextBuffer nameBuf = new TextBuffer();
	private TextBuffer valueBuf = new TextBuffer();
	private TextBuffer typeBuf = new TextBuffer();
	private TextBuffer keyBuf = new TextBuffer();
	private TextBuffer sourceBuf = new TextBuffer();
	private TextBuffer targetBuf = new TextBuffer();
	private TextBuffer contentBuf = new TextBuffer();
	private TextBuffer lengthBuf = new TextBuffer();
	private TextBuffer scaleBuf = new TextBuffer();
	private TextBuffer precisionBuf = new TextBuffer();
	private TextBuffer tableBuf = new TextBuffer();
	private TextBuffer schemaBuf = new TextBuffer();
	private TextBuffer catalogBuf = new TextBuffer();
	private TextBuffer aliasBuf = new TextBuffer();
	private TextBuffer commentBuf = new TextBuffer();
	private TextBuffer defaultBuf = new TextBuffer();
	private int level;
	private boolean nullable;
	private TextBuffer mimeBuf = new TextBuffer();
	private TextBuffer charsetBuf = new TextBuffer();
	private boolean flag;
	private long offset;
	private int count;
	private TextBuffer extraBuf = new TextBuffer();
	private boolean flag2;
	private TextBuffer pathBuf = new TextBuffer();
	private int index;
	private TextBuffer lastBuf = new TextBuffer();

	public FieldInfo()
	{
		reset();
	}

	/**
	 * Returns every primitive to zero or false and clears all text buffers, leaving each getter
	 * reading an empty buffer.
	 */
	public void reset()
	{
		level = 0;
		nullable = false;
		flag = false;
		offset = 0;
		count = 0;
		flag2 = false;
		index = 0;
		nameBuf.clear();
		valueBuf.clear();
		typeBuf.clear();
		keyBuf.clear();
		sourceBuf.clear();
		targetBuf.clear();
		contentBuf.clear();
		lengthBuf.clear();
		scaleBuf.clear();
		precisionBuf.clear();
		tableBuf.clear();
		schemaBuf.clear();
		catalogBuf.clear();
		aliasBuf.clear();
		commentBuf.clear();
		defaultBuf.clear();
		mimeBuf.clear();
		charsetBuf.clear();
		extraBuf.clear();
		pathBuf.clear();
		lastBuf.clear();
	}

	public String getName()
	{
		// getText reads the buffer at call time, so a later reset changes what subsequent calls
		// return.
		return nameBuf.getText();
	}

	public String getValue()
	{
		return valueBuf.getText();
	}

	public String getContent()
	{
		return contentBuf.getText();
	}

	public String getComment()
	{
		return commentBuf.getText();
	}

	public boolean isNullable()
	{
		return nullable;
	}

	public String getMimeType()
	{
		return mimeBuf.getText();
	}

	public String getCharset()
	{
		return charsetBuf.getText();
	}

	/**
	 * Object.clone copies field references only, so the clone shares every TextBuffer with the
	 * source; a reset on either one empties the other's text too.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
