/*
 * Parses a binary header from a BinaryPacketBuffer in a fixed field order. The fields are a
 * control-string count, a text block, that many length-prefixed control strings, an extra int
 * unless version is 1, two lengths, a short, and a length-prefixed byte block.
 */
package SelveVik;

class PackedHeader {

  public int m_len;               // header length
  public int m_linesCount;        // count of control strings
  public int m_length;
  public int m_totalLen;
  public int m_lines;
  public int m_checksum;          // read only when at least 4 bytes of the header remain
  public int m_ps1;
  public TextBuffer m_textBuffer;
  public StringList m_control;    // control strings table
  public ByteStringBuilder m_ps2;

  public PackedHeader() {
    m_textBuffer = new TextBuffer();
    m_control = new StringList();
    m_ps2 = new ByteStringBuilder();
    m_len = 0;
    m_linesCount = 0;
    m_length = 0;
    m_totalLen = 0;
    m_lines = 0;
    m_checksum = 0;
    m_ps1 = 0;
  }


  public void read(int version, BinaryPacketBuffer buf) {

    m_len = buf.readInt();
    int pos = buf.position();

    m_linesCount = buf.readShort();

    m_textBuffer.setBytes(buf.readBytes(buf.readShort()));

    for (int i = 0; i < m_linesCount; i++) {
      m_control.add(StringUtil.bytesToString(buf.readBytes(buf.readShort())));
    }

    if (version != 1) {
      m_length = buf.readInt();
    }

    m_totalLen = buf.readInt();
    m_lines = buf.readUInt32();
    m_ps1 = buf.readShort();

    short lineSize = buf.readShort();
    m_ps2.setBytesPrefix(buf.readBytes(lineSize), lineSize);

    // m_len counts bytes after itself, starting from pos, and the trailing int is read only if 4
    // of them remain. With m_len 40 and pos 4, reaching position 40 gives 40 - 40 + 4 = 4.
    if (m_len - buf.position() + pos >= 4) {
      m_checksum = buf.readInt();
    }
  }
}
