/*
 * Keeps a fixed-size byte buffer filled from an InputStream so that a cursor can look back up to
 * keepBefore bytes and ahead up to keepAfter bytes when comparing against earlier data. Call
 * allocate first, then setInput and reset. moveNext advances the cursor and, when needed, shifts
 * the data toward the start of the buffer and refills it. Positions are relative to offset: the
 * cursor byte sits at offset+cursor, and loaded data ends at offset+writePos.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sliding window buffer for streaming pattern matching, supporting
 * fill, compact, and match operations on a rolling byte window.
 */
public class SlidingWindow
{
	public byte[] buffer;
	public int bufferSize;

	InputStream input;
	boolean endOfInput;

	public int offset;
	public int cursor;
	public int writePos;

	int readLimit;
	int maxPosition;
	int keepBefore;
	int keepAfter;

	public void compact()
	{
		int sl=offset+cursor-keepBefore;
		// When possible this keeps keepBefore bytes of history plus one extra byte, then moves
		// them and all loaded bytes to index 0.
		int j=sl>0?sl-1:sl;
		int count=offset+writePos-j;
		for(int k=0;k<count;k++)
			buffer[k]=buffer[j+k];
		offset-=j;
	}

	public void fill() throws IOException
	{
		if(endOfInput)
			return;
		do{
			int j=(bufferSize-offset-writePos)-0;
			if(j==0)
				return;
			int read=input.read(buffer,offset+writePos,j);
			if(read==-1) {
				readLimit=writePos;
				if(offset+readLimit>maxPosition)
					readLimit=maxPosition-offset;
				endOfInput=true;
				break;
			} else{
				writePos+=read;
				// readLimit stays keepAfter bytes behind the loaded data, so moveNext refills
				// before any lookahead could pass the end.
				if(writePos>=cursor+keepAfter)
					readLimit=writePos-keepAfter;
			}
		} while(true);
	}

	void releaseBuffer()
	{
		buffer=null;
	}

	public void allocate(int keepBefore,int keepAfter,int keepAt)
	{
		this.keepBefore=keepBefore;
		this.keepAfter=keepAfter;
		// The buffer holds history, lookahead and keepAt bytes, and it is reallocated only when
		// that total changes.
		int advance=keepBefore+keepAfter+keepAt;
		if(buffer==null || bufferSize!=advance) {
			releaseBuffer();
			this.bufferSize=advance;
			buffer=new byte[bufferSize];
		}
		maxPosition=bufferSize-keepAfter;
	}

	public void setInput(InputStream stream)
	{
		this.input=stream;
	}

	public void clearInput()
	{
		this.input=null;
	}

	public void reset() throws IOException
	{
		offset=0;
		cursor=0;
		writePos=0;
		endOfInput=false;
		fill();
	}

	public void moveNext() throws IOException
	{
		int remaining=cursor+1;
		cursor=remaining;
		if(remaining>readLimit) {
			if(offset+cursor>maxPosition)
				compact();
			fill();
		}
	}

	public byte byteAt(int i)
	{
		return buffer[offset+cursor+i];
	}

	public int matchLength(int i1,int h,int limit)
	{
		if(endOfInput && cursor+i1+limit>writePos)
			limit=writePos-(cursor+i1);
		// The comparison runs h+1 bytes back, so h=0 compares each byte with the one just before
		// it. At end of input, limit is first cut to the bytes actually loaded.
		h++;
		int i2=offset+cursor+i1;
		int i=0;
		while(i<limit && buffer[i2+i]==buffer[i2+i-h])
			i++;
		return i;
	}

	public int available()
	{
		return this.writePos-this.cursor;
	}

	public void skip(int i)
	{
		this.offset+=i;
		this.readLimit-=i;
		this.cursor-=i;
		this.writePos-=i;
	}
}
