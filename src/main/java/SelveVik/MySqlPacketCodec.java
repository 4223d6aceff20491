/*
 * Builds and parses MySQL protocol packets: OK, error, EOF, auth switch, column-definition,
 * prepare-reply and row packets, plus the length-encoded integers and strings inside them. Each
 * builder writes a payload into a sink and passes it to wrapPacket, which prepends the 3-byte
 * length and the sequence byte. Multi-packet builders advance the sequence byte once per packet
 * and concatenate the results. Builders that take a sink, such as buildEofPacket and
 * buildFieldPacket, wrap every byte it holds, so callers clear it between packets.
 * StringPacketWriter lets row writing reuse one encode buffer for string values.
 */
package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

class MySqlPacketCodec
{
  public static int maxPacketSize = 0x400000;

  /**
   * Encodes strings through a CharsetEncodingWriter that feeds its bytes back into this object's
   * write method, then emits them as a length-encoded string; the byte buffer is kept and reused
   * across calls.
   */
  public static class StringPacketWriter implements ByteSink
  {

    private CharsetEncodingWriter encoder;
    private byte[] buffer;
    private int length;

    public StringPacketWriter(Charset in) {
      encoder = new CharsetEncodingWriter(0x1000, in, this);
      buffer = null;
    }

    /**
     * Null becomes the NULL marker and an empty string a single zero length. Otherwise the string
     * is encoded and flushed by finish before length is read, then reset so the next string starts
     * at offset 0. Any failure is rethrown through SqlExceptions.wrap.
     */
    public void writeString(BinaryWriter out, String in) throws CodedException2 {
      try {
        if (in == null) {
          writeNull(out);
        } else {
          if (in.length() == 0) {
            writeLengthEncodedInteger(out, 0L);
          } else {
            encoder.write(in);
            encoder.finish();
            writeLengthEncodedInteger(out, length);
            out.writeBytes(buffer, 0, length);
            reset();
          }
        }
      } catch (Exception ex) {
        throw SqlExceptions.wrap(ex);
      }
    }

    /**
     * Only the length is cleared; the buffer array stays allocated for the next string.
     */
    private void reset() throws Exception {
      length = 0;
    }
  
    @Override
    public void write(byte[] in, int offset, int count) throws Exception {
    	// The first call sizes the buffer to exactly count bytes; later calls grow it to exactly
    	// length + count, copying the existing bytes. Example: a 10-byte buffer after reset takes
    	// a 4-byte chunk without resizing, then a 9-byte chunk forces a 13-byte array.
    	if(buffer == null) {
    		buffer = new byte[count];
    		length = 0;
    	} else if(buffer.length < length + count) {
    		byte[] resized = new byte[length+count];
    		System.arraycopy(buffer, 0, resized, 0, length);
    		buffer = resized;
    	}
    	System.arraycopy(in, offset, buffer, length, count);
    	length += count;
    }
  }

  
  /**
   * Payload: 254, the plugin name with a zero terminator, the nonce and a trailing 0 byte. Any
   * failure is replaced by a generic packet-creation error that does not carry the cause.
   */
  public static byte[] buildAuthSwitchPacket(byte seqNum, byte[] nonce, String authPlugin)
          throws Exception {
      BufferedByteSink bbs = new BufferedByteSink();
      try {
          bbs.writeByte(254);

          writeNullTerminatedString(bbs, authPlugin, CharsetInfo.DEFAULT_CHARSET);
          bbs.writeBytes(nonce, 0, nonce.length);
          bbs.writeByte(0);
          return wrapPacket(bbs, seqNum);
      } catch (Exception ex) {
          throw SqlExceptions.create(new ErrorDetails(
              MessageCatalog.formatMessage("Error creating auth switch request packet.")));
      }
  }
  public static byte[] buildOkPacket(byte packetNumber, int affectedRows, int lastInsetId, int warnings, String infoMsg, boolean moreResults, Charset charset)
  {
    BufferedByteSink bbs = new BufferedByteSink();
    try {
      // Header 0, then affected rows and last insert id as length-encoded integers.
      writeLengthEncodedInteger(bbs, 0L);
      writeLengthEncodedInteger(bbs, affectedRows);
      writeLengthEncodedInteger(bbs, lastInsetId);
      // Status flags start at 2 and gain 8 when more results follow, giving 10.
      int statusFlags = 2;
      if (moreResults) {
        statusFlags |= 8;
      }
      bbs.writeInt16(statusFlags);
      bbs.writeInt16(warnings);
      if (null == infoMsg) {
        // A null message is replaced by a summary; for example 5 rows and 0 warnings give Records:
        // 5 Warnings: 0.
        infoMsg = String.format("Records: %d Warnings: %d", new Object[] { Integer.valueOf(affectedRows), Integer.valueOf(warnings) });
      }
      writeLengthEncodedString(bbs, infoMsg, charset);
      return wrapPacket(bbs, packetNumber);
    }
    catch (Exception ex) {
      // Instead of throwing, a failure yields a fixed prebuilt packet.
      return new byte[]{0x7, 0x0, 0x0, 0x2, 0x0, 0x0, 0x0, 0x2, 0x0, 0x0, 0x0 };
    }
  }

