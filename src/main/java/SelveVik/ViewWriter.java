package SelveVik;

/**
 * Collects view definitions as one JSON object and writes it to the key file on close.
 */
class ViewWriter extends CachedLookup
{

    // Member variables

    StringBuilder buffer;


    // Constructors

    public ViewWriter(String path, ConnectionLogger logger)
    {
        // Setup the base cached lookup.
        super(path, logger);
    }


    // Methods

    public void open() throws CodedException2
    {
        // Get the lookup resource.
        LockWrapper lookup = this.lookup();
        // Take the write lock (ViewFileLoader reads under the read lock).
        lookup.lockWrite();
        // Do we have a string builder instance?
        if (buffer == null)
            buffer = new StringBuilder();
        else
            buffer.setLength(0);
    }

    /**
     * With content, the file is replaced; with none, an existing file is removed. The lookup is
     * released either way, also when the write fails.
     */
    public void close() throws CodedException2
    {
        // Do we have any content to write?
        if (buffer != null && buffer.length() > 0)
        {
            // Close the JSON object.
            buffer.append(StringUtil.lineSeparator).append("}");
            // Dump the content blocks to file.
            // Does the file already exist?
            if (StringUtil.exists(key))
                // Remove the file.
                StringUtil.deleteFile(key);
            // Write the data to file.
            try
            {
                ProtectedFileIO.writeFile(EncryptionSettings.DEFAULT, buffer.toString(), key, 2, false);
            }
            catch (CodedException2 ex)
            {
                if (owner != null)
                    owner.logMessage(1, Messages.VIEW_WRITER, "[UserDefinedViewWriter] Closing the user defined view failed. Error: {0}",
                        StringUtil.getMessage(ex));
                // Release the lookup, then rethrow after logging.
                release();
                throw ex;
            }
            // Free up the buffer.
            buffer.setLength(0);
        }
        else if (StringUtil.exists(key))
           // Remove the file.
           StringUtil.deleteFile(key);
        release();
    }

    /**
     * Releases the lookup.
     */
    private void release()
    {
        try
        {
            lookup().unlockWrite();
        }
        catch (CodedException2 ex)
        {
            // Release failures are only logged, not thrown.
            if (owner != null)
                owner.logMessage(3, Messages.VIEW_WRITER, "[UserDefinedViewWriter] Closing the user defined view failed. Error: {0}",
                    StringUtil.getMessage(ex));
        }
    }

    /**
     * Requires open to have run first, since buffer starts null; close adds the closing brace.
     */
    public void writeView(String viewName, String queryText)
    {
        // Do we have a leading view?
        if (buffer.length() == 0)
            // Add the start of the JSON object.
            buffer.append("{").append(StringUtil.lineSeparator);
        else
            // Terminate the previous view.
            buffer.append(",").append(StringUtil.lineSeparator);
        // Add the view to the buffer.
        buffer.append("\t").append(StringUtil.toJsonString(viewName)).append(":{").append(StringUtil.lineSeparator);
        buffer.append("\t\t\"query\":").append(StringUtil.toJsonString(queryText)).append(StringUtil.lineSeparator);
        buffer.append("\t}");
    }

}
