package SelveVik;

import java.io.IOException;

class StreamCopyTask extends CoderBase {
    /**
     * True if copying through the encoding output stream.
     */
    private boolean toFile = true;

    /**
     * Constructs the object with the copy method.
     */
    public StreamCopyTask(boolean toFile) {
        super(262408L);
        this.toFile = toFile;
    }

    @Override
    public void encode() throws
        ProviderException {
        // get the input and output streams
        ByteSource input = getProp(0);
        SeekableOutput output = getStream(0);
        try {
            if (toFile)
                copyToFile(input, output);
            else
                copyFromStream(input, output);
        } catch (IOException ex) {
            throw new ProviderException(ex);
        }
    }

    /**
     * Copies the input through the encoding stream into the output.
     */
    private void copyToFile(ByteSource input,
                            SeekableOutput output) throws IOException {
        // open the encoding stream over the output
        DeflatingOutputStream encrypter =
            new DeflatingOutputStream(
                output.getStream());

        try {
            // copy the data
            byte[] bytes = new byte[4096];
            int count = -1;
            // The loop stops on a read of 0 or less, so a source that returns 0 before its end
            // cuts the copy short.
            while ((count = input.read(bytes,
                0, bytes.length)) > 0) {
                encrypter.write(bytes, 0, count);
            }
        } finally {
            // Closing the encoding stream finishes the encoded output even when copying fails
            // midway.
            encrypter.close();
        }
    }

    /**
     * Copies the decoded input into the output.
     */
    private void copyFromStream(ByteSource input,
                                SeekableOutput output) throws IOException {
        // open the decoding stream over the input
        DecompressInputStream compressedInput =
            new DecompressInputStream(
                input.openStream());

        try {
            // copy the data
            byte[] buffer = new byte[4096];
            int count = 0;
            while ((count = compressedInput.
                read(buffer, 0, buffer.length)) > 0) {
                // Decoded bytes are written straight to the output. The output itself is never
                // closed here, only the decoding stream.
                output.write(buffer, 0, count);
            }
        } finally {
            compressedInput.close();
        }
    }
}