  public static byte[] buildErrorPacket(byte packetCounter, MySqlErrorCode error, Charset charset) {
    BufferedByteSink bbs = new BufferedByteSink();
    try {
      // Payload: 255, the 2-byte error code, a 35 byte, then SQL state and message as raw text
      // with no length prefix.
      bbs.writeByte(255);
      bbs.writeInt16(error.getCode());
      bbs.writeByte(35);
      bbs.writeText(error.getSqlState(), charset);
      bbs.writeText(error.getMessage(), charset);
      return wrapPacket(bbs, packetCounter);
    } catch (Exception ex) {
      // On failure a fixed prebuilt packet is returned rather than an exception.
      return new byte[] { 10, 0, 0, 1, -1, 23, 4, 35, 48, 56, 83, 48, 0x31, 0 };
    }
  }

  /**
   * Writes into the caller's sink, so it must be empty, since wrapPacket takes every byte the sink
   * holds. Bit 8 is OR'd into the given status flags when more results follow.
   */
  public static byte[] buildEofPacket(BufferedByteSink bbs, byte packetNumber, int warnings, int statusFlags, boolean moreResults)
          throws CodedException2 {
      try {
          bbs.writeByte(254);
          bbs.writeInt16(warnings);
          if (moreResults) {
              statusFlags |= 8;
          }
          bbs.writeInt16(statusFlags);
          return wrapPacket(bbs, packetNumber);
      } catch (Exception ex) {
          throw SqlExceptions.wrapWithDetails(ex, new ErrorDetails(
              MessageCatalog.formatMessage("Error creating EOF packet.")));
      }
  }

  /**
   * Passes no StringPacketWriter, so text values go through writeLengthEncodedString.
   */
  public static void writeRow(BinaryWriter rowPacket, MysqlQueryResult rs, int resultSetIndex, Charset charset) throws Exception {
    writeRowWithConverter(rowPacket, rs, resultSetIndex, charset, null);
  }

  public static void writeRowWithConverter(BinaryWriter rowPacket, MysqlQueryResult rs, int resultSetIndex, Charset charset, StringPacketWriter stringPacketWriter) throws Exception {
    boolean isCachingSql = rs.isCached();
    int headerSize = 2;
    int metadataCount = rs.getColumnCount();
    // The binary null bitmap reserves two leading bits, so it holds (columnCount + 9) / 8 bytes.
    // Example: 3 columns give 12 / 8 = 1 byte, and a null first column sets bit 2 of byte 0.
    int nullCount = headerSize + metadataCount + 7;
    byte[] nullBitmap = null;
    if (isCachingSql) {
      nullBitmap = new byte[(nullCount / 8)];
    }

    ColumnDefinition metaData = null;

    if (isCachingSql) {
      // Binary rows begin with a 0 header byte before the bitmap.
      rowPacket.writeByte(0);
      for (int i = 0; i < metadataCount; i++) {
        if (null == rs.getObject(i)) {
          int byteIndex = (i + 2) / 8;
          int bitPosition = (i + 2) % 8;
          nullBitmap[byteIndex] |= (byte)(1 << bitPosition);
        }
      }
      rowPacket.write(nullBitmap);
    }
    for (int i = 0; i < metadataCount; i++) {
      metaData = rs.getColumn(i);
      if (isCachingSql) {
        MysqlTypes.writeBinaryValue(metaData.getType(), rowPacket, charset, i, rs);
      } else if ((-1 == resultSetIndex) && (252 == metaData.getType()))
      {
        // Reached only for resultSetIndex -1 and column type 252: the raw byte array is written
        // length-encoded, or as the NULL marker.
        byte[] content = (byte[])rs.getObject(i);
        if (null != content) {
          writeLengthEncodedInteger(rowPacket, content.length);
          rowPacket.write(content);
        } else {
          writeNull(rowPacket);
        }
      } else
      {
        String value = null;
        // The write sits in finally, so if getString throws, a NULL marker is still written for
        // this column before the exception propagates.
        try {
          value = rs.getString(resultSetIndex, i);
        } finally {
          if (null == value) {
            writeNull(rowPacket);
          } else if (null != stringPacketWriter) stringPacketWriter.writeString(rowPacket, value);
          else {
            writeLengthEncodedString(rowPacket, value, charset);
          }
        }
      }
    }
  }

