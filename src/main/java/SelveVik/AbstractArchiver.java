package SelveVik;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shared base class for archiving components.
 */
abstract class AbstractArchiver extends ScriptSession 
{

    /**
     * Total byte count.
     */
    protected long bytesTotal = 0;

    /**
     * Current operation state. The values 2 and 3 mean the component is busy.
     */
    protected int state = 0;

    /**
     * The character encoding setting.
     */
    protected String encoding = "";

    /**
     * Set when the current operation has been aborted.
     */
    protected boolean aborted = false;

    /**
     * DeleteOnAbort flag. If set then the file being written is deleted
     * when the operation is aborted.
     */
    protected boolean deleteOnAbort = true;

    /**
     * CloseStreamAfterCompress setting.
     */
    protected boolean closeStreamAfterCompress = true;

    /**
     * CloseStreamAfterExtract setting.
     */
    protected boolean closeStreamAfterExtract = true;

    /**
     * WriteToFile flag. If set the data that is read is written to a file
     * on disk.
     */
    protected boolean writeToFile = true;

    /**
     * If true then the modified time of the output file will be set.
     */
    protected boolean preserveModifiedTime = true;

    /**
     * Optional output stream used as the destination.
     */
    protected OutputStream outputStream = null;

    /**
     * Optional input stream used instead of reading from a local file.
     */
    protected InputStream inputStream = null;

    /**
     * If set, the number of bytes read is compared with the number of bytes
     * that were initially available, and a mismatch is reported as an
     * unexpected end of the archive.
     */
    protected boolean checkAvailable = false;    

    /**
     * The fileHashAlgorithm setting.
     */ 
    protected String fileHashAlgorithm = "";

    /**
     * The CheckForFileLocks setting.
     */
    protected boolean checkForFileLocks = false;

    /** 
     * 0 means file separators are not slashes. 1 means file separators are
     * slashes. 2 means it is detected from the local file separator.
     */
    private int separatorMode = 2;

    /**
     * Default buffer size used to read data from files on disk and streams.
     */
    protected static int bufferSize = 4096;

    /**
     * The data of the last progress event, which carries none.
     */
    private static final byte[] finalChunk = new byte[0];

    /**
     * Reference to listener object.
     */
    DataSink listener = null;

    /** 
     * The file separator used by the local operating system. 
     */
    protected static char fileSeparator = File.separatorChar;

    /**
     * Default answer when asking whether an existing file may be overwritten.
     */
    protected boolean allowOverwrite = true;

    /**
     * Initial error status passed along with reported errors. If set,
     * reported errors do not throw unless a listener clears the status.
     */
    protected boolean debugFlag = false;

    /** 
     * If set, files marked as read only are deleted before being overwritten. 
     */
    protected boolean overwriteReadOnlyFiles = false;

    /** 
     * Compression level, from 0 to 6. Default value is 4.
     */
    protected int compressionLevel = 4;

    /** 
     * Streaming flag. If set the data that is read is passed on in data events.
     */
    protected boolean streaming = false;

    /** 
     * The number of bytes processed so far.
     */
    protected long bytesProcessed = 0;

    /**
     * The expected total number of bytes, used to compute progress. 0 if unknown.
     */
    protected long bytesExpected = 0;

    /** 
     * Path of the archive file.
     */
    protected String archiveName = "";


    /**
     *  Returns true while an operation is in progress.
     */
    protected boolean isBusy()
    {
        // The values 2 and 3 are the only busy states; any other value, including 0 after
        // resetState, lets setters and new operations proceed.
        return (state == 2 || state == 3);
    }

    /**
     * Returns true if the modified time of output files is set.
     */ 
    public boolean getPreserveModifiedTime()
    {
        return preserveModifiedTime;
    }

    /**
     * Returns true if the operation has been aborted.
     */
    public boolean isAborted()
    {
        return aborted;
    }

    /**
     * Creates a new archiver for the given owner.
     */
    public AbstractArchiver(Object owner)
    {
        // A timeout count of 0 is set for every archiver before any operation starts.
        super(owner); setTimeoutCount(0);
    }

    /**
     * Computes the file flags of the specified file.
     */
    protected int computeFileFlags(File file, boolean isDirectory)
    {
        return computeFileFlags(file, isDirectory, true);
    }

