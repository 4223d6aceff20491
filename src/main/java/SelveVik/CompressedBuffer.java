/*
 * Stream packet that holds a one-byte compression mode and a data buffer, and moves data into or
 * out of that mode either all at once or as a stream. compressFrom and decompressTo work on whole
 * byte arrays through in-memory streams, while readData, writeData and finishWrite move workBuffer
 * contents through a wrapper stream built on first use and kept for later calls. Modes 1, 2 and 3
 * each pick a stream class and mode 0 passes bytes through unchanged. encodeBody writes the mode
 * byte before the data and parseBody reads them back in that order.
 */
package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CompressedBuffer extends StreamBase {
    private byte mode;
    private TextBuffer buffer;
    /**
     * Passed to a compressor only when one is built, so changing it after writeData has built
     * outputStream does not affect that stream.
     */
    private int level;
    InputStream inputStream;
    OutputStream outputStream;

    public CompressedBuffer() {
        this.buffer = new TextBuffer();
        // Tag 8, mode 1 and level 4 are the defaults; both streams stay null until the first read
        // or write.
        this.setTag(8);
        this.mode = 1;
        this.level = 4;
        this.inputStream = null;
        this.outputStream = null;
    }

    public byte getAlgorithm() {
        // decodeIfNeeded runs before mode is read, as in the data getters, so a pending parse can
        // fill mode and buffer first.
        this.decodeIfNeeded();
        return this.mode;
    }

    public void setAlgorithm(byte x) {
        // startEncoding runs only when the mode actually changes; setting the same mode again does
        // nothing.
        if (this.mode != x) {
            this.mode = x;
            this.startEncoding();
        }

    }

    public byte[] getData() {
        this.decodeIfNeeded();
        return this.buffer.getData();
    }

    public int getDataLength() {
        this.decodeIfNeeded();
        return this.buffer.getLength();
    }

    public void setData(byte[] data, int length) {
        this.buffer.setData(data, length);
        this.startEncoding();
    }

    public void setLevel(int l) {
        this.level = l;
    }

    @Override
    public int getHeaderLength() {
        return 1;
    }

    public void decompressTo(TextBuffer output) {
        // A mode outside 1 to 3 matches no case below, so the stored bytes are copied into output
        // unchanged.
        InputStream input = new ByteArrayInputStream(this.getData());

        try {
            switch (this.getAlgorithm()) {
                case 1 -> input = new DecompressInputStream(input);
                case 2 -> input = new ZlibInputStream(input);
                case 3 -> input = new AsyncStreamReader(input, new InflatingReader(), 4096, 0, false);
            }

            byte[] buffer = new byte[65536];

            int bytesRead;

            // Copies in 64 KiB chunks; a read of zero or less ends the loop.
            while ((bytesRead = input.read(buffer, 0, buffer.length)) > 0) {
                output.append(buffer, bytesRead);
            }

            input.close();
        } catch (IOException e) {
            throw new ProviderException(e, 132, "Decompress data failed.");
        }
    }

    public void compressFrom(byte[] data, int length) {
        // Null data or a length of zero or less leaves the buffer untouched.
        if (data != null && length > 0) {
            ByteArrayOutputStream arrayOutput = new ByteArrayOutputStream();
            OutputStream output = null;

            try {
                switch (this.getAlgorithm()) {
                    case 1 -> {
                        output = new DeflatingOutputStream(arrayOutput);
                        ((DeflatingOutputStream) output).setBlockSize(this.level);
                    }
                    case 2 -> {
                        output = new ZlibOutput(arrayOutput);
                        ((ZlibOutput) output).setBlockSize(this.level);
                    }
                    case 3 -> output = new EncodingOutputStream(arrayOutput, this.level, null);
                    // Any other mode, including 0, stores the input as it is.
                    default -> {
                        this.setData(data, length);
                        return;
                    }
                }

                output.write(data, 0, length);
                // The wrapper is closed before toByteArray so any bytes it holds back until close
                // end up in the result.
                output.close();
                byte[] buffer = arrayOutput.toByteArray();
                this.setData(buffer, buffer.length);
            } catch (IOException e) {
                throw new ProviderException(e, 133, "Decompress data failed.");
            }
        }

    }

    @Override
    protected void readData() {
        try {
            if (this.inputStream == null) {
                // The wrapper is built only once, so the mode in force at the first read decides
                // it for every later read.
                ChannelInputStream cis = new ChannelInputStream(this);

                switch (this.getAlgorithm()) {
                    case 0 -> this.inputStream = cis;
                    case 1 -> this.inputStream = new DecompressInputStream(cis);
                    case 2 -> this.inputStream = new ZlibInputStream(cis);
                    case 3 ->
                            this.inputStream = new AsyncStreamReader(cis, new InflatingReader(), 4096, 0, false);
                    default -> throw new ProviderException(132, "Unsupported compression algorithm.");
                }
            }

            // Both are reset before the read, so an exception or a zero-byte read also leaves an
            // empty window.
            this.workOffset = 0;
            this.workLength = 0;
            // Reads at most 131072 bytes per fill; a negative read closes the stream and leaves
            // workLength at zero.
            int read = this.inputStream.read(this.workBuffer, 0, 131072);
            if (read > 0) {
                this.workLength = read;
            } else if (read < 0) {
                this.inputStream.close();
            }

        } catch (IOException e) {
            throw new ProviderException(e, 132, "Decompress data failed.");
        }
    }

    @Override
    protected void writeData() {
        try {
            if (this.outputStream == null) {
                BufferOutputStream cos = new BufferOutputStream(this);

                switch (this.getAlgorithm()) {
                    case 0 -> this.outputStream = cos;
                    case 1 -> {
                        this.outputStream = new DeflatingOutputStream(cos);
                        ((DeflatingOutputStream) this.outputStream).setBlockSize(this.level);
                    }
                    case 2 -> {
                        this.outputStream = new ZlibOutput(cos);
                        ((ZlibOutput) this.outputStream).setBlockSize(this.level);
                    }
                    case 3 ->
                            this.outputStream = new EncodingOutputStream(cos, this.level, null);
                    default -> throw new ProviderException(133, "Unsupported compression algorithm.");
                }
            }

            // Drains the whole work window into the stream, then empties it so the next fill
            // starts at zero.
            this.outputStream.write(this.workBuffer, 0, this.workLength);
            this.workLength = 0;
        } catch (IOException e) {
            throw new ProviderException(e, 133, "Decompress data failed.");
        }
    }

    /**
     * Needs writeData to have built outputStream first; closing it ends the wrapper stream over
     * BufferOutputStream.
     */
    @Override
    protected void finishWrite() {
        try {
            this.outputStream.close();
        } catch (IOException e) {
            throw new ProviderException(e, 133, "Decompress data failed.");
        }
    }

    @Override
    protected void encodeBody(PacketBuffer destination) throws ProviderException {
        writeUnsigned(destination, mode, 1);
        // With dynamic output only the mode byte is written here; otherwise an empty buffer raises
        // error 131 instead of producing an empty body.
        if (!this.isDynamicOutput()) {
            if (this.buffer.getLength() > 0) {
                destination.append(this.buffer.getData(), this.buffer.getLength());
            } else {
                throw new ProviderException(131, PgpUtils.getErrorMessage(131));
            }
        }

    }

    @Override
    protected void parseBody() throws ProviderException {
        // Same order as encodeBody: the mode byte, then the rest into a buffer cleared first so no
        // earlier data is kept.
        this.mode = (byte) readUnsigned(1);
        this.buffer.clear();
        this.readInto(this.buffer, -1);
    }

    @Override
    public String toString() {
        // Called for its effect on text; its return value is discarded.
        super.toString();
        this.text.append("\r\n\tCompression Algorithm: ");
        this.text.append(PgpUtils.getCompressionAlgorithmName(this.getAlgorithm()));
        this.text.append("\r\n\tCompressed Data: ");
        // Dynamic data is shown as a placeholder, with a length only for dynamic input; static
        // data is printed as hex.
        if (this.isDynamicInput() || this.isDynamicOutput()) {
            this.text.append("[Dynamic Data]");
            if (this.isDynamicInput()) {
                this.text.append(", len = ");
                this.text.append(getDynamicLength());
            }
        } else {
            PgpUtils.appendFingerprintHex(this.getData(), this.getDataLength(), this.text);
        }

        return this.text.getText();
    }
}