  /**
   * Writes the field count, plus one more length-encoded value only when extra has exactly one
   * element; any other extra is ignored.
   */
  public static byte[] buildResultSetHeader(BufferedByteSink resultSetPacket, byte packetCounter, int fieldCount, int[] extra) throws CodedException2 {
    try {
      writeLengthEncodedInteger(resultSetPacket, fieldCount);
      if ((null != extra) && (1 == extra.length))
        writeLengthEncodedInteger(resultSetPacket, extra[0]);
      return wrapPacket(resultSetPacket, packetCounter);
    }
    catch (Exception ex) {
      throw SqlExceptions.wrapWithDetails(ex, new ErrorDetails(
    		  MessageCatalog.formatMessage("Error creating result set header packet.")));
    }
  }

  /**
   * Packet numbers run on from packetNumber, one per field and one for the closing EOF; starting
   * at 2 with 3 fields gives fields 2, 3, 4 and EOF 5.
   */
  public static byte[] buildFieldsPackets(byte packetNumber, ParameterList fieldsArray, boolean moreResults, Charset charset, int statementId) throws CodedException2
  {
    BufferedByteSink fields = new BufferedByteSink();
    try
    {
      BufferedByteSink bbs = new BufferedByteSink();
      for (int i = 0; i < fieldsArray.size(); i++) {
        ColumnDefinition field = fieldsArray.getColumn(i);
        fields.write(buildFieldPacket(bbs, (packetNumber++), field, null, true, charset));
        // Clearing the shared sink keeps the next field and the final EOF from carrying this
        // field's bytes.
        bbs.clear();
      }

      fields.write(buildEofPacket(bbs, (packetNumber++), 0, 0, moreResults));
      return fields.toByteArray();
    } catch (Exception ex) {
      throw SqlExceptions.wrapWithDetails(ex, new ErrorDetails(
    		  MessageCatalog.formatMessage("Error creating field packet.")));
    }
  }

  public static byte[] buildFieldPacket(BufferedByteSink fieldPacket, byte packetNumber, ColumnDefinition field, String tableName, boolean hasDefaultFields, Charset charset)
          throws CodedException2
  {
    try {
      if (tableName == null)
        tableName = "";
      // Six length-encoded strings in this order: catalog def, the tableName argument, table,
      // original table, display name and original name, with nulls sent as empty strings.
      writeLengthEncodedString(fieldPacket, "def", charset);
      writeLengthEncodedString(fieldPacket, tableName, charset);
      writeLengthEncodedString(fieldPacket, field.getTable() == null ? "" : field.getTable(), charset);

      writeLengthEncodedString(fieldPacket, field.getOriginalTable() == null ? "" : field.getOriginalTable(), charset);

      writeLengthEncodedString(fieldPacket, field.getDisplayName() == null ? "" : field.getDisplayName(), charset);

      writeLengthEncodedString(fieldPacket, field.getOriginalName() == null ? "" : field.getOriginalName(), charset);

      // 12 is the byte count of the fixed part that follows: 2 charset + 4 length + 1 type + 2
      // flags + 1 decimals + 2 zero bytes.
      fieldPacket.writeByte(12);
      fieldPacket.writeInt16(field.getCharsetIndex());
      fieldPacket.writeInt32(field.getLength());

      int columnType = field.getType();

      // Column type 16 is sent as 3; every other type passes through.
      if (columnType == 16) {
        columnType = 3;
      }

      fieldPacket.writeByte(columnType);
      fieldPacket.writeInt16(field.getFlags());
      fieldPacket.writeByte(field.getDecimals());
      fieldPacket.writeInt16(0);

      // When set, the bytes 1 and 48 are appended after the fixed part.
      if (hasDefaultFields) {
        fieldPacket.writeByte(1);
        fieldPacket.writeByte(48);
      }
      return wrapPacket(fieldPacket, packetNumber);
    } catch (Exception ex) {
      throw SqlExceptions.wrapWithDetails(ex, new ErrorDetails(
    		  MessageCatalog.formatMessage("Error creating field packet.")));
    }
  }