    /**
     * Computes the file flags of the specified file. If assumeDirectory is
     * false, whether the file is a directory is read from the file system.
     */
    protected int computeFileFlags(File file, boolean isDirectory, boolean assumeDirectory)
    {
        int flags = 0;
        // When assumeDirectory is true the caller's isDirectory is trusted, so no file system
        // lookup is made for entries that may not exist yet.
        if (!assumeDirectory)
        {
            isDirectory = file.isDirectory();
        }
        if (isDirectory) 
            flags |= 0x0010; // IsDirectory
        if (file.isHidden()) 
            flags |= 0x0002; // IsHidden
        // A file that does not exist also reports canWrite false, so it is flagged read only here.
        if (!file.canWrite()) 
            flags |= 0x0001; // IsReadOnly

        return flags;
    }

    /**
     * Sets the modification time of an extracted file, when times are preserved.
     */
    protected void applyFileTime(File file, long time)
    {
        if (preserveModifiedTime)
            file.setLastModified(time);
    }

    /**
     * Apply those flags that we can set on the file system.
     */
    protected void applyFileFlags(File file, int flags) throws IOException
    {
        // Only the read only bit can be applied; the directory and hidden bits are ignored because
        // the File API offers no setter for them.
        if ((flags & 0x0001) != 0)
        {
            file.setReadOnly();
        }
    }

    /**
     * Returns true if the data that is read is written to a local file.
     */
    public boolean isWriteToFile()
    {
        return writeToFile;
    }

    /**
     * Throws a <code>ProviderException</code> with the specified error code
     * and message.
     */
    protected void failWith(int errorCode, String errorMessage) throws ProviderException
    {
        checkBusy();
        throw new ProviderException(errorCode, errorMessage);
    }

    /**
     * Rethrows a <code>ProviderException</code>; any other exception is
     * wrapped in a <code>ProviderException</code>.
     */
    protected void handleError(Exception exception) throws ProviderException
    {
        checkBusy();

        if (exception instanceof ProviderException)
        {
            throw (ProviderException)exception;
        }
        else  throw new ProviderException(exception);
    }

    /**
     * Issue an error unless the listener changed the error status.
     */
    protected void confirmCell(String message, int errorCode, int columnOrdinal, String columnName) throws ProviderException
    {
        confirmCell(message, errorCode, columnOrdinal, columnName, false);
    }

    /**
     * Issue an error unless the listener changed the error status.
     */
    protected void confirmCell(String message, int errorCode, int columnOrdinal, String columnName, boolean changedOption) throws ProviderException
    {
        boolean[] errorStatusArray = new boolean[1];
        // The listener receives this as the initial status and may flip it; a value of true on
        // return suppresses the exception.
        errorStatusArray[0] = (debugFlag || changedOption);
        sendCell(message, errorCode, columnOrdinal, columnName, errorStatusArray);
        if (errorStatusArray[0] != true)
        {
            throw new ProviderException(errorCode, message);
        }
    }

    // The names the archivers call these by.
    protected void throwError(int errorCode, String errorMessage) throws ProviderException
    {
        failWith(errorCode, errorMessage);
    }

    protected void handleException(Exception exception) throws ProviderException
    {
        handleError(exception);
    }

    protected void raiseError(int errorCode, String errorMessage) throws ProviderException
    {
        failWith(errorCode, errorMessage);
    }

    protected void reportFailure(Exception exception) throws ProviderException
    {
        handleError(exception);
    }

    protected void fireDataEvent(byte[] buffer, int length, String filename, long bytesReadx)
    {
        writeChunk(buffer, length, filename, bytesReadx);
    }

    protected void writeBytes(byte[] buffer, int length, String filename, long bytesReadx)
    {
        writeChunk(buffer, length, filename, bytesReadx);
    }

    protected void beginEntry(int index, boolean[] flags)
    {
        sendFlags(index, flags);
    }

    protected void resolveBlock(int index, boolean[] flags)
    {
        sendFlags(index, flags);
    }

    protected void updateProgress(int timeoutMs) throws ProviderException
    {
        processEvents(timeoutMs);
    }

    protected void reportProgress(int timeoutMs) throws ProviderException
    {
        processEvents(timeoutMs);
    }

    boolean extractEntry(String desiredArchiveFileName, String tag, InputStream inputStream, long lastModifiedTime,
        int resultRow, boolean fileOpened, OutputStream outputStream) throws IOException, ProviderException
    {
        return processStream(desiredArchiveFileName, tag, inputStream, lastModifiedTime, resultRow, fileOpened, outputStream);
    }

