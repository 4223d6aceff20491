/*
 * Reads a 7z archive through a FileStore and exports all or selected entries, mirroring the
 * archive's records as SevenZipArchiverEntry objects. initialize opens the archive, fills the
 * entry list from its records and closes the stream again. runOperation then reattaches a stream
 * through startOperation, picks entries, exports them and closes through finishOperation. The
 * archive comes from an input stream, an in-memory byte array or a named file, and is cached in
 * archiveStream until closed. Options are read and written by name through getConfigValue.
 */
package SelveVik;

import java.io.IOException;
import java.util.Vector;

public class SevenZipArchiver extends ArchiveWriterBase implements ByteWriter {
    private boolean appendEnabled = true;
    private boolean compressionEnabled = true;
    private boolean encryptionEnabled = false;
    private String tempPath = "";
    /**
     * In-memory archive used when no input stream is set; setArchiveName clears it so a new file
     * name takes effect.
     */
    private byte[] archiveBytes = null;
    private int flags = 0;
    private SeekableInput archiveStream = null;
    /**
     * Null until an archive is opened, and again after closeArchiveStream. startOperation uses
     * this to choose between opening afresh and reattaching the stream.
     */
    private FileStore archiveWriter;
    private boolean inheritPermissions = false;
    /**
     * Set through setCanonicalPaths and read through getCanonicalPaths; a null argument is stored
     * as the empty string. It is passed to the store on open and to each entry.
     */
    private String password = "";
    private boolean beginFileOnUpdate = true;

    @Override
    public void writeSlice(byte[] bArr, int i, int i2) {
        // The range is copied so the caller may reuse its buffer after the call. A length of 0 or
        // less sends EMPTY_BYTES, and a null buffer stays null.
        if (bArr != null) {
            if (i2 > 0) {
                byte[] copy = new byte[i2];
                System.arraycopy(bArr, i, copy, 0, i2);
                bArr = copy;
            } else {
                bArr = EMPTY_BYTES;
            }
        }
        writeChunk(bArr, i2, this.archiveName, this.bytesProcessed);
    }

    public void writeEntryData(int i, byte[] bArr, int i2, int i3) {
        // Unlike writeSlice, a non-positive length passes the original array rather than
        // EMPTY_BYTES. An index outside the entry list reports an empty name.
        if (bArr != null && i3 > 0) {
            byte[] copy = new byte[i3];
            System.arraycopy(bArr, i2, copy, 0, i3);
            bArr = copy;
        }
        String str = "";
        if (i >= 0 && i < this.entries.size()) {
            str = ((FileSystemEntry) this.entries.get(i)).getName();
        }
        writeChunk(bArr, i3, str, this.bytesProcessed);
    }

    public void setCanonicalPaths(String str) throws ProtocolException {
        this.password = str == null ? "" : str;
    }

    public String getCanonicalPaths() {
        return this.password;
    }

    public void setExcludedAttributes(int i) {
        // A mask of 0 turns exclusion off. For example, 16 deselects every entry whose flags
        // include the value 16.
        this.flags2 = i;
    }

    @Override
    public void setCompressionLevel(int i) throws ProtocolException {
        this.compressionLevel = i;
    }

    @Override
    public Vector checkBusy() {
        return this.entries;
    }

    @Override
    protected void addEntry() {
        this.entries.add(new SevenZipArchiverEntry());
    }

    @Override
    public void setArchiveName(String str) throws ProtocolException {
        super.setArchiveName(str);
        this.archiveBytes = null;
    }

    @Override
    protected String getConfigValue(ConfigSetting attribute4) throws ProtocolException {
        // Each recognised option follows one pattern: a bare setting returns the current value as
        // text, and one with a value stores it and returns the empty string. Unrecognised names go
        // to the base class.
        if (attribute4.matchesName("EnableFilter")) {
            if (attribute4.isBare()) {
                return "" + isFilterEnabled();
            }
            setFilterEnabled(attribute4.getBoolean());
        } else if (attribute4.matchesName("writetoprogressevent")) {
            if (attribute4.isBare()) {
                return "" + isStreaming();
            }
            setStreaming(attribute4.getBoolean());
        } else if (attribute4.matchesName("EnableHeaderCompression")) {
            if (attribute4.isBare()) {
                return "" + isHeaderCompressionEnabled();
            }
            setHeaderCompressionEnabled(attribute4.getBoolean());
        } else if (attribute4.matchesName("EnableHeaderEncryption")) {
            if (attribute4.isBare()) {
                return "" + isHeaderEncryptionEnabled();
            }
            setHeaderEncryptionEnabled(attribute4.getBoolean());
        } else if (attribute4.matchesName("TempPath")) {
            if (attribute4.isBare()) {
                return "" + getTempPath();
            }
            setTempPath(attribute4.getValueString());
        } else if (attribute4.matchesName("Files.CompressionLevel")) {
            // A bare setting whose index is inside the entry list returns that entry's level;
            // every other form goes to the setter branch.
            if (!attribute4.isBare() || attribute4.getIndex() >= this.entries.size()) {
                ((FileSystemEntry) this.entries.get(attribute4.getIndex())).setCompressionLevel(attribute4.getInt());
            } else {
                return "" + ((FileSystemEntry) this.entries.get(attribute4.getIndex())).getCompressionLevel();
            }
        } else if (attribute4.matchesName("InheritPermissions")) {
            if (attribute4.isBare()) {
                return "" + this.inheritPermissions;
            }
            this.inheritPermissions = attribute4.getBoolean();
        } else if (attribute4.matchesName("IsEncrypted")) {
            if (attribute4.isBare()) {
                return "" + hasEncryptedFiles();
            }
        } else if (!attribute4.matchesName("BeginFileOnUpdate")) {
            return super.getConfigValue(attribute4);
        } else {
            if (attribute4.isBare()) {
                return "" + this.beginFileOnUpdate;
            }
            this.beginFileOnUpdate = attribute4.getBoolean();
        }
        return "";
    }

