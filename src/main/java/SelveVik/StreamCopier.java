package SelveVik;

/**
 * Copies bytes from the first input source to the first output stream in 4096-byte chunks until
 * read returns zero or less.
 */
class StreamCopier extends CoderBase {
  public StreamCopier() {
      super(0);
  }

  @Override
  public void encode() throws ProtocolException {
    ByteSource src = getProp(0);
    SeekableOutput dst = getStream(0);
    byte[] buf = new byte[4096];
    int bytes;
    while ((bytes = src.read(buf, 0, buf.length)) > 0) {
      dst.write(buf, 0, bytes);
    }
  }

}