    protected void reportEntryError(String message, int errorCode, int entryIndex, String name) throws ProviderException
    {
        confirmCell(message, errorCode, entryIndex, name);
    }

    protected void reportEntryError(String message, int errorCode, int entryIndex, String name, boolean changedOption) throws ProviderException
    {
        confirmCell(message, errorCode, entryIndex, name, changedOption);
    }

    private void checkBusy()
    {
    }

    /**
     * Uses the given bytes as the input and clears the archive name.
     */
    protected void isCrLfClean(byte[] ba) throws ProviderException
    {
        if (isBusy())
        {
            // Rebinding the input while an operation runs would mix two sources, so the call is
            // refused with error 125.
            failWith(125, "Component is busy.");
        }
        // resetState runs before the new stream is set so that any pending operation is closed
        // against the old input.
        resetState();
        inputStream = new ByteArrayInputStream(ba);
        // Clearing the archive name makes the byte array the only input source.
        archiveName = "";
    }

    /**
     * Specify the input stream to use.
     */
    public void setInputStream(InputStream value)
    {
        inputStream = value;
    }

    /**
     * Flushes and closes any pending operation and resets the state.
     */
    protected void resetState()
    {
        // Errors from closing are swallowed so that a reset always ends with state 0.
        if (state != 0) try
        {
            flushAndClose();
        } 
        catch (IOException e) 
        { 
            // ignore.
        } 

        state = 0;
    }

    /**
     * Finishes and closes the current operation.
     */
    protected abstract void flushAndClose() throws IOException;

    /**
     * Flushes and closes the current operation before passing the change on.
     */
    @Override public void onCloseChanged(boolean value)
    {
        // The pending operation is flushed only on the transition to closed; a repeated close, or
        // reopening, skips it.
        if (value == true && closed != true) try
        {
            flushAndClose();
        }
        catch (Exception e) 
        {
            // ignore.

        }
        super.onCloseChanged(value);
    }

    /**
     * Returns true if file separators are forward slashes. Unless the
     * FilenamesCaseSensitive setting says otherwise, this is detected from
     * the local file separator.
     */
    public boolean isFileSeparatorSlash()
    {
        if (separatorMode == 0)
        {
            return false;
        }
        else if (separatorMode == 1)
        {
            return true;
        }
        else return ('/' == fileSeparator);
    }

    /**
     *  Returns the number of bytes processed so far.
     */
    public long getBytesProcessed()
    {
        return bytesProcessed;
    }

    /**
     *  Sets the <code>BytesProcessed</code> property.
     */
    public void setBytesProcessed(long value)
    {
        bytesProcessed = value;
    }

    /**
     *  Returns the expected total number of bytes.
     */
    public long getBytesExpected()
    {
        return bytesExpected;
    }

    /**
     *  Sets the expected total number of bytes.
     */
    public void setBytesExpected(long value)
    {
        bytesExpected = value;
    }

    /**
     * Returns the compression level, from 0 to 6. Default value is 4.
     */
    public int getCompressionLevel()
    {
        return compressionLevel;
    }

    /**
     *  Sets the <code>CompressionLevel</code> property, limited to 0 to 6.
     */
    public void setCompressionLevel(int value) throws ProviderException
    {
        compressionLevel = value;
        // Out of range values are clamped rather than rejected; for example, 9 becomes 6 and -1
        // becomes 0.
        if (compressionLevel < 0)
        {
            compressionLevel = 0;
        }
        if (compressionLevel > 6)
        {
            compressionLevel = 6;
        }
    }

    /**
     * Sets whether existing files may be overwritten when extracting.
     */
    public void setOverwrite(boolean value)
    {
        allowOverwrite = value;
    }

    /**
     * Sets the initial error status used when errors are reported.
     */
    public void setDebugFlag(boolean debugFlag)
    { 
        this.debugFlag = debugFlag; 
    }

    /**
     * Sets the streaming flag. If set, the data that is read is passed on in
     * data events.
     */
    public void setStreaming(boolean streaming) throws ProviderException
    {
        if (isBusy())
        {
            failWith(125, "Component is busy.");
        }
        this.streaming = streaming;
    }

    /**
     *  Returns the streaming flag. See <code>setStreaming</code>.
     */ 
    public boolean isStreaming()
    {
        return this.streaming;
    }

