package SelveVik;

import java.util.Vector;

public class PgpPacketUtil {

   /**
    * Creates a new PgpPacket based on the lower 6 bits of <code>tagb</code>.
    * @param tagb Bits 0-5 of this parameter specifies the type of packet.
    * @return A new PgpPacket inherited class, depending on <code>tagb</code>, or <code>null</code>
    *         if the packet type is out of range.
    */
  public static PgpPacket createPacket(byte tagb) {
    PgpPacket packet;
    // Bit 6 selects the new packet format. The enabled flag drives the length decoding everywhere
    // below.
    boolean enabled = PgpUtils.isBitSet(tagb, 6); // bit 6
    int tag = PgpUtils.getPacketTag(tagb); // bits 0-5
    // Tags 0 and 22 and above are rejected. Tags 15 and 16 fall through to a plain PgpPacket that
    // keeps its tag.
    if (tag <= 0 || tag >= 22) {
      // tag is out of accepted range
      return null;
    }

    packet = null;

    switch(tag) {
      case 1: packet = new PublicKeyEncryptedSessionKey(); break;
      case 2: packet = new SignaturePacket(); break;
      case 3: packet = new SymmetricKeyEsk(); break;
      case 4: packet = new OnePassSignaturePacket(); break;
      case 5: packet = new SecretKeyPacket(); break;
      case 6: packet = new PublicKeyPacket(); break;
      case 7: packet = new SecretSubkeyPacket(); break;
      case 8: packet = new CompressedBuffer(); break;
      case 9: packet = new BlockCipherStream(); break;
      case 10: packet = new MarkerPacket(); break;
      case 11: packet = new FileRecord(); break;
      case 12: packet = new TrustPacket(); break;
      case 13: packet = new UserIdPacket(); break;
      case 14: packet = new PublicSubkeyPacket(); break;
      case 17: packet = new UserAttributePacket(); break;
      case 18: packet = new EncryptedIntegrityPacket(); break;
      case 19: packet = new ModificationDetectionCodePacket(); break;
      case 20: packet = new AeadEncryptedDataPacket(); break;
      case 21: packet = new PaddingPacket(); break;
      default: packet = new PgpPacket(); packet.setTag(tag); break;
    }

    packet.setEnabled(enabled);
    return packet;
  }

   /**
    * Tells if the packet has an empty body.
    * @param packet a <code>PgpPacket</code> object.
    * @return true if the body length of <code>packet</code> is zero or less, false otherwise.
    */
  public static boolean isEmptyPacket(PgpPacket packet) {
    return packet.getBodyLength() <= 0;
  }

   public static void readPacketsFromBytes(Vector packets, byte[] bytes, int bytesRead) {
    readPacketsRange(packets, bytes, 0, bytesRead);
  }

   /**
    * Reads PGP packets from byte buffer, the packets can be
    * "fixed", indeterminate or partial length.
    * @param packets Vector to store the resulted packets.
    * @param bytes The bytes to read packets from.
    * @param start The offset to read from.
    * @param count The total bytes to read from byte buffer.
    */
  public static void readPacketsRange(Vector packets, byte[] bytes, int start, int count) {
    PacketBuffer bodyBuffer;
    PgpPacket packet;
    int pos; // current position in bytes
    byte[] lengthBuf; // buffer to read packet length
    long len; // packet body length, -1 on indeterminate
    int lenRead;
    // end is one past the last byte of the packets
    int end = start + count;

    // Returns without reading if the range would run past the array.
    if (bytes == null || PgpUtils.lengthOrZero(bytes) < end) {
      return;
    }

    bodyBuffer = new PacketBuffer(); // common buffer to read body

    pos = start;
    packet = null;
    lengthBuf = new byte[5];
    while (pos < end) {
      // The body buffer is shared across packets, so it must be reset before each one.
      bodyBuffer.reset(); // must be called at beginning of each loop
      packet = null;
      byte[] toAppend;
      byte currentByte = bytes[pos++]; // read first CTB
      // Bit 7 must be set in every packet's first byte.
      if (!PgpUtils.isBitSet(currentByte, 7)) {
        // invalid first byte
        throw new ProtocolException(105, PgpUtils.getErrorMessage(105));
      }

      packet = createPacket(currentByte);
      if (packet == null) {
        // invalid tag
        throw new ProtocolException(107, PgpUtils.getErrorMessage(107));
      }

      do {
        if (packet.isEnabled() && pos >= end) {
          throw new ProtocolException(105, PgpUtils.getErrorMessage(105));
        }
        // In new format the length comes from the next byte. In old format it is encoded in the
        // CTB itself.
        lengthBuf[0] = packet.isEnabled() ? bytes[pos++] : currentByte; // read next CTB
        // The first call gives the number of extra length bytes to read, which must fit in
        // lengthBuf and in the remaining input.
        len = PgpPacket.readLength(lengthBuf, packet.isEnabled(), true);
        lenRead = (int)len;
        if (lenRead > lengthBuf.length - 1 || lenRead > end - pos) {
          throw new ProtocolException(105, PgpUtils.getErrorMessage(105));
        }
        for (int i = 0; i < lenRead; i++) {
          lengthBuf[i + 1] = bytes[pos++];
        }
        len = PgpPacket.readLength(lengthBuf, packet.isEnabled(), false);
        if (len > Integer.MAX_VALUE) {
          throw new ProtocolException(105,
                  "Cannot decode PGP Packet: "
                          + "packets larger than 2GB are not supported in memory mode.");
        }
        // An old-format indeterminate length takes all the remaining input as this packet's body.
        if (!packet.isEnabled() && len < 0) {
          // indeterminate length
          // simply copy the remaining bytes
          toAppend = StringUtil.slice(bytes, pos, end - pos);
          bodyBuffer.append(toAppend);
          pos = end;
        } else {
          if (len < 0 || len > end - pos) {
            throw new ProtocolException(105, PgpUtils.getErrorMessage(105));
          }
          toAppend = StringUtil.slice(bytes, pos, (int)len);
          pos += len;
          bodyBuffer.append(toAppend);
        }
      } while (packet.isEnabled() && PgpPacket.isPartialLengthByte(lengthBuf[0]));	// Loop until next packet reached.

      //Write the packet data.
      packet.load(bodyBuffer.getBytes(), bodyBuffer.size());
      packets.add(packet);
    }
    return;
  }

