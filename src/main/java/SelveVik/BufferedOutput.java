/*
 * Byte sink that copies every write to an optional OutputStream and an optional ByteWriter digest,
 * skipping whichever is null. Single bytes collect in a 1000-byte buffer, while slice writes first
 * drain that buffer and then pass straight through, so both targets see bytes in call order. flush
 * and close drain through an empty write, and close closes the stream only after onFlag(true).
 */
package SelveVik;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class BufferedOutput implements OutputSink {
   Vector recordedChunks;
   Vector recordedLengths;
   long bytesWritten;
   private OutputStream out;
   private ByteWriter digest;
   byte[] buffer;
   int bufferCount;
   private boolean closeUnderlying;

   @Override
   public void onFlag(boolean closeUnderlying) {
      this.closeUnderlying = closeUnderlying;
   }

   public BufferedOutput(OutputStream out, ByteWriter digest) {
      this.recordedChunks = new Vector();
      this.recordedLengths = new Vector();
      this.bytesWritten = 0L;
      this.buffer = new byte[1000];
      this.bufferCount = 0;
      this.closeUnderlying = false;
      this.out = out;
      this.digest = digest;
   }

   @Override
   public void write(byte[] data, int offset, int length) throws IOException {
      // Pending single bytes go out before the new slice, otherwise they would land after it.
      if (this.bufferCount != 0) {
         if (this.out != null) {
            this.out.write(this.buffer, 0, this.bufferCount);
         }

         if (this.digest != null) {
            this.digest.writeSlice(this.buffer, 0, this.bufferCount);
         }

         this.bufferCount = 0;
      }

      // A zero length, as flush and close pass, only drains the buffer and never touches data, so
      // data may be null then.
      if (length != 0) {
         if (this.out != null) {
            this.out.write(data, offset, length);
         }

         if (this.digest != null) {
            this.digest.writeSlice(data, offset, length);
         }

      }
   }

   @Override
   public void writeByte(int value) throws IOException {
      // The buffer is emptied only when it is full and another byte arrives, so 1000 writeByte
      // calls leave all 1000 bytes in memory until the next write or flush.
      if (this.bufferCount == this.buffer.length) {
         if (this.out != null) {
            this.out.write(this.buffer, 0, this.buffer.length);
         }

         if (this.digest != null) {
            this.digest.writeSlice(this.buffer, 0, this.buffer.length);
         }

         this.bufferCount = 0;
      }

      this.buffer[this.bufferCount++] = (byte)value;
   }

   @Override
   public void flush() throws IOException {
      this.write(null, 0, 0);
      if (this.out != null) {
         this.out.flush();
      }

   }

   @Override
   public void close() throws IOException {
      this.write(null, 0, 0);
      if (this.out != null && this.closeUnderlying) {
         this.out.close();
      }

   }
}