    /**
     *  Sets the character encoding.
     */
    protected void setEncoding(String value)
    {
        encoding = value;
    }

    /**
     * Sets the path of the archive file.
     */
    public void setArchiveName(String archiveName) throws ProviderException
    {
        if (isBusy())
        {
            failWith(125, "Component is busy.");
        }
        this.archiveName = archiveName;
    }

    /**
     * Returns the path of the archive file.
     */
    public String getArchiveName() 
    {
        return this.archiveName;
    }


    /**
     * <p>
     *   Checks whether an output file may be written, and creates it unless
     *   it is already opened. If the file exists, the listener is asked
     *   whether it may be overwritten and may rename it.
     * </p>
     * 
     * @return True if the file is to be written.
     */
    boolean prepareFile(String[] names, int columnIndex, boolean fileOpened) throws IOException, ProviderException
    {
        int zipEntryOrdinal = 0;
        // names is an in and out array; the listener may replace names[0] with another path to
        // rename the output file.
        String filename = names[zipEntryOrdinal];

        boolean fileCreated;
        if (! (new File(names[zipEntryOrdinal])).exists())
        {
            fileCreated = true;
        }
        else
        {
            boolean[] acceptArray = new boolean[1];
            acceptArray[0] = allowOverwrite;
            sendRow(names, acceptArray);

            // A renamed file is always written; otherwise the listener's answer, which starts as
            // allowOverwrite, decides.
            fileCreated = (! filename.equals(names[zipEntryOrdinal]))
                        || acceptArray[0];
        }

        // The File is rebuilt from names[0] because the listener may have changed the path.
        File file = new File(names[zipEntryOrdinal]);
        if (file.exists() && fileCreated)
        {
            if (file.canWrite() == false)
            {
                if (overwriteReadOnlyFiles)
                {
                    // The delete result is not checked; if it fails, creating the file below
                    // raises the error.
                    file.delete();
                }
                else
                {
                    // fileCreated is set to false before confirmCell, so the file is skipped even
                    // when the listener suppresses the error.
                    fileCreated = false;
                    confirmCell("File " + names[zipEntryOrdinal] + " exists and is readonly.", 
                        112, columnIndex, names[zipEntryOrdinal]);
                }
            }
        }

        // Creating and closing the file here truncates it up front; when fileOpened is true the
        // file is left as it is so that appending continues.
        if (fileCreated  &&  !(fileOpened == true))
        {
            try
            {
                FileOutputStream fos = new FileOutputStream(names[zipEntryOrdinal]);
                fos.close();
            }
            catch (IOException ex)
            {
                confirmCell("Unable to write file: " 
                    +  ProviderException.describe(ex), 112, columnIndex, names[zipEntryOrdinal]);
                // Returns false even when the listener suppresses the error, so nothing is written
                // to a file that could not be opened.
                return false;
            }
        }

        return fileCreated;
    }


    /**
     * Prepares the archive file for output and creates its parent
     * directories. Without an archive name an output stream or streaming
     * is required.
     */
    protected boolean prepareOutput() throws IOException, ProviderException
    {
        if (isBusy())
        {
            failWith(125, "Component is busy.");
        }

        // Progress and the abort flag are reset on every new output, so a previous abort does not
        // carry over.
        bytesProcessed = 0;
        this.aborted = false;

        if (archiveName.equals(""))
        {
            // With no archive name, output must go to a stream or to data events; otherwise the
            // operation would produce nothing.
            if (outputStream == null && !streaming)
            {
                failWith(119, "No output would be produced. Specify an archive or enable streaming.");
            }
            return true;
        }

        try
        {
            String[] names = new String[1];
            names[0] = archiveName;
            boolean storex = prepareFile(names, 0, false);
            // The archive name is written back because the listener may have renamed it in
            // prepareFile.
            archiveName = names[0];

            if (storex)
            {
                createParentDirectories(archiveName);
            }
            return storex;
        }
        catch (java.io.IOException ex)
        {
            handleError(ex);
            return false;
        }
    }

    /**
     * Creates the parent directories of the given path if they do not exist.
     */
    protected void createParentDirectories(String compressedName) throws ProviderException
    {
        String directory = getParentPath(compressedName);
        // A bare file name has no parent, so there is nothing to create.
        if (directory == null || directory.length() == 0)
        {
            return;
        }
 
        if (new File(directory).exists() == false)
        {
            if (makeDirectories(directory) == false)
            {
                failWith(113, "Failed to create necessary directories.");
            }
        }
    }