  /**
   * Builds the reply to a prepare: a header, then parameter definitions and an EOF, then column
   * definitions and an EOF, each group only when its count is nonzero. Example: starting at 1 with
   * 2 parameters and 1 column, the numbers are header 1, parameters 2 and 3, EOF 4, column 5, EOF
   * 6.
   */
  public static byte[] buildResultSetPackets(byte packetNumber, ColumnSet columnSet, boolean moreResults, Charset charset, int statementExeCount)
          throws CodedException2
  {
    BufferedByteSink rsPacket = new BufferedByteSink();
    BufferedByteSink bbs = new BufferedByteSink();
    try
    {
      // Header: 0, 4-byte statement id, 2-byte column count, 2-byte parameter count, a 0 byte and
      // a 2-byte 0.
      bbs.writeByte(0);
      bbs.writeInt32(columnSet.getStatementId());
      bbs.writeInt16(columnSet.getColumnCount());
      bbs.writeInt16(columnSet.getParamCount());
      bbs.writeByte(0);
      bbs.writeInt16(0);
      rsPacket.write(wrapPacket(bbs, (packetNumber++)));
      bbs.clear();
    } catch (Exception ex) {
      throw SqlExceptions.wrap(ex);
    }
    try {
      if (0 < columnSet.getParamCount()) {
        for (int i = 0; i < columnSet.getParamCount(); i++) {
          ColumnDefinition columnDetails = columnSet.getParam(i);
          rsPacket.write(buildFieldPacket(bbs, (packetNumber++), columnDetails, "", false, charset));
          bbs.clear();
        }
        rsPacket.write(buildEofPacket(bbs, (packetNumber++), 0, 0, moreResults));
        bbs.clear();
      }

      if (0 < columnSet.getColumnCount()) {
        for (int i = 0; i < columnSet.getColumnCount(); i++) {
          ColumnDefinition columnDetails = columnSet.getColumn(i);
          rsPacket.write(buildFieldPacket(bbs, (packetNumber++), columnDetails, "", false, charset));
          bbs.clear();
        }
        rsPacket.write(buildEofPacket(bbs, (packetNumber++), 0, 0, moreResults));
      }
      return rsPacket.toByteArray();
    } catch (Exception ex) {
      throw SqlExceptions.wrap(ex);
    }
  }

