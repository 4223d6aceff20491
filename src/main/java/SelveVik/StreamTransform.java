/*
 * Base for stream transforms whose other methods are empty, so each does nothing until a subclass
 * overrides it.
 */
package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class StreamTransform {
    private SmimeProcessor owner = null;

    public StreamTransform(SmimeProcessor o) {
        owner = o;
    }

    protected void start() {
    }

    protected void finish() throws ProtocolException {
    }

    public void encodeStream(InputStream input, OutputStream output, Vector inputHeaders, Vector outputHeaders) throws ProtocolException {
    }

    public void decodeStream(InputStream input, OutputStream output, Vector inputHeaders, Vector outputHeaders) throws ProtocolException {
    }

    public void verifyStream(InputStream input, OutputStream output, Vector inputHeaders, Vector outputHeaders) throws ProtocolException {
    }

    public void preProcess(InputStream input, OutputStream output, Vector inputHeaders, Vector outputHeaders) {
    }

    public void postProcess(InputStream input, OutputStream output, Vector inputHeaders, Vector outputHeaders) {
    }

    /**
     * Buffers the preProcess output in memory with a fresh header vector, then replays those bytes
     * and headers as the input of postProcess, whose output and headers go to the caller's output
     * and outputHeaders. The whole intermediate result is held in memory.
     */
    public void runStages(InputStream input, OutputStream output, Vector inputHeaders, Vector outputHeaders) {
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        Vector itemHeaders = new Vector();
        preProcess(input, temp, inputHeaders, itemHeaders);
        postProcess(new ByteArrayInputStream(temp.toByteArray()), output, itemHeaders, outputHeaders);
    }
}
