/*
 * Wraps a source stream for decompressing reads and can fill its whole buffer in one call,
 * discarding any read error.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

public class AsyncStreamReader extends DecompressInputStream {
   public AsyncStreamReader(InputStream source, InflatingReader reader, int bufferSize, int maxReadLength, boolean isCompressed) {
      super(source, reader, bufferSize, maxReadLength, isCompressed);
      // This runs after the superclass constructor, so the reader is pointed at a fully
      // constructed stream.
      reader.setSource(this);
   }
   
   /** fills the buffer, ignoring read errors */
   public void readAll() {
      try {
			this.fillBuffer();
      }
      catch(IOException ignore) {}
   }
}
