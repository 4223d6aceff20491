/*
 * Byte store with three modes: an in-memory ByteBuilder, a read-write temporary file in a chosen
 * directory, or an existing file opened read-only. The first constructor picks memory or a temp
 * file through openStorage; the path-only constructor opens a file read-only with both flags
 * false. The nested streams share the owner's position, so reads carry on from the last read until
 * rewind. write replaces the contents through reset, while stream writes append.
 */
package SelveVik;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

class SpoolBuffer
{
    private ByteBuilder buffer = new ByteBuilder();
    /**
     * inMemory and onDisk select the mode; both false means a read-only file.
     */
    private boolean inMemory = true;
    private PacketBuffer tempDirectory = new PacketBuffer();
    private PacketBuffer tempPrefix = new PacketBuffer();
    private PacketBuffer tempFilePath = new PacketBuffer();
    private RandomAccessFile file = null;
    private long position = 0;
    private boolean onDisk = false;
    
    public SpoolBuffer(String path, String postfix) throws IOException
    {
        tempDirectory.setText(path);
        tempPrefix.setText(postfix);
        openStorage();
    }

    public SpoolBuffer(String path) throws FileNotFoundException
    {
        inMemory = false;
        onDisk = false;
        file = new RandomAccessFile(path, "r");
    }

    public void rewind() throws IOException
    {
        position = 0;
        if (file != null)
            file.seek(0);
    }

    /**
     * Memory mode clears the buffer. Temp-file mode truncates the file, which also moves its
     * pointer to 0. Read-only mode closes the file and calls openStorage, which switches to memory
     * unless setDirectory supplied a directory.
     */
    public void reset() throws IOException
    {
        if (inMemory) {
            buffer.reset();
            position = 0;
        } else if (onDisk) {
            if (file != null)
                file.setLength(0);
        } else {
            try {
                if (file != null) {
                    file.close();
                    file = null;
                }
            } catch (Exception e) {
            }
            openStorage(); // reopen
        }
    }
    
    /**
     * Deletes the temporary file only in temp-file mode; a read-only source file is closed but
     * kept.
     */
    public void dispose()
    {
        buffer.reset();
        position = 0;
        if (file != null) {
            try {
                file.close();
                if (onDisk) {
                    File f = new File(tempFilePath.getText());
                    f.delete();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * A read-only file counts as non-empty while it is open; in temp-file mode a failed length
     * query counts as empty.
     */
    public boolean isEmpty()
    {
        if (inMemory)
            return (buffer.length() == 0);
        else if (file == null)
            return (true);
        else if (onDisk) {
            try {
                return (file.length() == 0);
            } catch (IOException e) {
                return (true);
            }
        } else
            return (false);
    }
    
    /**
     * Rewinds first so the copy starts at byte 0; the loop ends when a read returns 0 or -1.
     */
    public void copyTo(ByteBuilder dest) throws IOException
    {
        byte[] buf = new byte[4096];        
        int count;

        rewind();

        InputStream is = newInputStream();
        while ((count = is.read(buf)) > 0)
            dest.append(buf, 0, count);
    }

    /**
     * Replaces the previous contents rather than appending to them.
     */
    public void write(byte[] bytes) throws IOException
    {
        reset();
        newOutputStream().write(bytes, 0, bytes.length);        
    }

    public void write(byte[] output, int offset, int length) throws IOException
    {
        reset();
        newOutputStream().write(output, offset, length);        
    }

    public void writeByte(int value) throws IOException
    {
        if (inMemory)
            buffer.appendShort(value, 1);
        else
            file.write(value);
    }

    public void appendBytes(byte[] values, int off, int len) throws IOException
    {
        if (inMemory)
            buffer.append(values, off, off + len);
        else
            file.write(values, off, len);
    }

    public int readByte() throws IOException
    {
        int rv = -1;
        
        if (inMemory) {
            if (position < buffer.length()) {
                rv = buffer.byteAt((int)position) & 0xff;
                position++;
            }
        } else if (file != null)
            rv = file.read();
        return (rv);
    }

    /**
     * Only memory mode advances position here; file modes rely on the file pointer. With 10 bytes
     * stored and position 6, a request for 8 copies 4 bytes and returns 4, and the next call
     * returns -1.
     */
    public int readBytes(byte[] output, int offset, int length) throws IOException
    {
        if (inMemory) {
            // Memory reads copy into output starting at offset.
            int lx = buffer.length() - ((int)position);
            if (lx <= 0)
                return (-1);
            else if (lx > length) {
                System.arraycopy(buffer.getBuffer(), (int)position, output, offset, length);
                position += length;
                return (length);
            } else {
                System.arraycopy(buffer.getBuffer(), (int)position, output, offset, lx);
                position += lx;
                return (lx);
            }
        } else if (file != null)
            return (file.read(output, offset, length));
        else
            return (0);
    }

    public long length()
    {
        if (inMemory)
            return (buffer.length());
        else if (file != null) {
            try {
                return (file.length());
            } catch (IOException e) {
                return (0);
            }
        } else
            return (0);
    }
    
    /** 
     * Keeps data in memory when no directory is set, otherwise in a
     * temporary file in that directory.
     */
    private void openStorage() throws IOException
    {
        // An empty directory selects memory mode. Otherwise an empty name prefix, taken from the
        // constructor's postfix argument, is replaced by a generated id. File.createTempFile
        // rejects a prefix shorter than three characters. tempFilePath ends up holding the
        // absolute path that dispose deletes.
        if (tempDirectory.length() == 0)
            inMemory = true;
        else {
            inMemory = false;
            onDisk = true;
            if (tempPrefix.length() == 0) {
                tempPrefix.setText(SecurityUtils.generateId());
                tempFilePath.setText(tempPrefix.toString());
            }
            File file2 = File.createTempFile(tempPrefix.toString(), "as4temp",
                                             new File(tempDirectory.toString()));
            file = new RandomAccessFile(file2, "rw");
            tempFilePath.setText(file2.getAbsolutePath());
        }
    }
    
    public void setDirectory(String dir)
    {
        tempDirectory.setText(dir);
    }

    public OutputStream newOutputStream()
    {
        return (new SpoolOutputStream(this));
    }

    public InputStream newInputStream()
    {
        return (new SpoolInputStream(this));
    }

    public long getPosition()
    {
        return (position);
    }

    /**
     * Reads delegate to the owner and share its position with every other stream from the same
     * buffer.
     */
    class SpoolInputStream extends InputStream
    {
        private SpoolBuffer owner;
        
        public SpoolInputStream(SpoolBuffer owner)
        {
            this.owner = owner;
        }
    
        @Override
        public int read() throws IOException
        {
            return (owner.readByte());
        }

        @Override
        public int available() throws IOException
        {
            return ((int)(owner.length() - owner.getPosition()));
        }
        
        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            return (owner.readBytes(b, off, len));
        }
    }

    /**
     * Writes append to the current contents, without the reset that write performs.
     */
    class SpoolOutputStream extends OutputStream
    {
        private SpoolBuffer owner;
        
        public SpoolOutputStream(SpoolBuffer owner)
        {
            this.owner = owner;
        }
        
        @Override
        public void write(int b) throws IOException
        {
            owner.writeByte(b);
        }

        @Override
        public void write(byte[] values, int off, int len) throws IOException
        {
            owner.appendBytes(values, off, len);
        }
    }
    
}
