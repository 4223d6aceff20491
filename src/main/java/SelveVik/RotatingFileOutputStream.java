/*
 * Writes bytes to a buffered file and, when the limit is positive, switches to a fresh file after
 * exactly that many bytes. fileName keeps the original pattern; each time openFile runs it
 * replaces the first run of '?' with the zero-padded fileIndex and then increments the index.
 * Every open closes the previous stream first and fails if the target exists while overwrite is
 * false.
 */
package SelveVik;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that switches to a new file once the given byte limit has been written.
 * When a limit is set, a run of question marks in the file name is replaced with the
 * zero-padded index of the current file.
 */

class RotatingFileOutputStream extends OutputStream {
    
    OutputStream out = null;
    
    private boolean overwrite = false;
    private String fileName = "";
    
    /**
     * Zero or a negative value turns rotation off: a single file is written and its name is used
     * as given.
     */
    private long rotateLimit = 0;
    
    private long bytesWritten = 0;

    /**
     * Number for the next file; after the constructor it is 1 when the name held a pattern,
     * otherwise 0.
     */
    private int fileIndex = 0;
    
    public RotatingFileOutputStream(String filename, long limit, boolean overwrite) throws ProviderException {
        this.rotateLimit = limit;
        this.fileName = filename;
        this.overwrite = overwrite;
        // The first file is opened at once, so an existing file or a create failure is reported by
        // the constructor.
        openFile(filename);
    }

    /**
     * Closes the current file and opens the next one.
     * @throws ProviderException 
     */
    private void openFile(String fileArg) throws ProviderException {

        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            throw new ProviderException(304, "Error closing file \"" + fileArg + "\".");
        }
        
        bytesWritten = 0;
        
        // indexOf(...) > 0 means a '?' in the first position does not count as a pattern, and the
        // name is then used literally.
        if (rotateLimit > 0 && fileArg.indexOf("?") > 0) {
            
            int pos = fileArg.indexOf("?");
            int cnt = 0;
            // Only the first contiguous run of '?' is counted; later question marks stay in the
            // name.
            for (int i = pos; i < fileArg.length(); i++) {
                if (fileArg.charAt(i) == '?') {
                    cnt++;
                } else {
                    break;
                }
            }

            String num = "" + fileIndex;
            // Pads to the run length: "log???.txt" with index 7 gives "log007.txt"; index 1000 is
            // not cut, giving "log1000.txt".
            while (cnt > num.length()) {
                num = "0" + num;
            }
            
            fileArg = fileArg.substring(0, pos) + num + fileArg.substring(pos + cnt);
            
            fileIndex++;
            
        }
        
        File f = new File(fileArg);
        boolean exists = f.exists();
        
        // With overwrite true, FileOutputStream truncates an existing file.
        if (!overwrite && exists) {
            throw new ProviderException(8, "File \"" + fileArg + "\" exists and Overwrite is set to false.");
        } else {
            try {
                out = new BufferedOutputStream(new FileOutputStream(fileArg));
            } catch (IOException e) {
                throw new ProviderException(3, "Cannot create file \"" + fileArg + "\".");
            }
        }
        
    }
    
    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }
    
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
         
        if (b == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (off > b.length) || (len < 0) ||
                   ((off + len) > b.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }

        while (len > 0) {
            int actual = len;
            if (rotateLimit > 0) {
                // Each chunk fills at most the rest of the current file: with limit 100, 80 bytes
                // written and a 50-byte request, 20 bytes go here, the file rotates, and 30 go to
                // the next file.
                actual = (int) Math.min(len, rotateLimit - bytesWritten);
            }
            out.write(b, off, actual);
            off += actual;
            len -= actual; 
            bytesWritten += actual;
            // Rotation happens as soon as the limit is reached, so a write ending exactly on the
            // limit leaves the next file open and empty.
            if (rotateLimit > 0 && bytesWritten >= rotateLimit) {
              openFile(fileName);
            }
        }
           
    }
    
    @Override
    public void flush() throws IOException {
        out.flush();
    }
    
    @Override
    public void close() throws IOException {
        out.close();
    }
    
    @Override
    public void write(int b) throws ProviderException {
        
        // The single-byte path rotates before writing rather than after, but both paths keep
        // bytesWritten at or below rotateLimit.
        if (rotateLimit > 0 && bytesWritten >= rotateLimit) {
            openFile(fileName);
        }
        try {
            out.write(b);
        } catch (IOException e) {
            throw new ProviderException(3, "Cannot create file \"" + fileName + "\".");
        }
        bytesWritten += 1;
        
    }
    
    /**
     * When a pattern is used this is one more than the number in the current file's name.
     */
    public int getFileIndex() {
        return fileIndex;
    }

}
