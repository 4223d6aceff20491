/*
 * Collects written bytes in memory and passes the whole array to the FtpSession's setFileData only
 * when close runs; with append, the buffer first receives the session's current getFileData bytes.
 * After close the buffer is null, so further writes throw IOException and another close does
 * nothing.
 */
package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * LobOutputStream - allows setting data
 */
class LobOutputStream extends OutputStream {
    private FtpSession target = null;
    private ByteArrayOutputStream buffer = null;

    /**
     * Constructor
     */
    public LobOutputStream(FtpSession target, boolean append) {
        this.target = target;
        buffer = new ByteArrayOutputStream();

        if(append) {
            byte[] oldData = target.getFileData();

            // Dump old data back into the output stream
            if((oldData != null) && (oldData.length > 0)) {
                buffer.write(oldData, 0, oldData.length);
            }
        }
    }

    @Override
    public void write(int b) throws IOException {
        // Keeps only the low eight bits and reuses the array path, so the closed-stream check
        // applies here too.
        write(new byte[] { (byte) (b & 0xFF) }, 0, 1);
    }

    /**
     * Writes to the internal buffer
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if(buffer == null) {
            throw new IOException("The stream is closed.");
        }

        buffer.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if(buffer != null) {
            buffer.flush();
            target.setFileData(buffer.toByteArray());
            buffer.close();
            buffer = null;
        }
    }

}
