package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes a whole stream as LZMA (lc 3, lp 0, pb 2, no end marker: the size is kept elsewhere) and
 * writes the five property bytes of the LZMA format: (pb * 5 + lp) * 9 + lc, then the dictionary
 * size little-endian.
 */
class LzmaStreamEncoder
{
	private static final int LC = 3;
	private static final int LP = 0;
	private static final int PB = 2;

	// The range coder's buffer; it is emptied whenever a chunk of symbols is coded.
	private static final int BUFFER_SIZE = 64 << 10;

	private int dictionarySize = 1 << 22;
	private int fastBytes = 32;

	/**
	 * Sizes from 1 byte to 512 MiB are taken; false leaves the size as it was.
	 */
	public boolean setDictionarySize(int size)
	{
		if (size < 1 || size > (1 << 29))
			return false;
		dictionarySize = size;
		return true;
	}

	/**
	 * The match length at which the search stops, from 5 to 273; false leaves it as it was.
	 */
	public boolean setFastBytes(int count)
	{
		if (count < 5 || count > 273)
			return false;
		fastBytes = count;
		return true;
	}

	/**
	 * Codes all of in to out. The sizes are not needed by the coder; a known input size above 0 lets
	 * progress report a percentage.
	 */
	public void encodeStream(InputStream in, OutputStream out, long inSize, long outSize,
			ArchiveProgressListener progress) throws IOException
	{
		BufferedRangeEncoder rc = new BufferedRangeEncoder(BUFFER_SIZE);
		// 20 is the binary tree match finder.
		LzmaEncoder lzma = new OptimalEncoder(rc, PB, LP, LC, dictionarySize, 0, fastBytes, 20, 0);
		LzEncoder lz = lzma.matchFinder;
		byte[] buf = new byte[BUFFER_SIZE];
		long done = 0;
		int read;

		while ((read = in.read(buf, 0, buf.length)) > 0)
		{
			int off = 0;
			while (off < read)
			{
				off += lz.feed(buf, off, read - off);
				encodeAvailable(lzma, rc, out);
			}
			done += read;
			if (progress != null)
				progress.onProgress(done, inSize > 0 ? (int) Math.min(100, done * 100 / inSize) : 0);
		}

		lz.markFinished();
		encodeAvailable(lzma, rc, out);
		rc.flush();
		rc.writeTo(out);
		out.flush();
	}

	private static void encodeAvailable(LzmaEncoder lzma, BufferedRangeEncoder rc, OutputStream out) throws IOException
	{
		// encodeChunk stops when the buffer or the chunk count is full (true) or input runs short.
		while (lzma.encodeChunk())
		{
			rc.drainTo(out);
			lzma.resetUncompressedSize();
		}
		rc.drainTo(out);
		lzma.resetUncompressedSize();
	}

	/**
	 * Writes the five property bytes.
	 */
	public void writeTo(OutputStream out) throws IOException
	{
		out.write((PB * 5 + LP) * 9 + LC);
		for (int i = 0; i < 4; i++)
			out.write(dictionarySize >>> (8 * i));
	}
}
