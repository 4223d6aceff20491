/*
 * Drives the extraction side of an archive through stream callbacks: it keeps one selection flag
 * per archive entry, and for each entry decides whether to skip it, create its directory or open
 * an output file under the root path. The expected call order is openStream, then any number of
 * write calls, then setOption, which finishes the entry. The fields outputStream and outputFile
 * carry the current entry's file across those calls. The archive object is shared by all of them
 * for byte counters, abort state and listener notifications.
 */
package SelveVik;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * ArchiveExtractCallback implementation. 
 * Used in extracting operations - receives handlers for output streams.
 *
 */
class ArchiveExtractCallback implements StreamSink {
    private SevenZipArchiver archive = null;
    /**
     * Backing store for the put/get byte-array callbacks; it plays no part in entry extraction.
     */
    private ByteArrayStore byteStore = new ByteArrayStore();
    /**
     * Stream for the current entry; set by openStream, closed and nulled by setOption, and closed
     * on abort in write.
     */
    private OutputStream outputStream = null;
    /**
     * One flag per entry, index-aligned with archive.getEntries().
     */
    private BooleanList selections = new BooleanList();
    /**
     * File of the current entry, used to delete a partial file on abort and to apply time and
     * attributes in setOption.
     */
    private File outputFile = null;
    
    /**
     *  Constructor.
     *
     *  @param sevenZ The archive.
     */
    public ArchiveExtractCallback(SevenZipArchiver sevenZ) {
        archive = sevenZ;

        // Pre-fills one false flag per entry so that setBoolean/getFlag have a slot for every
        // index; nothing is selected until selectAll or setSelected.
        for (int i = 0; i < sevenZ.getEntries().size(); i++) {
            selections.add(false);
        }
    }

    /**
     *  Selects all the items.
     */
    public void selectAll() {
        for (int i = 0; i < archive.getEntries().size(); i++) {
            selections.setBoolean(i, true);
        }
    }

    /**
     *  Selects or unselects a specific item.
     *
     *  @param index
     *  @param selected  true if the item is selected.
     */
    public void setSelected(int index, boolean selected) {
        selections.setBoolean(index, selected);
    }

    /**
     *  Checks whether an item is selected.
     *
     *  @param index
     *  @return true if the item is selected.
     */
    @Override
    public boolean hasOption(int index) {
        return selections.getFlag(index);
    }

    /**
     *  Computes the total size (needed for notifications).
     */
    public void computeTotalSize() {
        ((AbstractArchiver)archive).setBytesExpected(0);
        // Resets both counters and then sums the sizes of selected entries only, e.g. sizes 10, 20
        // and 30 with entries 0 and 2 selected give an expected total of 40.
        archive.setBytesProcessed(0);

        for (int i = 0; i < archive.getEntries().size(); i++) {
            SevenZipArchiverEntry entry = (SevenZipArchiverEntry)archive.getEntries().get(i);

            if (selections.getFlag(i)) {
                ((AbstractArchiver)archive).setBytesExpected(archive.
                    getBytesExpected() + entry.getSize());
            }
        }
    }

    /**
     *  Opens the stream.
     *
     *  @param index
     *  @param isDir  true If the entry is a directory.
     *  @return The stream. Null, if the file shall not be written.
     */
    @Override
    public OutputStream openStream(int index, boolean isDir) {
        // get the entry from the archive
        SevenZipArchiverEntry entry = (SevenZipArchiverEntry)archive.getEntries().elementAt(
            index);

        // open the entry only if selected
        boolean skip = !selections.getFlag(index);
        // A one-element array lets beginEntry overwrite the skip decision.
        boolean[] result = { skip };
        
        // notify
        ((AbstractArchiver)archive).beginEntry(index, result);
        
        // The listener asked to skip; a selected entry's size still counts as processed, so
        // progress can reach the total computed from the selected entries.
        if (result[0]) {
            if (!skip) {
                archive.setBytesProcessed(archive.getBytesProcessed() + entry.getSize());
            }

            return null;
        }

        // Reached only when the listener cleared the skip of an unselected entry; its size is
        // added to the processed bytes here.
        if (skip) {
            archive.setBytesProcessed(archive.getBytesProcessed() + entry.getSize());
        }

        // Drops the directory part so the entry is written by file name alone.
        if(archive.getExtractFilesOnly()) {
            entry.setPath(archive.getFileName(entry.getPath()));
        }

        // create the folder if a directory
        if (isDir) {
            if (entry.getPath().length() > 0) {
                // Directories are created only when a root path is set; an empty entry path
                // creates nothing.
                if (archive.getRootPath().length() > 0) {
                    String filePath = archive.getRootPath() +
                        entry.getPath();

                    // Canonical containment check, so an entry path such as one with ".." segments
                    // cannot create folders outside the root.
                    if (!isInsideOutputDirectory(filePath)) {
                        throw new ProviderException(
                            "The entry path is outside the output directory.");
                    }

                    // mkdirs runs only for missing folders; its failure goes to throwError with
                    // code 113.
                    if (!new File(filePath).exists()) {
                        boolean ok = new File(filePath).mkdirs();

                        if (!ok) {
                            archive.throwError(113,
                                "Failed to create necessary directories.");
                        }
                    }
                }
            }
        } else {
            // In memory mode no file is opened; write forwards the data through writeEntryData
            // instead.
            if (!archive.isWriteToFile()) {
                return null;
            }

            // open an handle for writing
            outputFile = resolveOutputFile(index);

            // Null means prepareFile declined the file, so the entry gets no stream.
            if (outputFile != null) {
                try {
                    outputStream = new FileOutputStream(outputFile);
                    // Passes no data (null, 0, 0) once the file is open and before the stream is
                    // handed back.
                    archive.writeEntryData(index, null, 0, 0);

                    return outputStream;
                } catch (FileNotFoundException e) {
                    throw new ProviderException(e);
                }
            }
        }

        return null;
    }

