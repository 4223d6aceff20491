/*
 * Extends a keyed byte store with option-keyed streams, range writes and option setting and
 * testing.
 */
package SelveVik;

import java.io.OutputStream;

interface StreamSink extends KeyedByteStore {

    OutputStream openStream(int options, boolean writeable);

    void write(int options, byte[] buf, int offset, int length);

    void setOption(int options, int value);

    boolean hasOption(int options);

}
