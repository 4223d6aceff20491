/*
 * Wraps one file or directory for file access: open picks directory listing or random-access file
 * mode from flag bits, read and write then work at byte offsets on the open RandomAccessFile, and
 * nextEntry walks the listed names. The flags field carries state across calls: bit 4 marks
 * directory mode, bits 1 and 2 readable and writable, and 0x80 exhausted. The level given to open
 * is kept and reused by nextEntry when attributes are filled. After close, read and write do
 * nothing.
 */
package SelveVik;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class DbFile {

    public String alias;
    public String fileName;
    public String filePath;
    public int flags;
    public RandomAccessFile randomAccess;
    public String[] entries;
    public int entryIndex;
    /**
     * Level from the last open call; nextEntry passes it to FileUtils.fillAttributes for each
     * listed entry.
     */
    private int level;
    /**
     * Set by openFile when its flag bit 4 is on; write then ignores the given offset and writes at
     * the current end of file.
     */
    private boolean append = false;

    private FileEntry filter;

    public DbFile(String fileName, boolean isDir) {
        // A directory starts with bit 4 set, so isRecursive is true and open lists entries instead
        // of opening a file.
        if (isDir) {
            flags = 4;

        }
        this.fileName = fileName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setEntries(String[] entries) {
        this.entries = entries;
    }

    public void setFilter(FileEntry filter) {
        this.filter = filter;
    }

    public FileEntry getFilter() {
        return filter;
    }

    public boolean isExhausted() {
        return (flags & 0x80) != 0;
    }

    public void markExhausted() {
        flags |= 0x80;
    }

    public boolean isRecursive() {
        return (flags & 4) != 0;
    }

    public boolean isReadable() {
        return (flags & 1) != 0;
    }

    public boolean isWritable() {
        return (flags & 2) != 0;
    }

    public boolean isClosed() {
        return randomAccess == null;
    }


    public int open(int flags, int mode, FileEntry fileEntry, int level)
            throws IOException {

        this.level = level;
        // An exhausted handle opens with result 0 without touching the disk; level is stored
        // first, so nextEntry still uses it.
        if (isExhausted()) {
            // nothing left to open
            return 0;
        }

        File file = new File(getFilePath());

        if (isRecursive()) {

            // directory mode: list the entries
            return openDirectory(file, mode);

        } else if (level <= 4) {

            // Levels up to 4 open the file directly, and the mode argument is what openFile reads
            // as its flag bits; higher levels throw ProviderException from openUnsupported.
            return openFile(file, mode, fileEntry);

        } else {

            return openUnsupported(file, flags, mode, fileEntry);
        }
    }

    public int read(byte[] buffer, long offset) throws IOException {
        if (randomAccess == null) {
            return 0;
        }
        // Reading at or past the end gives 0 rather than -1; otherwise up to buffer.length bytes
        // are read from offset.
        if (offset >= randomAccess.length()) {
            return 0;
        }
        randomAccess.seek(offset);
        return randomAccess.read(buffer);
    }

    public void write(byte[] buffer, long offset) throws IOException {
        if (randomAccess == null) {
            return;
        }
        // Writing past the end first grows the file, e.g. a 10-byte file and offset 16 is set to
        // length 16, then the buffer is written from byte 16.
        if (offset > randomAccess.length()) {
            randomAccess.setLength(offset);
        }
        if (append)
            offset = randomAccess.length();
        randomAccess.seek(offset);
        randomAccess.write(buffer);
    }

    public boolean nextEntry(String[] fileName, FileEntry fileEntry,
            boolean includeDirs) {
        if (isRecursive() && entries != null) {

            // entryIndex advances before each check, so a skipped entry is never revisited and the
            // next call resumes after the last returned name.
            for (; entryIndex < entries.length; ) {
                fileName[0] = entries[entryIndex++];
                // Once exhausted, names are returned without filling attributes; otherwise entries
                // that fillAttributes rejects are skipped.
                if (isExhausted()) {
                    return true;
                } else if (FileUtils.fillAttributes(
                        new File(filePath, fileName[0]), fileEntry, level,
                        includeDirs)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void close() {
        if (randomAccess != null) {
            try {
                randomAccess.close();
            } catch (IOException ioe) {
                // NOOP
            }
            // Nulling the handle makes isClosed true and turns read and write into no-ops; an
            // error from close is dropped.
            randomAccess = null;
        }
    }

    private int openFile(File file, int flags, FileEntry fileEntry)
            throws IOException {
        String access = "r";
        if ((flags & 1) != 0) {
            this.flags |= 1;
        }

        if ((flags & 2) != 0) {
            access += "w";
            this.flags |= 2;
        }

        // Without bit 8, a missing file is not created and 2 is returned.
        if ((flags & 8) == 0) {
            if (!file.exists()) {
                return 2;
            }
        }

        if ((flags & 0x10) != 0) {
            if (file.exists()) {
                file.delete();
            }
        }

        // Runs after the 0x10 delete, so with both bits set an existing file is removed and then
        // created anew instead of giving 11.
        if ((flags & 0x20) != 0) {
            if (file.exists()) {
                return 11;
            }
        }

        if ((flags & 4) != 0)
            append = true;

        // Access is "r" or "rw"; bit 1 only records readability, since read access is always
        // requested.
        randomAccess = new RandomAccessFile(file, access);
        return 0;
    }

    private int openUnsupported(File file, int flags, int mode,
            FileEntry fileEntry) throws IOException {
        throw new ProviderException(-1,
                "Not supported yet");
    }

    private int openDirectory(File file, int mode) throws IOException {

        if (!file.isDirectory()) {
            return 19;
        }
        this.entryIndex = 0;
        this.entries = file.list();
        // File.list gives null when the listing fails, which is reported as 3.
        if (this.entries == null) {
            return 3;
        }

        for (int i = 0; i < entries.length; i++) {
            entries[i] = baseName(entries[i]);
        }

        // Mode bit 1 drops hidden entries, e.g. [a, b] with b hidden becomes [a]; entryIndex stays
        // 0.
        if (((mode & 1) == 1)) {

            Vector not_hidden = new Vector();
            for (int i = 0; i < entries.length; i++) {
                if (!FileUtils.isHidden(
                        new File(getFilePath(), entries[i]))) {
                    not_hidden.add(entries[i]);
                }
            }
            entries = new String[not_hidden.size()];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = (String) not_hidden.get(i);
            }
        }

        return 0;
    }

    private String baseName(String path) {
        return new File(path).getName();
    }
}