    private boolean makeDirectories(String directory)
    {
        File file = new File(directory);
        return file.mkdirs();
    }

    /**
     * Copies the input stream to the named file or the given output stream,
     * raising data events along the way.
     *
     * @return False if nothing was written.
     */
    boolean processStream(String desiredArchiveFileName, String tag,
        InputStream inputStream, long lastModifiedTime, 
        int resultRow, boolean fileOpened,
        OutputStream outputStream) throws IOException, ProviderException
    {
        String actualName = desiredArchiveFileName;
        // With no file name and streaming off there is no destination for the data, so the entry
        // is skipped.
        if (actualName.equals("") && !streaming)
        {
            return false;
        }
        OutputStream out = outputStream;
  
        // A file is opened only when no caller stream is supplied; a caller stream takes priority
        // over writeToFile.
        if (actualName.equals("") == false 
        && writeToFile 
        && outputStream == null)
        {
            if (!this.archiveName.equals("")) 
            {
                File x = new File(actualName);
                File y = new File(this.archiveName);
                // Canonical paths are compared so that relative paths and . or .. segments cannot
                // reach the archive being read.
                String xc = x.getCanonicalPath();
                String yc = y.getCanonicalPath();
                if (xc.equals(yc))
                {
                    throw new IOException("Archive may not be overwritten when decompressing.");
                }
            }
          
            String[] names = new String[1];
            names[0] = actualName;
            boolean storex = prepareFile(names, resultRow, fileOpened);
            if (storex == false)
            {
                return false;
            }
            else actualName = names[0];
            // fileOpened selects append mode, so a file prepared earlier is continued rather than
            // truncated.
            out = new BufferedOutputStream(new FileOutputStream(actualName, fileOpened));
        }
    
        // Read rest of the data.
        
        int kilobytes;
        try
        {
            byte[] buffer = new byte[bufferSize];
            int bytesReadx = 0;
            int availx = 0;
            if (checkAvailable) 
            {
                availx = inputStream.available();
            }             
            // A read of 0 bytes also ends the loop, as well as -1.
            while ((kilobytes = inputStream.read(buffer, 0, buffer.length)) > 0)
            {
                // After an abort the rest of the input is read and discarded.
                if (aborted == true) 
                {
                    continue;
                }
             
                // A LengthProvider reports its own position, which can differ from the byte count
                // read here, so it replaces the running total.
                if (inputStream instanceof LengthProvider && !isStreamSource())
                {
                    bytesProcessed = ((LengthProvider)inputStream).getLength();
                }
                else 
                {
                    bytesProcessed += kilobytes;
                }
                
                if (streaming == false)
                {
                    // Without streaming only progress is reported; a null buffer carries no data.
                    writeChunk(null, 0, tag, bytesProcessed);
                }
                else 
                {
                    writeChunk(buffer, kilobytes, tag, bytesProcessed);
                }
          
                // Store in file even if Streaming flag set true.
                bytesReadx += kilobytes;
                if (out != null)
                {
                    out.write(buffer, 0, kilobytes);
                }
    
                // Pending events are handled after each chunk, which is how an abort set by a
                // listener takes effect during the loop.
                processEvents(0);
            }
            
            if (bytesExpected == 0)
            {
                // With an unknown total size no percentage can be computed, so one final 100
                // percent event is sent here.
                sendData(finalChunk, tag, 0, 100);
            }
       
            // Truncated archive data.
            if (checkAvailable && bytesReadx != availx && aborted != true)
            {
                boolean[] resultArray = new boolean[1];
                resultArray[0] = false;
                String msg = "Unexpected EOF in archive.";
                sendCell(msg, 156, resultRow, actualName, resultArray);
                if (resultArray[0] == false) 
                {
                    failWith(156, msg);
                }
            }
        }
        catch (java.lang.Exception e)
        {
            try 
            {
                // A stream supplied by the caller is never closed here; only a file stream opened
                // by this method is closed.
                if (out != null && outputStream == null) 
                {
                    out.close();
                }
            }
            catch (Exception ee) 
            {
                // ignore.
            }     
            handleError(e);
        }
    
        try 
        {
            // These stream types are left open because they still wrap the archive after this
            // entry.
            if (!(inputStream instanceof GzipDecompressor) && !(inputStream instanceof ArchiveInputStream))
            {
                inputStream.close();
            }
        }
        catch (ProviderException ex)
        {
            try 
            {
                if (out != null && outputStream == null) 
                {
                    out.close();
                }
            }     
            catch (Exception ee) 
            {
                // ignore.
            }     
            // Error 127 is raised on close, when the checksum is verified; it is only reported if
            // the operation was not aborted.
            if (ex.getErrorCode() != 127)
            {
                throw ex;
            }
            else if (aborted != true) 
            {
                confirmCell("The CRC checksum is incorrect.", 127, resultRow, actualName); 
            }
        }
    
        if (actualName.equals("") == false 
        && writeToFile 
        && outputStream == null)
        {
            // The file is closed before it is deleted or its date set, so the final write does not
            // overwrite the new timestamp.
            out.close();
       
            // A partial file is removed after an abort when DeleteOnAbort is set; its date is not
            // set in that case.
            if (aborted == true && deleteOnAbort == true)
            {
                try
                {
                    (new File(actualName)).delete();
                }
                catch (Exception e) 
                {
                    // ignore.
                }       
            }
            else if (preserveModifiedTime == true)
            try
            {
                boolean success = (new File(actualName)).setLastModified(lastModifiedTime);
                if (success != true)
                {
                    confirmCell("Unable to set file date.", 128, resultRow, actualName);
                }
            }
            catch (Exception e)
            {
                confirmCell("Unable to set file date.", 128, resultRow, actualName);
            }
        }
        return true;
    }