  /* Reads the next packet from the stream.
   * @param packets <code>Vector</code> object to put the parsed packet.
   */
    public static void readPacketsFromStream(PgpByteSource strm, Vector packets)  {
    PacketBuffer bodyBuffer = null; 	// common buffer to read body
    PgpPacket packet = null;
    byte[] lengthBuf;		// buffer to read packet length
    int i;			// Loop counter.
    long len;			// packet body length, -1 on indeterminate
    int lenRead;

    int currentByte = strm.readByte();

    if (currentByte > 0) 
    {// By minimum must be one PGP packet.

      boolean loop;		// Loop control variable.

      currentByte = currentByte & 0xFF;
      if (!PgpUtils.isBitSet((byte) currentByte, 7)) {// invalid first byte
        throw new ProtocolException(105, PgpUtils.getErrorMessage(105));
      }

      packet = createPacket((byte) currentByte);
      if (packet == null) {// invalid tag
        throw new ProtocolException(107, PgpUtils.getErrorMessage(107));
      }
      packets.add(packet);
      lengthBuf = new byte[5];

      // The body is read in 128 KB pieces. An indeterminate length reads until end of stream.
      int chunkSize = 131072;
      byte[] chunk = new byte[chunkSize];
      loop = false;
      bodyBuffer = new PacketBuffer();
      do {
        if (packet.isEnabled()) {// Read the next byte from the input stream.
          currentByte = strm.readByte();
          if (currentByte < 0) {/* Incorrect packet.
            */
            throw new ProtocolException(105, PgpUtils.getErrorMessage(105));
          }
          lengthBuf[0] = (byte) currentByte;
        } else {
          lengthBuf[0] = (byte) currentByte;
        }

        //        Now read the length bytes. And at same time compute the length of the body.
        //
        len = PgpPacket.readLength(lengthBuf, packet.isEnabled(), true);
        lenRead = (int) len;
        for (i = 0; i < lenRead; i++) {
          currentByte = strm.readByte();
          if (currentByte < 0) {/* Incorrect packet.
            */
            throw new ProtocolException(105, PgpUtils.getErrorMessage(105));
          }
          lengthBuf[i + 1] = (byte) currentByte;
        }
        len = PgpPacket.readLength(lengthBuf, packet.isEnabled(), false);

        //
        // Read the packet body
        //
        if (!packet.isPartial())
        {// And read the body.
          while (len > 0 || len == -1) {
            int nLen = len == -1 || len >= chunkSize ? chunkSize : (int) len;
            int realRead = strm.read(chunk, nLen);
            if (realRead > 0) {
              bodyBuffer.append(chunk, realRead);
                            if (len != -1L) {
                                len -= realRead;
                            }

            } else if (len == -1) {// EOF for indeterminate.
              break;
            } else {
              //            We reached unexpected EOF.
              throw new ProtocolException(105, PgpUtils.getErrorMessage(105));
            }
          }
        } 
          else 
        {
          // Partial packets are streamed. Only their header goes into bodyBuffer, and the data
          // length is recorded for the data to be read later.
          StreamBase streamPkt = (StreamBase) packet;
          boolean partial = false;
          streamPkt.setSource(strm);
          if (packet.isEnabled()) {
            partial = PgpPacket.isPartialLengthByte(lengthBuf[0]);
            streamPkt.setPartial(partial);
          }
          long toRead;
          if (packet.getTag() == 11) {
            // literal data packet: its header is kept in the body buffer
            FileRecord fPacket = (FileRecord) packet;
            if (partial) {
              int buffered = bodyBuffer.size();
              int headerRead;
              if (buffered == 0) {
                headerRead = strm.read(chunk, streamPkt.getHeaderLength());
                if (headerRead != streamPkt.getHeaderLength()) {
                  throw new ProtocolException(105, PgpUtils.getErrorMessage(105));
                }
                bodyBuffer.append(chunk, streamPkt.getHeaderLength());
                buffered = headerRead;
              } else {
                headerRead = 0;
              }
              toRead = len - headerRead;
              int headerEnd = streamPkt.getHeaderLength() + fPacket.getNameLength(bodyBuffer.getBytes());
              // For a partial literal packet, the header plus the file name can span chunks. A
              // negative dataLeft means the header continues in the next chunk, so the loop
              // repeats.
              long dataLeft = buffered + toRead - headerEnd;
              if (dataLeft < 0) {
                // header continues in the next partial chunk
                loop = true;
              } else {
                loop = false;
                // Only the header bytes that remain are read here. The data stays in the stream.
                toRead = headerEnd - buffered;
                streamPkt.setDataLength(dataLeft);
              }
            } else {
              if (strm.read(chunk, streamPkt.getHeaderLength()) < streamPkt.getHeaderLength()) {
                throw new ProtocolException(105, PgpUtils.getErrorMessage(105));
              }
              // For a fixed length, data length = len minus the fixed header minus the name
              // length. For example, 100 - 6 - 4 = 90, assuming a header length of 6.
              streamPkt.setDataLength(len - streamPkt.getHeaderLength() - fPacket.getNameLength(chunk));
              toRead = fPacket.getNameLength(chunk);
              bodyBuffer.append(chunk, streamPkt.getHeaderLength());
            }
          } else {
            streamPkt.setDataLength(len - streamPkt.getHeaderLength());
            toRead = streamPkt.getHeaderLength();
          }

          //            read the remaining header bytes
          while (toRead > 0) {
            int nLen = toRead == -1 || toRead >= chunkSize ? chunkSize : (int) toRead;
            int realRead = strm.read(chunk, nLen);
            if (realRead > 0) {
              bodyBuffer.append(chunk, realRead);
                            if (toRead != -1) {
                                toRead -= realRead;
                            }
            } else {
              //            We reached unexpected EOF.
              throw new ProtocolException(105, PgpUtils.getErrorMessage(105));
            }
          }
        }
      } while (loop || !packet.isPartial()
                && packet.isEnabled()
                && PgpPacket.isPartialLengthByte(lengthBuf[0]));

      packet.load(bodyBuffer.getBytes(), bodyBuffer.size());
    }
    return ;
  }
  