    @Override
    protected void isSimulable(int i) throws ProtocolException {
    }

    private boolean hasEncryptedFiles() {
        for (int i = 0; i < this.entries.size(); i++) {
            if (((SevenZipArchiverEntry) this.entries.get(i)).isEncrypted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The listener is set only when the first argument is a ResultMarker; the second argument goes
     * to the base class.
     */
    public SevenZipArchiver(Object obj, Object obj2) {
        super(obj2);
        if (obj instanceof ResultMarker) {
            this.listener = (ResultMarker) obj;
        }
    }

    @Override
    public void processAll() throws ProtocolException {
        runOperation(false, null);
    }

    @Override
    public void extractSelected(String str) throws ProtocolException {
        runOperation(true, str);
    }

    @Override
    public void initialize() throws ProtocolException {
        // state 1 records that the entry list reflects the open archive, so runOperation does not
        // list it again.
        if (isBusy()) {
            throwError(125, "Component is busy.");
        }
        this.state = 1;
        try {
            // Any previous store is dropped and its stream closed before a new store is opened.
            if (this.archiveWriter != null) {
                closeArchiveStream();
            }
            this.archiveWriter = new FileStore();
            this.archiveWriter.open(getArchiveStream(), getCanonicalPaths());
            writeEntries(this.archiveWriter);
            // finishOperation closes the stream and store but keeps the store object, so
            // startOperation later reattaches a fresh stream to it.
            finishOperation();
        } catch (Exception e) {
            // On failure the entry list is emptied and state reset before the error is handled.
            this.entries.clear();
            resetState();
            handleException(e);
        }
    }

    @Override
    protected void startOperation() throws IOException, ProtocolException {
        // With no store, any stale stream is closed so that getArchiveStream builds a new one at
        // offset 0. With a store, release hands it the current stream.
        if (this.archiveWriter == null) {
            if (this.archiveStream != null) {
                this.archiveStream.close();
                this.archiveStream = null;
            }
            this.archiveWriter = new FileStore();
            this.archiveWriter.open(getArchiveStream(), getCanonicalPaths());
            return;
        }
        this.archiveWriter.release(getArchiveStream());
    }

    @Override
    protected void finishOperation() throws IOException {
        if (this.archiveStream != null) {
            // The stream is rewound before closing, and clearing the field makes the next
            // getArchiveStream create a fresh one.
            this.archiveStream.seek(0);
            this.archiveStream.close();
            this.archiveStream = null;
        }
        this.archiveWriter.close();
    }

    @Override
    protected void flushAndClose() throws IOException {
        if (this.archiveWriter != null) {
            closeArchiveStream();
        }
    }

    @Override
    public void reset() throws ProtocolException {
        super.reset();
        setCanonicalPaths("");
    }

    public SeekableInput getArchiveStream() throws ProtocolException {
        if (this.archiveStream != null) {
            return this.archiveStream;
        }
        try {
            // Sources are tried in order: the input stream, then the file named by archiveName
            // when the byte array is null or empty, then the byte array. An empty name raises
            // error 119.
            if (this.inputStream != null) {
                this.archiveStream = new SeekableInput(this.inputStream);
            } else if (this.archiveBytes == null || this.archiveBytes.length == 0) {
                if (this.archiveName.equals("")) {
                    throwError(119, "A valid archive filename must be specified.");
                }
                this.archiveStream = new SeekableInput(this.archiveName, "r");
            } else {
                this.archiveStream = new SeekableInput(this.archiveBytes);
            }
            this.archiveStream.seek(0);
        } catch (IOException e) {
            // IOException is wrapped so callers see only ProtocolException.
            throw new ProtocolException(e);
        }
        return this.archiveStream;
    }

    public void setFilterEnabled(boolean z) {
        this.appendEnabled = z;
    }

    public boolean isFilterEnabled() {
        return this.appendEnabled;
    }

    public boolean isHeaderCompressionEnabled() {
        return this.compressionEnabled;
    }

    public void setHeaderCompressionEnabled(boolean z) {
        this.compressionEnabled = z;
    }

    public boolean isHeaderEncryptionEnabled() {
        return this.encryptionEnabled;
    }

    public void setHeaderEncryptionEnabled(boolean z) {
        this.encryptionEnabled = z;
    }

    public String getTempPath() {
        return this.tempPath;
    }

    public void setTempPath(String str) {
        this.tempPath = str;
    }

    private void writeEntries(FileStore fileStore) throws IOException {
        // The entry list is rebuilt in record order, and addEntry appends, so the entry read back
        // at index i matches record i.
        this.entries.clear();
        int count = fileStore.count();
        for (int i = 0; i < count; i++) {
            StreamStats record = fileStore.getRecord(i);
            addEntry();
            SevenZipArchiverEntry searchOptions = (SevenZipArchiverEntry) this.entries.get(i);
            if (record.createdAt != 0) {
                searchOptions.setLastModified(record.createdAt);
            }
            // The path keeps archive separators and is what runOperation matches patterns against;
            // the name uses platform separators. Both get the same character replacement.
            searchOptions.setPath(toArchiveSeparators(record.label).replace('\u00a0', '\u00e1'));
            searchOptions.setName(toPlatformSeparators(record.label).replace('\u00a0', '\u00e1'));
            searchOptions.setOffset(record.offset);
            searchOptions.setSize(record.size);
            // A directory or empty file has no stream in the archive, so nothing is packed for it.
            if (!record.isActive()) searchOptions.setCompressedSize(0);
            searchOptions.setAttributes(record.count);
            // Each entry receives the password current at listing time; since listing runs only
            // from initialize, a later password change reaches entries only after the next
            // listing.
            searchOptions.setPassword(this.password);
            searchOptions.setEncryption(record.acked ? "7zAES" : "");
            searchOptions.setCrc((long) record.retries);
        }
    }

    private void runOperation(boolean z, String str) throws ProtocolException {
        try {
            // The abort flag is cleared first, so an abort from an earlier run does not stop this
            // one.
            this.aborted = false;
            if (isBusy()) {
                throwError(125, "Component is busy.");
            }
            // Listing happens once, and later runs reuse the entries while state stays 1.
            if (this.state != 1) {
                initialize();
            }
            startOperation();
            this.bytesProcessed = 0;
            this.bytesExpected = 0;
            ArchiveExtractCallback archiveExtractCallback = new ArchiveExtractCallback(this);
            IntList intList = new IntList();
            if (z) {
                for (int i = 0; i < this.entries.size(); i++) {
                    SevenZipArchiverEntry searchOptions = (SevenZipArchiverEntry) this.entries.get(i);
                    // An entry is selected when its path matches the pattern in str and does not
                    // match destination. Selected entries with packed size 0 are queued for
                    // separate handling.
                    boolean selected = matchesAny(searchOptions.getPath(), str, false) && !matchesAny(searchOptions.getPath(), this.destination, false);
                    archiveExtractCallback.setSelected(i, selected);
                    if (selected && searchOptions.getPackedSize() == 0) {
                        intList.add(i);
                    }
                }
            } else {
                // Without a pattern, every entry is selected and every one with packed size 0 is
                // queued.
                archiveExtractCallback.selectAll();
                for (int i = 0; i < this.entries.size(); i++) {
                    if (((SevenZipArchiverEntry) this.entries.get(i)).getPackedSize() == 0) {
                        intList.add(i);
                    }
                }
            }
            // Deselect entries whose attributes match the exclusion mask
            if (this.flags2 != 0) {
                for (int i = 0; i < this.entries.size(); i++) {
                    if ((((SevenZipArchiverEntry) this.entries.get(i)).getFlags() & this.flags2) != 0) {
                        archiveExtractCallback.setSelected(i, false);
                    }
                }
            }
            // Called after the last setSelected, so it sees the final selection, including the
            // exclusion mask.
            archiveExtractCallback.computeTotalSize();
            // A TypedString thrown in this block ends the export without an error, and
            // finishOperation still runs.
            try {
                if (!intList.isEmpty()) {
                    for (int i = 0; i < intList.size(); i++) {
                        // Queued entries go to removeIfEmpty one at a time before the bulk export.
                        // After an abort none are passed, and when getExtractFilesOnly is true,
                        // entries whose flags include 16 are skipped.
                        if (!this.aborted && (!getExtractFilesOnly() || (((SevenZipArchiverEntry) this.entries.get(intList.getInt(i))).getFlags() & 16) != 16)) {
                            this.archiveWriter.removeIfEmpty(archiveExtractCallback, intList.getInt(i));
                        }
                    }
                }
                this.archiveWriter.exportMatching(archiveExtractCallback, getTempPath(), getArchiveStream());
            } catch (TypedString typedString) {
            }
            finishOperation();
        } catch (Exception e) {
            this.entries.clear();
            resetState();
            handleException(e);
        }
    }

    private void closeArchiveStream() throws IOException {
        // Dropping the store makes the next startOperation open a new one instead of reattaching.
        this.archiveWriter = null;
        if (this.archiveStream != null) {
            this.archiveStream.close();
            this.archiveStream = null;
        }
    }
}
