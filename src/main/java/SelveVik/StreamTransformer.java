/*
 * Compresses or decompresses byte chunks in one of three modes and sends the results to an
 * optional StreamTransformerListener. The caller hands in one chunk with isCrLfClean. It then
 * calls finishOutput to encode or processInput to decode, and each call consumes the pending
 * chunk. Encoder, decoder, header codec and buffers are created on first use and kept across
 * calls. That means mode, level and headerEnabled must be set before the first call to take
 * effect.
 */
package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamTransformer extends ScriptSession {
    /**
     * Values for mode, which selects the reader, writer and header codec classes.
     */
    public  static int MODE_PLAIN  = 0;
    public  static int MODE_GZIP   = 1;
    public  static int MODE_ZLIB   = 2;

    public  int mode = MODE_PLAIN;

    private byte[] inputBuffer = null;
    private String label = "";
    private StreamTransformerListener sink = null;
    private ByteArrayOutputStream outBuffer = null;
    private OutputStream outStream = null;
    private ByteBufferInputStream digest = null;
    private DecompressInputStream inStream = null;
    private boolean logEnabled = false;
    private ByteBuilder log = new ByteBuilder();
    private LengthPrefixFilter codec;
    /**
     * Passed to setBlockSize on each writer created.
     */
    private int level = 4;
    /**
     * Controls setEof on readers and setAutoFlush on writers.
     */
    private boolean headerEnabled = false;

    public StreamTransformer(Object config, Object recordConfig) {
        super(recordConfig);
        if (config instanceof StreamTransformerListener) this.sink = (StreamTransformerListener) config;
    }

    public void isSimulable(int level) {
        this.level = level;
    }

    public void setHeaderEnabled(boolean headerEnabled) {
        this.headerEnabled = headerEnabled;
    }

    public void initRuntime(int mode) {
        this.mode = mode;
    }

    //... decoding...
    private DecompressInputStream createReader(InputStream in) {
        try {
            DecompressInputStream zin = null;
            if (mode == MODE_ZLIB) {
                zin = new GzipDecompressor(in);
            } else if (mode == MODE_GZIP) {
                zin = new ZlibInputStream(in, false);
                ((ZlibInputStream) zin).setHeaderRead(true);
            }
            else if (mode == MODE_PLAIN) {
                zin = new DecompressInputStream(in);
            }
            if (zin != null) zin.setEof(headerEnabled);
            return zin;
        }
        catch (IOException e) {
            throw new ProviderException(e);
        }
    }

    //... encoding...
    private OutputStream createWriter(OutputStream out) {
        DeflatingOutputStream zout = null;
        if (mode == MODE_ZLIB) {
            zout = new GzipHeaderOutputStream(out);
        }
        else if (mode == MODE_GZIP) {
            zout = new ZlibOutput(out);
        }
        else if (mode == MODE_PLAIN) {
            zout = new DeflatingOutputStream(out);
        }
        if (zout != null) {
            zout.setAutoFlush(headerEnabled);
            zout.setBlockSize(level);
        }
        return zout;
    }


    /**
     * When resultAvailable is true, the stream is flushed and closed, and the writer and buffer
     * are dropped so the next call starts a new stream. When it is false, the bytes produced so
     * far are emitted and the buffer is reset while the writer stays open.
     */
    public void finishOutput(boolean resultAvailable) throws ProviderException {
        try {
            if (outStream == null) {
                if (outBuffer == null) {
                    outBuffer = new ByteArrayOutputStream();
                }
                outStream = createWriter(outBuffer);
            }

            if (inputBuffer != null && inputBuffer.length > 0) {
                outStream.write(inputBuffer, 0, inputBuffer.length);
                inputBuffer = null;
            }

            if (resultAvailable) {
                outStream.flush();
                outStream.close();
                outStream = null;
            }
            // Empty output is not emitted; emitOutput skips it.
            emitOutput(outBuffer.toByteArray());
            if (resultAvailable) {
                outBuffer = null;
            }
            else {
                outBuffer.reset();
            }
        }
        catch (IOException e) {
            throw new ProviderException(e);
        }
    }

    public void processInput() throws ProviderException {
        try {
            if (digest == null) {
                digest = new ByteBufferInputStream();
            }

            // The header codec is chosen from mode once and reused for later chunks.
            if (codec == null) {
                if (MODE_ZLIB ==  mode) codec = new StateMachineParser();
                else
                if (StreamTransformer.MODE_GZIP == mode) codec = new StateToggle();
                else codec = new LengthPrefixFilter();
            }

            // Until the header codec reports complete, each chunk is fed to it first, and only the
            // bytes after the consumed count reach the decoder. For example, a 10-byte chunk of
            // which the codec takes 4 appends bytes 4 to 9.
            if (!codec.isComplete()) {
                int bytesRead = codec.update(inputBuffer, 0, inputBuffer.length);
                if (!codec.isComplete()) {
                    // If the header is still incomplete, the whole chunk belonged to it and
                    // nothing is decoded yet.
                    inputBuffer = null;
                    return;
                }

                digest.append(inputBuffer, bytesRead, inputBuffer.length - bytesRead);
                inputBuffer = null;
            }

            if (inputBuffer != null && inputBuffer.length > 0) {
                digest.append(inputBuffer);
                inputBuffer = null;
            }

            // The reader is built once over the accumulated buffer and then reads it on every
            // later call.
            if (inStream == null) {
                inStream = createReader(digest);
                inStream.setAllowEmpty(true);
                inStream.setFinished(true);
            }

            // A 1 MiB scratch buffer is drained while the reader reports available bytes. A read
            // of zero or fewer ends the loop early.
            byte[] bom = new byte[1024 * 1024];
            while (inStream.available() > 0) {
                int bytesRead = inStream.read(bom, 0, bom.length);
                if (bytesRead <= 0) break;
                emitChunk(bom, 0, bytesRead);
            }

            // Drops bytes the reader has already consumed so the buffer does not keep growing
            // across calls.
            digest.discardConsumed();
        }
        catch (IOException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Stores the array reference and replaces any chunk not yet consumed.
     */
    public void isCrLfClean(byte[] chunk) {
        inputBuffer = chunk;
    }


    //... emitters...
    private void emitOutput(byte[] chunk) {
        // Encoded output goes to sink.onOutput, and to the log when logging is on.
        if (chunk != null && chunk.length > 0) {
            if (logEnabled) log.append(chunk);
            if (sink != null) sink.onOutput(chunk);
        }
    }

    /**
     * Copies exactly bytesRead bytes into a new array because the scratch buffer is reused by the
     * next read. Decoded data goes to sink.append.
     */
    private void emitChunk(byte[] bom, int offset, int bytesRead) {
        if (bom != null && bom.length > 0 && bytesRead > 0) {
            byte[] chunk = new byte[bytesRead];
            System.arraycopy(bom, offset, chunk, 0, bytesRead);
            if (logEnabled) log.append(chunk);
            if (sink != null) sink.append(chunk);
        }
    }

    /**
     * Log messages go to the sink's put method, and nowhere if there is no sink.
     */
    @Override
    public void logMessage(int type, String text) {
        if (sink != null) sink.put(type, text);
    }
}
