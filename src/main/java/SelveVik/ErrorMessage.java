package SelveVik;

/**
 * Packet holding a one-byte error code followed by a reason string.
 */
class ErrorMessage extends BasePacket {
   private int code;
   private PacketBuffer reason;

   public ErrorMessage() {
      this.reason = new PacketBuffer();
      this.initSubpacket(29, false);
      this.code = 0;
   }

   public int getCode() {
      // Fields are parsed lazily on first access, so getters must go through ensureParsed.
      this.ensureParsed();
      return this.code;
   }

   public String getReason() {
      this.ensureParsed();
      return this.reason.getText();
   }

   @Override
   protected void encodeBody(PacketBuffer buffer) throws ProtocolException {
      this.writeUnsigned(buffer, this.code, 1);
      this.writeString(buffer, this.reason.getText());
   }

   @Override
   protected void parseBody() throws ProtocolException {
      this.code = this.readUnsigned(1);
      this.reason.clear();
      // A length of -1 copies everything left in the body into the reason.
      this.copyBytes(this.reason, -1);
   }

   @Override
   public String toString() {
      // The superclass fills this.text with the header first, and the code and reason lines are
      // appended after it.
      super.toString();
      this.text.append("\r\n\t\t\tCode: ");
      this.text.append(this.getCode());
      this.text.append("\r\n\t\t\tReason: ");
      this.text.append(this.getReason());
      return this.text.getText();
   }
}
