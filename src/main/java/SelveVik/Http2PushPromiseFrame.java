/*
 * HTTP/2 PUSH_PROMISE frame, type 5. encode lays out an optional pad-length byte, a four-byte
 * value, the header block and zero padding as the payload of the base frame. decode reverses that
 * and parses the header block into entries with the context.
 */
package SelveVik;

import java.util.Vector;

class Http2PushPromiseFrame extends Http2Frame {
   private int padLength = 0;
   private int value = 0;
   private byte[] payload = null;
   private Vector entries = new Vector();
   private HttpStatusText context = null;

   public Vector getEntries() {
      return this.entries;
   }

   public boolean isSecured() {
      // Reports whether flag bit 4 is set on the frame.
      return (this.getFlags() & 4) == 4;
   }

   public Http2PushPromiseFrame(HttpStatusText context) {
      this.context = context;
   }

   @Override
   public byte[] encode() {
      BinaryPacketBuffer buffer = new BinaryPacketBuffer();
      // Padding is used only when padLength is positive, and then the pad-length byte leads the
      // payload.
      if (this.padLength > 0) {
         buffer.writeByte(this.padLength);
         // flag 8: padded
         this.setFlags(this.getFlags() | 8);
      }

      buffer.writeInt(this.value);
      buffer.writeBytes(this.payload);
      if (this.padLength > 0) {
         buffer.writeBytes(new byte[this.padLength]);
      }

      this.setType(5);
      this.setPayload(buffer.toByteArray());
      return super.encode();
   }

   @Override
   public void decode(byte[] data) {
      super.decode(data);
      BinaryPacketBuffer buffer;
      int remaining = (buffer = new BinaryPacketBuffer(this.getPayload())).getLength();
      // A 30-byte payload with flag 8 and padLength 5 leaves 24 bytes: 4 for the int and 20 for
      // the header block.
      if ((this.getFlags() & 8) == 8) {
         this.padLength = buffer.readByte() & 255;
         remaining = remaining - 1 - this.padLength;
      }

      this.value = buffer.readInt();
      this.payload = buffer.readBytes(remaining - 4);
      this.entries = HeadersFrame.decodeHeaders(this.payload, 0, this.payload.length, this.context);
   }
}
