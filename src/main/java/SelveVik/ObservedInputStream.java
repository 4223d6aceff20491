/*
 * Wraps an input stream and passes every byte successfully read to a FileLogger, keyed by the
 * stream name, before handing the result to the caller. A non-empty message prefix is logged once
 * at construction. Logging is skipped whenever the observer is null.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

class ObservedInputStream extends InputStream
{
    private String streamName = "";
    private FileLogger observer = null;
    private InputStream source = null;
    private boolean closeSource = true;
    private byte[] singleByte = new byte[1];

    /**
     * Constructor with defaults.
     */
    public ObservedInputStream(InputStream stream, FileLogger observer, String streamName)
    {
        this(stream, observer, streamName, null, true);
    }

    /**
     * Constructs an InputStream with debugging capability.
     */
    public ObservedInputStream(InputStream source, FileLogger observer, String streamName,
                               String messagePrefix, boolean closeSource)
    {
        this.source = source;
        this.observer = observer;

        // A null name becomes an empty string, so the observer always receives a non-null key.
        this.streamName = (streamName == null) ? "" : streamName;
        this.closeSource = closeSource;

        if (this.observer != null)
        {
            if (messagePrefix != null && messagePrefix.length() > 0)
            {
                this.observer.writeString(this.streamName, messagePrefix);
            }
        }
    }

    @Override
    public int available() throws IOException
    {
        return this.source.available();
    }

    @Override
    public int read() throws IOException
    {
        int ch = this.source.read();

        if(ch != -1)
        {
            // The byte is masked to its low eight bits and stored in a reused one-byte buffer, so
            // writeRange can log it without allocating each time.
            this.singleByte[0] = (byte)(ch & 0x00FF);

            if(this.observer != null)
            {
                this.observer.writeRange(this.streamName, this.singleByte, 0, 1);
            }
        }

        return ch;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int count = this.source.read(b, off, len);
        // A count of -1 at end of stream, or 0 for a zero-length request, logs nothing.
        if (count > 0)
        {
            if (this.observer != null)
            {
                this.observer.writeRange(this.streamName, b, off, count);
            }
        }
        return count;
    }

    @Override
    public void close() throws IOException
    {
        // The source is closed when closeSource is set, or when it is itself an
        // ObservedInputStream even with closeSource unset. An IOException from it is caught and
        // not rethrown.
        if (this.closeSource || this.source instanceof ObservedInputStream)
        {
            try
            {
                this.source.close();
            }
            catch (IOException e)
            {
                // Exception closing
            }
        }
    }
}