   /**
    * Writes a list of <code>PgpPacket</code> object to a specified output buffer.
    */
  public static void writePackets(Vector packets, PacketBuffer outPacket) {
    if (packets == null) {
      return;
    }
    writePacketRange(packets, 0, packets.size(), outPacket);
  }


   public static void writePacketRange(Vector packets, int rangeStart, int rangeEnd, PacketBuffer outPacket) {
    PgpPacket packet;
    int ctb, lenLen;
    PacketBuffer bodyBuf = new PacketBuffer();

    for (int i = rangeStart; packets != null && i < rangeEnd; i++) {
      packet = (PgpPacket)packets.get(i);
      // 0x80 sets the bit 7 that every packet's first byte needs.
      ctb = 0x80;
      bodyBuf.set(packet.getBodyBytes(), packet.getBodyLength());
      if (packet.isEnabled()) {
        // new style
        ctb |= 0x40;
        // New format puts the 6-bit tag in the low bits, and writeLength picks the length
        // encoding.
        ctb |= (packet.getTag() & 0x3f);
        outPacket.append((byte) ctb); // write 1st CTB
        PgpPacket.writeLength(outPacket, bodyBuf.size(), false);  
      } else {
        // old style
        // 6th bit is 0
        ctb |= (packet.getTag() & 0xf) << 2;
        // The low two bits give the length size: 0 means 1 byte, 1 means 2 bytes (up to 65535), 2
        // means 4 bytes.
        if (bodyBuf.size() > 0xFFFF) {
          // 4 bytes length
          ctb |= 2;
          lenLen = 4;
        } else if (bodyBuf.size() > 255) {
          // 2 bytes length
          ctb |= 1;
          lenLen = 2;
        } else {
          // 1 byte length
          ctb |= 0;
          lenLen = 1;
        }
        outPacket.append((byte) ctb); // write 1st byte (CTB)
        PgpPacket.writeUnsigned(outPacket, bodyBuf.size(), lenLen);
      }
      outPacket.append(bodyBuf.getBytes(), bodyBuf.size());
    }
  }
}
