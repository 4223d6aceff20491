/*
 * Range decoder for adaptive binary arithmetic coding: init loads one compressed chunk, then the
 * decode methods pull bits out of it by narrowing range against code. Every decode step first
 * calls normalize, which shifts in one buffered byte whenever the top byte of range is zero.
 * Probabilities are 11-bit values out of 2048 that decodeBit adapts in place.
 */
package SelveVik;

import java.io.DataInputStream;
import java.io.IOException;

public final class BufferedRangeDecoder extends ShortArrays
{
	private final byte[] buffer;
	private int bufferPos = 0;
	private int bufferLimit = 0;

	private int range = 0;
	private int code = 0;

	public BufferedRangeDecoder(int bufferSize)
	{
		// The first five input bytes are read directly from the stream in init().
		this.buffer = new byte[bufferSize - 5];
	}

	public void init(final DataInputStream in, final int count)
		throws IOException
	{
		// A chunk needs the zero byte plus four code bytes; count must also not exceed the
		// constructor's bufferSize, or readFully cannot fit count - 5 bytes into the buffer.
		if (count < 5)
			throw new CompressedDataException();

		// The first byte must be zero.
		if (in.readUnsignedByte() != 0)
			throw new CompressedDataException();

		code = in.readInt();
		range = 0xFFFFFFFF;
		bufferPos = 0;
		bufferLimit = count - 5;
		in.readFully(buffer, 0, bufferLimit);
	}

	public boolean hasData()
	{
		return bufferPos <= bufferLimit;
	}

	public boolean isFinished()
	{
		return bufferPos == bufferLimit && code == 0;
	}

	public void normalize()
		throws IOException
	{
		if ((range & 0xFF000000) == 0)
		{
			try
			{
				// Running past the end of the buffer array surfaces as CompressedDataException
				// rather than an index error.
				code = (code << 8) | (buffer[bufferPos++] & 0xFF); // ArrayIndexOutOfBoundsException
				range <<= 8;
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				throw new CompressedDataException();
			}
		}
	}

	public int decodeBit(final short[] probs, final int index)
		throws IOException
	{
		normalize();

		final short prob = probs[index];
		// Example: with range 0xFFFFFFFF and prob 1024 (even odds), bound is about half the range;
		// after a 0 prob rises to 1024 + 32 = 1056, and after a 1 it falls to 992.
		final int bound = (range >>> 11) * prob;

		// Compare code and bound as if they were unsigned 32-bit integers.
		if ((code ^ 0x80000000) < (bound ^ 0x80000000))
		{
			range = bound;
			probs[index] = (short)(prob + ((2048 - prob) >>> 5));
			return 0;
		}
		else
		{
			range -= bound;
			code -= bound;
			probs[index] = (short)(prob - (prob >>> 5));
			return 1;
		}
	}

	// Decodes a bit tree. The return value will be in the range [0, probs.length - 1].
	public int decodeBitTree(final short[] probs)
		throws IOException
	{
        int index = 1;

		do
			index = (index << 1) | decodeBit(probs, index);
		while (index < probs.length);

		return index - probs.length;
	}

	public int decodeReverseBitTree(final short[] probs)
		throws IOException
	{
        int index = 1;
        int bitIndex = 0;
		int result = 0;

		do
		{
			final int bit = decodeBit(probs, index);
			index = (index << 1) | bit;
			// Bits land least significant first, so with 8 probabilities the three bits b0, b1, b2
			// give b0 | b1<<1 | b2<<2.
			result |= bit << bitIndex++;
		}
		while (index < probs.length);

		return result;
	}

	public int decodeDirectBits(int bitCount)
		throws IOException
	{
		int result = 0;

		// bitCount must be at least 1, because the do-while decodes one bit before testing the
		// count.
		do
		{
			normalize();

			range >>>= 1;
			// diffSign is 1 when code is below the halved range, giving bit 0 and leaving code
			// alone; otherwise range is subtracted from code and the bit is 1.
			int diffSign = code - range >>> 31;
			code -= range & (diffSign - 1);
			result = (result << 1) | (1 - diffSign);

		}
		while (--bitCount != 0);

		return result;
	}
	
} // class BufferedRangeDecoder