    /**
     * Joins the root path and entry path, checks containment, creates parent folders, then lets
     * prepareFile rename or refuse the file; returns null on refusal.
     */
    private File resolveOutputFile(int index) {
        String canonicalPath = ((SevenZipArchiverEntry)archive.getEntries().elementAt(
                index)).getPath();

        // An empty entry path skips the root prefix and the containment check.
        if (!canonicalPath.equals("")) {
            if (archive.getRootPath().length() > 0) {
                canonicalPath = archive.getRootPath() + canonicalPath;

                if (!isInsideOutputDirectory(canonicalPath)) {
                    throw new ProviderException(
                        "The entry path is outside the output directory.");
                }
            }
        }

        archive.createParentDirectories(canonicalPath);

        String[] names = new String[1];
        names[0] = canonicalPath;

        try {
            if (!archive.prepareFile(names, index, false)) {
                return null;
            }
        } catch (IOException e) {
            throw new ProviderException(e);
        }

        canonicalPath = names[0];

        return new File(canonicalPath);
    }

    /**
     * Canonicalizes both paths; the trailing separator stops a sibling with the same prefix
     * passing, e.g. base /out accepts /out and /out/a but rejects /outside/a.
     */
    private boolean isInsideOutputDirectory(String path) {
        try {
            String base = new File(archive.getRootPath()).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;

            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            // A canonicalization failure aborts the entry as a ProviderException.
            throw new ProviderException(e);
        }
    }

    /**
     *  write callback. Counts and forwards the bytes read; aborts when requested.
     *
     *  @param index
     *  @param data
     *  @param offset
     *  @param length
     */
    @Override
    public void write(int index, byte[] data, int offset, int length) {
        if (archive != null) {
            // Bytes count only when a file is open or data goes to memory, so entries whose stream
            // was declined add nothing here.
            if ((outputStream != null) || !archive.isWriteToFile()) {
                archive.setBytesProcessed(archive.getBytesProcessed() + length);
            }

            // Only selected entries notify the archive: in memory mode with the data, in file mode
            // with an empty call.
            if (selections.getFlag(index)) {
                if (!archive.isWriteToFile()) {
                    archive.writeEntryData(index, data, offset, length);
                } else {
                    archive.writeEntryData(index, null, 0, 0);
                }
            }

            archive.reportProgress(0);

            // on abort close and remove the partly written file
            if (archive.isAborted()) {
                // On abort the partial file is closed and deleted, and UserAbortException ends the
                // extraction.
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        throw new ProviderException(e);
                    }
                }

                if (outputFile != null) {
                    outputFile.delete();
                }

                throw new UserAbortException("User aborted.");
            }
        }
    }

    /**
     * Closes the stream before the CRC check and the metadata steps, so the file content is
     * complete before its time and attributes are set.
     */
    @Override
    public void setOption(int index, int status) {
        if(outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            } catch (IOException e) {
                throw new ProviderException(e);
            }
        }
        
        SevenZipArchiverEntry entry = (SevenZipArchiverEntry) archive.getEntries().elementAt(index);

        // Metadata is applied only when a file was opened; after an abort outputFile is left as
        // is.
        if (outputFile != null) {
            if (!archive.isAborted()) {
                // Check the crc 
                int crc = (int) (entry.getCrc() & 0xFFFFFFFF);

                // A stored CRC of 0 is treated as absent; otherwise it must equal the status
                // passed in.
                if(crc != 0 && crc != status) {
                    throw new ProviderException("The CRC check is incorrect.");
                }
                
                // Set last modified date
                if(archive.getPreserveModifiedTime()) {
                    try {
                        long setTime = entry.getLastModified();
    
                        // A zero time is skipped; a failure is only reported as entry error 128,
                        // not thrown, as are exceptions caught below.
                        if(setTime != 0 && !outputFile.setLastModified(setTime)) {
                            archive.reportEntryError("Unable to set file date.",
                                128, index, entry.getPath());
                        }
                    } catch (Exception e) {
                        archive.reportEntryError("Unable to set file date.", 128,
                            index, entry.getPath());
                    }
                }
                
                // set the file attributes
                try {
                    archive.applyFileFlags(outputFile, entry.getAttributes());
                } catch (IOException e) {
                    throw new ProviderException(e);
                }

                // Cleared so that an abort during a later entry cannot delete this finished file.
                outputFile = null;
            }
        }

        // Finish current entry
        archive.setListenerEvent(index);
    }
    
    @Override
    public String keyAt(int i) {
        // Returns the same value for every index.
        return archive.getCanonicalPaths();
    }
    
    @Override
    public void put(String key, byte[] data) {
    	byteStore.put(key, data);
    }
    
    @Override
    public byte[] get(String key) {
    	return byteStore.get(key);
    }
}
