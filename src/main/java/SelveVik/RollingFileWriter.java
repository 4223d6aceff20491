/*
 * Appends log lines to a UTF-8 file and rolls it over by size. Before each write, rollIfNeeded
 * checks the tracked size; when it is reached it deletes the oldest renamed copies, closes the
 * file, renames it and reopens target. fileSize holds the size on disk at the last open or flush
 * and pendingBytes the bytes written since, so no flush is needed per line. init, processItem and
 * close synchronize on lock, and the roll path reenters close and init inside processItem's lock.
 */
package SelveVik;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.util.Vector;

class RollingFileWriter extends QueuedLogWriter {
    private long maxBytes;
    private int maxFiles;
    private long fileSize;
    private long pendingBytes;
    private String filePattern;
    BufferedWriter writer = null;

    public RollingFileWriter(String id, String filePath, long maxBytes, int maxFiles, Vector filterRegexes) {
        super(id, filePath, filterRegexes);
        this.maxBytes = maxBytes;
        // A value of 1 becomes 2 because deleteOldFiles keeps maxFiles - 2 copies; with 1, its
        // delete loop would index one past the sorted names.
        this.maxFiles = maxFiles == 1 ? 2 : maxFiles;
        this.fileSize = 0L;
        this.pendingBytes = 0L;
    }

    @Override
    protected void init() throws Exception {
        synchronized (this.lock) {
            if (this.writer == null) {
                // Opens in append mode, so an existing file keeps its contents and its length
                // seeds fileSize; a second call while open does nothing.
                OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(this.target, true), "UTF-8");
                this.writer = new BufferedWriter(osw);
                this.fileSize = (new File(this.target)).length();
                this.pendingBytes = 0L;
            }
        }
    }

    @Override
    protected void processItem(int tag, String message, boolean flush) throws Exception {
        synchronized (this.lock) {
            // Lines are dropped while no file is open, such as after close, and null messages are
            // skipped.
            if (this.writer != null && message != null) {
                this.rollIfNeeded();
                this.writer.write(message);
                this.writer.write(StringUtil.getSystemProperty("line.separator", "\r\n"));
                // Only the message's UTF-8 bytes are counted here; the line separator is not.
                this.pendingBytes += (long) StringUtil.toUtf8Bytes(message).length;
                // Re-reading the length after each flush keeps fileSize in step with what reached
                // disk.
                if (flush || this.pendingBytes > 512000L) {
                    this.writer.flush();
                    this.pendingBytes = 0L;
                    this.fileSize = (new File(this.target)).length();
                }
            }

        }
    }

    @Override
    protected void close() throws Exception {
        synchronized (this.lock) {
            if (this.writer != null) {
                this.writer.close();
            }

            this.fileSize = (new File(this.target)).length();
            this.pendingBytes = 0L;
            this.writer = null;
        }
    }

    protected void rollIfNeeded() throws Exception {
        // A maxBytes of 0 or less turns rolling off, and a maxFiles of 0 or less keeps every
        // renamed copy.
        if (this.maxBytes > 0L) {
            if (this.pendingBytes + this.fileSize >= this.maxBytes) {
                if (this.maxFiles > 0) {
                    this.deleteOldFiles();
                }

                this.close();
                StringUtil.renameToUnique(this.target);
                this.init();
            }

        }
    }

    private void deleteOldFiles() throws CodedException2 {
        String folder = StringUtil.getParentPath(this.target);
        File[] files = null;
        int n = 0;
        String[] names = null;

        try {
            // Pattern matches only the renamed copies, so "app.log" gives "app_????????_??????*.log"
            // and the current file is counted apart from them.
            files = StringUtil.listFileObjects(folder, this.getFilePattern());
        } catch (Exception e) {
            throw new CodedException2("", StringUtil.getMessage(e), e);
        }

        if (files != null) {
            n = files.length;
            // Example with maxFiles 5: 3 copies give 4 < 5 and nothing is deleted, while 6 copies
            // give 7 >= 5 and the 3 oldest go.
            if (n + 1 >= this.maxFiles) {
                names = new String[n];
                Timestamp[] dates = new Timestamp[n];

                int j;
                for (j = 0; j < n; ++j) {
                    names[j] = files[j].getAbsolutePath();
                    dates[j] = new Timestamp(files[j].lastModified());
                }

                // sort oldest first
                for (j = 1; j < n; ++j) {
                    // Insertion sort on lastModified, swapping names alongside dates so each path
                    // keeps its own time.
                    int i = j;

                    while (i > 0 && dates[i].compareTo(dates[i - 1]) < 0) {
                        Timestamp td = dates[i];
                        dates[i] = dates[i - 1];
                        dates[i - 1] = td;
                        String s = names[i];
                        names[i] = names[i - 1];
                        names[i - 1] = s;
                        --i;
                    }
                }

                // Deletes the oldest n - maxFiles + 2 copies, leaving maxFiles - 2 so the current
                // file, once rolled, and the new file bring the count back to maxFiles.
                for (j = 0; j <= n + 1 - this.maxFiles; ++j) {
                    StringUtil.deleteFile(names[j]);
                }

            }
        }
    }

    private String getFilePattern() throws Exception {
        // Built once and cached because target does not change. A name without a dot, such as
        // "app", gives "app_????????_??????*".
        if (this.filePattern == null) {
            String fileName = StringUtil.getFileName(this.target);
            int dot = fileName.lastIndexOf('.') < 0 ? fileName.length() : fileName.lastIndexOf('.');

            // StringUtil.renameToUnique names the copies "name_yyyyMMdd_HHmmss[_n].ext".
            this.filePattern = fileName.substring(0, dot) + "_????????_??????*" + fileName.substring(dot);
        }

        return this.filePattern;
    }
}
