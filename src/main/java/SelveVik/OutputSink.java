package SelveVik;

import java.io.IOException;

/**
 * Byte sink that can be written, flushed and closed, plus a boolean flag notification.
 */
interface OutputSink {
    void onFlag(boolean flag);
    void write(byte[] buf, int offset, int length) throws IOException;
    void writeByte(int b) throws IOException;
    void flush() throws IOException;
    void close() throws IOException;
}
