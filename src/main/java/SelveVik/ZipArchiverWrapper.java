/*
 * Wraps a ZipArchiver, setting its defaults in the constructor, and relays the archiver's
 * callbacks to an optional ShareCallback. Each relay does nothing when no callback was given.
 */
package SelveVik;

public class ZipArchiverWrapper implements PasswordRequestListener
{
    private ZipArchiver parser = null;
    private ShareCallback listener = null;

    public ZipArchiverWrapper()
    {
        this(null);
    }

    public ZipArchiverWrapper(ShareCallback listener)
    {
        this(listener, null);
    }

    public ZipArchiverWrapper(ShareCallback listener, Object owner)
    {
        this.listener = listener;

        try
        {
            // The archiver gets this wrapper as listener, and as owner too unless another owner is
            // passed. initializing stays true while the defaults are applied.
            parser = new ZipArchiver(this, owner == null ? this : owner);
            parser.initializing = true;

            parser.onStatus(false);
            parser.setArchiveName("");
            parser.setCompressionLevel(4);
            parser.setCompressionMethod(0);
            parser.setMode(0);
            parser.makeDirectories("");
            ((ArchiveWriterBase) parser).setRootPath("");
            parser.setQuiet(true);
            parser.setPassword("");
            ((ArchiveWriterBase) parser).setRecurse(true);
            parser.setComment("");
        }
        catch (ProtocolException exception)
        {
        }

        // This runs after the catch, so initializing is cleared even when one of the setters
        // threw.
        parser.initializing = false;
    }

    public String escape(String text)
    {
        try
        {
            // Any ProtocolException from the lookup is rethrown wrapped in an ErrorCodeException.
            return parser.getConfigValueByName(text);
        }
        catch (ProtocolException e)
        {
            throw new ErrorCodeException(e);
        }
    }

    /**
     * The relays rename the callbacks: writeFlags goes to onStatus, writeCount to onCode,
     * writeCell to onRange, writeRow to onNames, onStatus to onCodeNames, and writeData to onData.
     * The boolean arrays are passed by reference, so the callback can set their elements for the
     * archiver to read.
     */
    @Override
    public void writeFlags(int event, boolean[] aborted)
    {
        if (listener != null)
        {
            listener.onStatus(event, aborted);
        }
    }

    @Override
    public void writeCount(int error)
    {
        if (listener != null)
        {
            listener.onCode(error);
        }
    }

    @Override
    public void writeCell(String s, int index, int length, String flags, boolean[] results)
    {
        if (listener != null)
        {
            listener.onRange(s, index, length, flags, results);
        }
    }

    @Override
    public void writeRow(String[] names, boolean[] action)
    {
        if (listener != null)
        {
            listener.onNames(names, action);
        }
    }

    @Override
    public void onStatus(int error, String[] names)
    {
        if (listener != null)
        {
            listener.onCodeNames(error, names);
        }
    }

    @Override
    public void writeData(byte[] data, String info, long progress, int count)
    {
        if (listener != null)
        {
            listener.onData(data, info, progress, count);
        }
    }
}