  /**
   * Prefixes the sink's bytes with the length as 3 little-endian bytes and then the sequence byte.
   * Example: a 300-byte payload gets 0x2C 0x01 0x00 and then packetNumber. Only the low 24 bits of
   * the length are kept, so payloads must stay under 16,777,216 bytes.
   */
  public static byte[] wrapPacket(BinaryWriter encoder, byte packetNumber) throws CodedException2
{
		byte[] payload;
		try {
			payload = encoder.toByteArray();
			final int length = payload.length;
			byte[] header = new byte[] { (byte) (0xff & length),
					(byte) (0xff & (length >>> 8)),
					(byte) (0xff & (length >>> 16)), packetNumber };
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				out.write(header);
				out.write(payload);
			} catch (IOException e) {
			}
			return out.toByteArray();
		} catch (Exception ex) {
			throw SqlExceptions.wrapWithDetails(ex, new ErrorDetails("Cannot write bytes to the stream."));
	    }
	}

  public static String readLengthEncodedString(PacketInput pi, Charset charset)
    throws Exception
  {
    // A NULL marker (251) decodes as a negative length, so this method returns null for that
    // input.
    int length = (int)readLengthEncodedInteger(pi);
    if (length < 0) {
      return null;
    }
    return pi.readString(length, charset);
  }

  public static long readLengthEncodedInteger(PacketInput pi)
    throws IOException
  {
    int sw = pi.readUnsignedByte();
    // Values 0..250 are literal, 251 is the NULL marker and yields -1, 252, 253 and 254 prefix 2,
    // 3 and 8 byte integers; 255 yields 0.
    if (sw < 251) {
      return sw;
    }
    if (sw == 251) {
      return -1L;
    }
    if (sw == 252) {
      return pi.readUInt16();
    }
    if (sw == 253) {
      return pi.readUInt24();
    }
    if (sw == 254) {
      return pi.readInt64();
    }

    return 0L;
  }

  /**
   * The terminator is a run of bytesPerCharacter zero bytes; on a partial zero run the zeros read
   * and the nonzero byte that ended the run are kept.
   */
  public static String readNullTerminatedString(PacketInput pi, Charset charset, int bytesPerCharacter) throws IOException {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    int read = 0;
    while (pi.hasRemaining()) {
      read = pi.readUnsignedByte();

      // Example with bytesPerCharacter 2: the bytes 00 41 are both kept, while 00 00 ends the
      // string. Input that runs out without a terminator decodes everything read.
      if (read == 0) {
        boolean allNull = true;
        for (int i = 1; i < bytesPerCharacter; i++) {
          int next = pi.readUnsignedByte();
          if (0 != next) {
            allNull = false;
            for (int j = 0; j < i; j++) {
              byteArrayOutputStream.write(0);
            }
            read = next;
            break;
          }
        }
        if (allNull)
          break;
      }
      byteArrayOutputStream.write(read);
    }
    byte[] data = byteArrayOutputStream.toByteArray();
    return PacketInput.decode(data, 0, data.length, charset);
  }

  private static void writeNull(BinaryWriter rowPacket)
    throws IOException
  {
    // 251 is the marker that readLengthEncodedInteger decodes as -1 and readLengthEncodedString as
    // null.
    rowPacket.writeByte(251);
  }

  public static void writeLengthEncodedString(BinaryWriter packet, String str, Charset charset) throws CodedException2
  {
    try
    {
      // Null is written as the 251 marker; otherwise the charset bytes get a length-encoded
      // prefix. A null encode result throws, and an IOException is rewrapped by
      // SqlExceptions.wrap.
      if (str != null) {
        byte[] data = BinaryWriter.encode(str, charset);
        if (null != data) {
          writeLengthEncodedInteger(packet, data.length);
          packet.write(data);
        } else {
          throw SqlExceptions.create(new ErrorDetails("Cannot write bytes to the stream."));
        }
      }
      else
      {packet.writeByte(251);
      }
    } catch (IOException ex) {
      throw SqlExceptions.wrap(ex);
    }
  }

  public static void writeLengthEncodedInteger(BinaryWriter rowPacket, long val)
    throws IOException
  {
    // Size classes: below 251 one byte; below 65535 prefix 252 and 2 bytes; below 16777215 prefix
    // 253 and 3 bytes; otherwise prefix 254 and 8 bytes. Example: 300 gives 252, 0x2C, 0x01, and
    // 65535 already takes the 3-byte form. These prefixes match what readLengthEncodedInteger
    // reads.
    if (val < 251L) {
      rowPacket.writeByte((int) val);
    } else if (val < 65535L) {
      rowPacket.writeByte(252);
      rowPacket.writeInt16((int) val);
    } else if (val < 16777215L) {
      rowPacket.writeByte(253);
      rowPacket.writeInt24((int)val);
    } else {
      rowPacket.writeByte(254);
      rowPacket.writeInt64(val);
    }
  }

  public static void writeNullTerminatedString(BinaryWriter packet, String str, Charset charset)
    throws Exception
  {
    // The zero terminator is appended before encoding, so its byte width follows the charset.
    packet.writeText(str + "\000", charset);
  }

  public static byte[] randomSeedShort() {
    return generateScramble(8);
  }

  public static byte[] randomSeedLong() {
    return generateScramble(12);
  }

  public static boolean isCachingSha2Password(String authPlugin) {
    // Case-insensitive; a null plugin name gives false.
    return "caching_sha2_password".equalsIgnoreCase(authPlugin);
  }

  private static byte[] generateScramble(int arraySize)
  {
    // Each random byte is masked to 0..127 and a 0 becomes 1, so the result never holds a zero
    // byte. Example: 0x80 masks to 0 and becomes 1, and 0xC5 becomes 0x45.
    byte[] scramble = new byte[arraySize]; new RandomSource().fill(scramble);
    for (int i = 0; i < scramble.length; i++) {
      byte val = (byte)(scramble[i] & 0x7F);
      scramble[i] = (val == 0 ? 1 : val);
    }
    return scramble;
  }
}
