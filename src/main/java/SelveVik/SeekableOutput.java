/*
 * Byte output with a movable write position, a length and its underlying OutputStream.
 */
package SelveVik;

import java.io.OutputStream;

interface SeekableOutput {

    void write(byte[] data, int offset, int length);
    long getPosition();
    void setPosition(long position);
    OutputStream getStream();
    long getLength();
}