    /**
     * Gets or sets the named setting. Settings not handled here are passed
     * to the base class.
     */
    @Override
    protected String getConfigValue(ConfigSetting property) throws ProviderException
    {
        // A bare property returns the current value; a property with a value sets it and returns
        // an empty string.
        if (property.matchesName("encoding"))
        {
            if (property.isBare())
            {
                return this.encoding;
            }
            setEncoding(property.getValue());
            return "";
        }
        else if (property.matchesName("overwritereadonlyfiles"))
        {
            if (property.isBare())
            {
                return overwriteReadOnlyFiles + "";
            }
            this.overwriteReadOnlyFiles = property.getBoolean();
            return "";
        }
        else if (property.matchesName("DeleteOnAbort"))
        {
            if (property.isBare())
            {
                return deleteOnAbort + "";
            }
            this.deleteOnAbort = property.getBoolean();
            return "";
        }
        else if (property.matchesName("CloseStreamAfterCompress"))
        {
            if (property.isBare())
            {
                return closeStreamAfterCompress + "";
            }
            this.closeStreamAfterCompress = property.getBoolean();
            return "";
        }
        else if (property.matchesName("CloseStreamAfterExtract"))
        {
            if (property.isBare())
            {
                return closeStreamAfterExtract + "";
            }
            this.closeStreamAfterExtract = property.getBoolean();
            return "";
        }
        else if (property.matchesName("WriteToFile"))
        {
            if (property.isBare())
            {
                return writeToFile + "";
            }
            this.writeToFile = property.getBoolean();
            return "";
        }
        else if (property.matchesName("PreserveModifiedTime"))
        {
            if (property.isBare())
            {
                return preserveModifiedTime + "";
            }
            this.preserveModifiedTime = property.getBoolean();
            return "";
        }
        else if (property.matchesName("fileHashAlgorithm"))
        {
            if (property.isBare())
            {
                return fileHashAlgorithm + "";
            }
            this.fileHashAlgorithm = property.getValueString();
            return "";
        }
        else if (property.matchesName("CheckForFileLocks"))
        {
            if (property.isBare())
            {
                return checkForFileLocks + "";
            }
            this.checkForFileLocks = property.getBoolean();
            return "";
        }
        else if (property.matchesName("FilenamesCaseSensitive"))
        {
            if (property.isBare())
            {
                return separatorMode + "";
            }
            // FilenamesCaseSensitive sets the separator mode used by isFileSeparatorSlash.
            this.separatorMode = property.getInt();
            return "";
        }
        else return super.getConfigValue(property);
    }

