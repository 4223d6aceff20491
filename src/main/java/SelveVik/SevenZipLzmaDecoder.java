/*
 * Decodes LZMA data for an archive coder. setProp captures the input stream, setStream the output
 * stream, and setData the decoder properties, and encode runs the decoder over them. Both stream
 * setters must be called before encode, which takes the output size from stream 0's position.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class SevenZipLzmaDecoder extends CoderBase {

    private InputStream inputStream;

    private OutputStream outputStream;

    private byte[] data;

    public SevenZipLzmaDecoder() {
        super(196865L);
    }

    @Override
    public void encode() throws ProviderException {
        this.getProp(0).getPosition();
        long outSize = this.getStream(0).getPosition();

        try {
            LzmaDecoder decoder = new LzmaDecoder();
            // Null or empty property bytes skip setDecoderProperties.
            if (this.data != null && this.data.length > 0) {
                decoder.setDecoderProperties(this.data);
            }

            decoder.code(this.inputStream, this.outputStream, outSize);
        } catch (IOException e) {
            // I/O failures surface as ProviderException.
            throw new ProviderException(e);
        }
    }

    @Override
    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public void setProp(int index, ByteSource source) throws ProviderException {
        super.setProp(index, source);
        this.inputStream = source.openStream();
    }

    @Override
    public void setStream(int index, SeekableOutput output) throws ProviderException {
        super.setStream(index, output);
        this.outputStream = output.getStream();
    }
}
