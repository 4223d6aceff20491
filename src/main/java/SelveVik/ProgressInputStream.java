package SelveVik;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an input stream and reports the progress while it is being read.
 */
class ProgressInputStream extends InputStream {
	private InputStream wrapped;
	private long totalSize;
	private int start;
	private int end;
	private long bytesRead = 0;
	private long lastProgressAt = 0;
	private long progressInterval;
	private ContentSource notifier;
	private Object syncObj;

	/**
	 * Wraps the specified input stream and reports the progress the reader has
	 * made.
	 * 
	 * @param in
	 *            the input stream to wrap.
	 * @param filesize
	 *            the total size of the stream.
	 * @param startPercent
	 *            the percent complete at the start of this stream.
	 * @param endPercent
	 *            the percent complete at the end of this stream.
	 * @param createNotifier
	 *            the notifier that receives the progress.
	 * @param syncObj
	 *            the object used to synchronize progress reporting.
	 */
	ProgressInputStream(InputStream in, long filesize, int startPercent,
			int endPercent, ContentSource createNotifier, Object syncObj) {
		wrapped = in;
		totalSize = filesize;
		start = startPercent;
		end = endPercent;
		notifier = createNotifier;
		this.syncObj = syncObj;
		// progressInterval is the number of bytes per percent point. For example, 1000 bytes over
		// 10 to 20 percent gives 100. An empty or reversed range uses 1000000.
		progressInterval = end > start ? totalSize / (end - start) : 1000000;
	}

	/**
	 * The end-of-stream value -1 from read is added as well, so the count can drift by one for
	 * each call at end of stream.
	 */
	private void increaseReadCount(int bytesRead) {
		this.bytesRead += bytesRead;
		if (this.bytesRead - lastProgressAt > progressInterval) {
			synchronized (syncObj) {
				if (totalSize != 0) {
					// Scales the bytes read into the start..end range. For example, 500 of 1000
					// bytes over 10..20 reports 15. A zero total size skips the report.
					notifier.setProgress(start + (int) ((this.bytesRead * (end - start)) / totalSize));
				}
				lastProgressAt = this.bytesRead;
			}
		}
	}

	/** {@inheritDoc} */
	public int read() throws IOException {
		int b = wrapped.read();
		increaseReadCount(1);
		return b;
	}

	/** {@inheritDoc} */
	public int read(byte[] b) throws IOException {
		int read = wrapped.read(b);
		increaseReadCount(read);
		return read;
	}

	/** {@inheritDoc} */
	public int read(byte[] b, int off, int len) throws IOException {
		int read = wrapped.read(b, off, len);
		increaseReadCount(read);
		return read;
	}

	/** {@inheritDoc} */
	public long skip(long n) throws IOException {
		long skipped = wrapped.skip(n);
		// Adds the number requested, not the number actually skipped, and sends no progress
		// report.
		bytesRead += n;
		return skipped;
	}

	/** {@inheritDoc} */
	public void close() throws IOException {
		wrapped.close();
	}

}