    /**
     *  Sends a chunk of data with its progress to the listener.
     */
    public void writeChunk(byte[] buffer, int kilobytes, String filename, long bytesReadx)
    {
        long progress = 0;
        if (bytesExpected != 0)
        {
            // For example, 2048 of 8192 expected bytes gives 25; 100 is multiplied first so
            // integer division does not round to 0.
            progress = (100 * bytesReadx) / bytesExpected;
        }
        // A short chunk is copied to an exact length array, so listeners can use buffer.length; a
        // count of 0 passes the buffer as is.
        if (kilobytes != 0 && kilobytes < buffer.length)
        {
            byte[] buffer2 = new byte[kilobytes];
            System.arraycopy(buffer, 0, buffer2, 0, kilobytes);
            buffer = buffer2;
        }
        sendData(buffer, filename, bytesReadx, (int)progress);
    }

    /**
     * Passes data to the listener.
     */
    protected void sendData(byte[] buffer, String filename, long bytesReadx, int progress)
    {
        if (listener != null)
        {
            listener.writeData(buffer, filename, bytesReadx, progress); 
        }
    }

    public void sendRow(String[] outputStrings, boolean[] outputBooleans)
    {
        if (listener != null)
        {
            listener.writeRow(outputStrings, outputBooleans);       
        }    
    }

    public void sendCell(String message, int errorCode, int columnOrdinal,
        String filename, boolean[] outputBooleans)
    {
        if (listener != null) 
        {
            listener.writeCell(message, errorCode, columnOrdinal, filename, outputBooleans);
        }    
    }

    public void sendFlags(int columnOrdinal, boolean[] outputBooleans) 
    {
        if (listener != null)
        {
            listener.writeFlags(columnOrdinal, outputBooleans);
        }
    }

    public void setListenerEvent(int symbolicEventOrdinal)
    {
        if (listener != null)
        {
            listener.writeCount(symbolicEventOrdinal);
        }
    }

 
    /**
     * Converts a String from a 'common format' to the local format by 
     * replacing all occurances of '/' characters with the local file 
     * separator character.
     */
    protected String toPlatformSeparators(String filename)
    {
        return filename.replace('/', fileSeparator);
    }

    /**
     * Converts a String from the local format to a common format
     * by replacing all occurances of the local file separator character 
     * with a '/' character.
     */
    protected String toArchiveSeparators(String filename)
    {
        // Everything up to the last colon is dropped, so "C:\dir\a.txt" becomes "/dir/a.txt" on a
        // backslash platform.
        int index = filename.lastIndexOf(':');

        // Drop everything up to the last colon, such as a drive letter.
        if (index != -1)
        {
            filename = filename.substring(index + 1);
        }
        return filename.replace(fileSeparator, '/');
    }

    /**
     * The method is guaranteed to return at least an empty string.
     */
    protected String getParentPath(String filename)
    {
        int lastSlash = lastSeparatorIndex(filename);
        // A separator at index 0 is the root, for example "/a" gives "/".
        if (lastSlash == 0)
        {
            return filename.substring(0, 1);
        }
        else if (lastSlash == -1) 
        {
            return "";
        }
        else if (lastSlash > 1 && filename.charAt(lastSlash - 1) == ':')
        {
            return filename.substring(0, lastSlash + 1);
        }
        else return filename.substring(0, lastSlash);
    }

    /**
     *  Returns the path with escaped brackets unescaped.
     */
    protected String unescapeBrackets(String filename)
    {
        return filename.replace("\\[", "[").replace("\\]", "]");
    }

    /**
     * Returns the part of the path after the last separator.
     */
    protected String getFileName(String filename)
    {
        int lastSlash = lastSeparatorIndex(filename);
        if (lastSlash == -1) 
        {
            return filename;
        }
        else return filename.substring(lastSlash + 1);
    }

    protected int lastSeparatorIndex(String filename) 
    {
        // Both separators are accepted on every platform, so archive paths and local paths split
        // the same way.
        int lastBackSlash = filename.lastIndexOf('\\');
        int lastForwardSlash = filename.lastIndexOf('/');
        if (lastBackSlash > lastForwardSlash) 
        {
            lastForwardSlash = lastBackSlash;
        }
        return lastForwardSlash;
    }

    /**
     *  Returns <code>true</code> if the stream may be considered the original
     *  source of the data.
     */
    protected boolean isStreamSource()
    {
        // Subclasses return true when the stream is the original data, so bytes read are counted
        // instead of a LengthProvider length being used.
        return false;
    }
}
