/*
 * Receives streamed result output: byte ranges and chunks, open and close signals, coded failures
 * and named blobs.
 */
package SelveVik;

public interface ResultStreamHandler extends ProxyEventListener {
  void writeBytes(byte[] buffer, int offset, int length);

  void writeChunk(byte[] buffer, int offset, int length);

  void open();

  void close();

  void fail(int code, String message);

  void writeBlob(byte[] data, String name, String contentType, String encoding, boolean[] flags);
}
