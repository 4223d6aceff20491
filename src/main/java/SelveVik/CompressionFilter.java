/*
 * Streams a byte source through a compressing or decompressing codec into an output, with the
 * direction fixed at construction; encode reads property 0 and output stream 0, and wraps any
 * IOException in a ProviderException.
 */
package SelveVik;

import java.io.IOException;

class CompressionFilter extends CoderBase {
  private int compressionLevel = 9;
  private boolean compress = true;

  public CompressionFilter (boolean compress) {
    super(262658L);
    this.compress = compress;
  }

  @Override
  public void encode() throws ProviderException {
    ByteSource src = getProp(0);
    SeekableOutput dst = getStream(0);

    try {
      if (this.compress) compressStream(src, dst);
      else decompressStream(src, dst);
    } catch (IOException cause) {
      throw new ProviderException(cause);
    }
  }

  // Compresses src into the output stream of dst.
  private void compressStream ( ByteSource src, SeekableOutput dst ) throws IOException {
    EncodingOutputStream stream = new EncodingOutputStream(dst.getStream(), this.compressionLevel, null);

    try {
      // Both copy loops stop at the first read that returns zero or less, which includes end of
      // stream (-1). finish and close sit in finally blocks, so they run even when a read or write
      // throws.
      byte[] buf = new byte[4096];
      int read;

      while (( read = src.read( buf, 0, buf.length )) > 0) stream.write( buf, 0, read );
    } finally {
      stream.finish();
    }
  }

  private void decompressStream (ByteSource src, SeekableOutput dst) throws IOException {
    ArchiveInputStream stream = new ArchiveInputStream( src.openStream() );

    try {
      stream.start();

      byte[] buf = new byte[ 4096 ];
      int read;

      while (( read = stream.read(buf, 0, buf.length )) > 0) dst.write( buf, 0, read );
    } finally {
      stream.close();
    }
  }
}
