/*
 * Reads one file, or a numbered run of files, as a single byte stream. When the name holds '?'
 * after its first character, openNext replaces the first run of '?' with the zero-padded counter,
 * opens that file and advances the counter. read and available move to the next file once the
 * current one reports no bytes left. The run ends when a numbered file cannot be opened: input
 * becomes null, numbering stops and reads return -1.
 */
package SelveVik;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class NumberedFileInputStream extends InputStream {
    private InputStream input;
    private String fileNamePattern = "";
    private boolean numbered = false;
    private int index = 0;

    public NumberedFileInputStream(String str) throws ProtocolException {
        this.fileNamePattern = str;
        openNext(str);
    }

    private void openNext(String str) throws ProtocolException {
        try {
            if (this.input != null) {
                this.input.close();
            }
        } catch (IOException e) {
            throw new ProtocolException(304, "Error closing file \"" + str + "\".");
        }
        // A '?' at position 0 does not count, so such a name is opened as a single file.
        if (str.indexOf("?") > 0) {
            this.numbered = true;
            // Replace the run of '?' with the zero-padded file number
            int indexOf = str.indexOf("?");
            int i = 0;
            while (indexOf < str.length() && str.charAt(indexOf) == '?') {
                indexOf++;
                i++;
            }
            // Padding only lengthens the number: 'part???' with counter 7 gives part007, while
            // counter 1234 gives part1234 with no truncation.
            String str2 = this.index + "";
            while (i > str2.length()) {
                str2 = "0" + str2;
            }
            str = str.substring(0, indexOf - i) + str2 + str.substring(indexOf);
            this.index++;
        }
        boolean exists = new File(str).exists();
        // Only an unnumbered name reaches this point with index 0, because numbering has already
        // advanced the counter. So only a missing single file throws here.
        if (this.index == 0 && !exists) {
            throw new ProtocolException(4, "File \"" + str + "\" does not exist.");
        }
        try {
            this.input = new BufferedInputStream(new FileInputStream(str));
        } catch (IOException e2) {
            // For a numbered file, a failed open ends the run instead of throwing, and the counter
            // steps back to count the files opened. With only part000 and part001 present,
            // getIndex ends at 2. A numbered name with no files at all gives an empty stream.
            if (this.index <= 0) {
                throw new ProtocolException(4, "Cannot open file \"" + str + "\" for reading.");
            }
            this.input = null;
            this.numbered = false;
            this.index--;
        }
    }

    @Override
    public int read() throws IOException {
        if (this.numbered && available() == 0) {
            openNext(this.fileNamePattern);
        }
        return this.input == null ? -1 : this.input.read();
    }

    @Override
    public int read(byte[] bArr) throws IOException {
        return read(bArr, 0, bArr.length);
    }

    @Override
    public int read(byte[] bArr, int i, int i2) throws IOException {
        if (bArr == null) {
            throw new NullPointerException();
        } else if (i < 0 || i > bArr.length || i2 < 0 || i + i2 > bArr.length || i + i2 < 0) {
            throw new IndexOutOfBoundsException();
        } else if (i2 == 0) {
            return 0;
        } else {
            // Bytes are taken one at a time through read(), so one buffer fill can cross from one
            // numbered file into the next.
            int read = read();
            if (read == -1) {
                return -1;
            }
            bArr[i] = (byte) read;
            int i3 = 1;
            // An IOException after the first byte is swallowed, and the number of bytes already
            // stored is returned.
            try {
                for (; i3 < i2; i3++) {
                    read = read();
                    if (read == -1) {
                        return i3;
                    }
                    if (bArr != null) {
                        bArr[i + i3] = (byte) read;
                    }
                }
            } catch (IOException e) {
            }
            return i3;
        }
    }

    @Override
    public long skip(long j) throws IOException {
        return this.input.skip(j);
    }

    @Override
    public int available() throws IOException {
        if (this.numbered && this.input.available() == 0) {
            openNext(this.fileNamePattern);
        }
        return this.input == null ? 0 : this.input.available();
    }

    @Override
    public void close() throws IOException {
        if (this.input != null) {
            this.input.close();
        }
    }

    @Override
    public void mark(int i) {
        this.input.mark(i);
    }

    @Override
    public void reset() throws IOException {
        this.input.reset();
    }

    @Override
    public boolean markSupported() {
        return this.input.markSupported();
    }

    public int getIndex() {
        return this.index;
    }
}
