package SelveVik;

/**
  A class that represents a single record in a DNS message. A record is
  built either from live message data or from saved text, and returns
  its data field by field. The notable methods are:<br>
  1. Record information<br>
    - String getName()<br>
    - int getDclass()<br>
    - int getType()<br>
  2. Per record getters <br>
    - int getFieldCount() <br>
    - void setFieldIndex(int) <br>
    - String getFieldName() <br>
    - String getFieldText() <br>
*/
public class DnsRecord extends CloneableBase {

  // Keyed by type.
  private static RecordTypeInfo [] TYPE_TABLE = new RecordTypeInfo[256];
  /**
   * -1 means no field has been selected yet; setFieldIndex never stores a negative value.
   */
  private int fieldIndex = -1;

  private byte [] data = null;
  private int  dataOffset = 0;
  private String name = "";
  private int dclass = 0;
  private int type = 0;
  private int rdLength = 0;

  private String textName = null;
  private int    textType = 0;
  private int    textClass = 0;
  private String textRdata = null;

  // Holds the formatted value of the current field.
  private ArrayUtil buffer = new ArrayUtil();

  /**
    Static initializer.
  */
  static {
    for (int i = 0; i < TYPE_TABLE.length; i++) {
      TYPE_TABLE[i] = null;
    }

    // The array index is the numeric record type. Types with no entry, such as 22 to 27 or
    // anything above 39, count as unknown and report zero fields.
    TYPE_TABLE[1] = new RecordTypeInfo("A", new String[]{"ADDRESS"});
    TYPE_TABLE[2] = new RecordTypeInfo("NS", new String[]{"DNAME"});
    TYPE_TABLE[3] = new RecordTypeInfo("MD", new String[]{"MADNAME"});
    TYPE_TABLE[4] = new RecordTypeInfo("MF", new String[]{"MADNAME"});
    TYPE_TABLE[5] = new RecordTypeInfo("CNAME", new String[]{"CNAME"});
    TYPE_TABLE[6] = new RecordTypeInfo("SOA", new String[]{"MNAME", "RNAME", "SERIAL",
        "REFRESH", "RETRY", "EXPIRE", "MINIMUM"});
    TYPE_TABLE[7] = new RecordTypeInfo("MB", new String[]{"MADNAME"});
    TYPE_TABLE[8] = new RecordTypeInfo("MG", new String[]{"MGMNAME"});
    TYPE_TABLE[9] = new RecordTypeInfo("MR", new String[]{"NEWNAME"});
    TYPE_TABLE[10] = new RecordTypeInfo("NULL", new String[]{});
    TYPE_TABLE[11] = new RecordTypeInfo("WKS", new String[]{"ADDRESS", "PROTOCOL", 
        "SERVICEMAP"});
    TYPE_TABLE[12] = new RecordTypeInfo("PTR", new String[]{"PTRDNAME"});
    TYPE_TABLE[13] = new RecordTypeInfo("HINFO", new String[]{"CPU", "OS"});
    TYPE_TABLE[14] = new RecordTypeInfo("MINFO", new String[]{"RMAILBX", "EMAILBX"});
    TYPE_TABLE[15] = new RecordTypeInfo("MX", new String[]{"PREFERENCE", "EXCHANGE"});
    TYPE_TABLE[16] = new RecordTypeInfo("TXT", new String[]{"TXT"});
    TYPE_TABLE[17] = new RecordTypeInfo("RP", new String[]{"MBOXDNAME", "TXTDNAME"});
    TYPE_TABLE[18] = new RecordTypeInfo("AFSDB", new String[]{"SUBTYPE",
        "HOSTNAME"});
    TYPE_TABLE[19] = new RecordTypeInfo("X25", new String[]{"PSDNADDRESS"});
    TYPE_TABLE[20] = new RecordTypeInfo("ISDN", new String[]{"ISDNADDRESS"});
    TYPE_TABLE[21] = new RecordTypeInfo("RT", new String[]{"PREFERENCE", 
        "INTERMEDIATE"});

    TYPE_TABLE[28] = new RecordTypeInfo("AAAA", new String[]{"ADDRESS"});
    TYPE_TABLE[33] = new RecordTypeInfo("SRV", new String[]{"PRIORITY", "WEIGHT",
        "PORT", "TARGET"});
    TYPE_TABLE[35] = new RecordTypeInfo("NAPTR", new String[]{"ORDER", "PRIORITY", 
        "FLAGS", "SERVICES", "REGEXP", "REPLACEMENT"});
    TYPE_TABLE[37] = new RecordTypeInfo("CERT", new String[]{"TYPE", "KEYTAG",
        "ALGORITHM", "CERTIFICATE"});
    TYPE_TABLE[38] = new RecordTypeInfo("A6", new String[]{"PREFIX_LEN", 
        "ADDRESS_SUFFIX", "PREFIX_NAME"});
    TYPE_TABLE[39] = new RecordTypeInfo("DNAME", new String[]{"DNAME"});
  }
  
  /**
    Basic constructor.
  */
  public DnsRecord() {
  }


  /**
    Construct a record from live data.
  */
  public DnsRecord(byte[] data, int dataOffset, int rdLength, String name, int dclass, int type) {
    this.data = data;
    this.dataOffset = dataOffset;

    this.name = name;
    this.dclass = dclass;
    this.type = type;
    this.rdLength = rdLength;
  }

  /**
    Construct a record from saved data;
  */
  public DnsRecord(String name, int type, int dclass, String data) {
    this.textName = name;
    this.textType = type;
    this.textClass = dclass;
    this.textRdata = data;
  }

  public String getName() throws ProtocolException { 
    // A null data array marks a record built from saved text, so every getter picks the text field
    // instead of the live one.
    return (data == null) ? textName : name ; 
  }

  /**
    Returns true if the record type is known.
  */
  private boolean isKnownType() {
    // Type 0, which a saved record keeps if it was given none, and any type outside 1 to 255 are
    // treated as unknown.
    return ((getType() > 0) && (getType() < 256) && (TYPE_TABLE[getType()] != null)) ;
  }

  public int getFieldCount() throws ProtocolException   { 
    return isKnownType() ? TYPE_TABLE[getType()].fieldCount : 0;
  }

  public void setFieldIndex(int index) throws ProtocolException {
    // Check to see if they are asking for a field that
    // we don't know about.
    if ((index < 0) || (index >= getFieldCount())) {
      // The bound comes from the type table, so every index is rejected for unknown types and for
      // NULL, which has no fields.
      throw new ProtocolException(221, "Field index out of range.");
    }

    // Check to see if they changed the index and reset the buffer if they
    // did.
    if (fieldIndex != index) {
      fieldIndex = index;
      buffer.reset();
    }
  }

  public String getFieldName() throws ProtocolException {
    // Requires setFieldIndex first. With fieldIndex still -1, a known type fails on the array
    // access.
    return isKnownType() ? TYPE_TABLE[getType()].fieldNames[fieldIndex] : "" ; 
  }


  public int getDclass() throws ProtocolException         { 
    return (data == null) ? textClass : dclass; 
  }
  public int getType() throws ProtocolException          { 
    return (data == null) ? textType : type ; 
  }

  public String getTypeName() throws ProtocolException {
    return isKnownType() ? TYPE_TABLE[getType()].typeName : "" ;
  }
  
  /**
    Call the formatField with the current field index as a parameter.
  */
  public byte[] getFieldBytes() throws ProtocolException {
    return formatField(fieldIndex);
  }

  /**
    Dumps two bytes as hex digits into the buffer stripping leading 0's.
  */
  private void appendHexPair(ArrayUtil out, byte[] data, int offset) {
    // Prints one 16-bit group with leading zero digits dropped, but always at least one digit.
    // Examples: 0x00 0x0a gives "a", 0x01 0x00 gives "100", and 0x00 0x00 gives "0".
    byte[] hex = {'0', '1', '2', '3', '4', '5', '6', '7', 
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    // [First byte, high digit]
    // Added only if it is not zero.
    if ((data[offset] & 0xf0) != 0) {
      out.appendInt(hex[(data[offset] >> 4) & 0x0F]);
    }

    // [First byte, low digit]
    // Added if the first byte is not zero.
    if (((data[offset] & 0xf0) != 0) || ((data[offset] & 0xf) != 0)) {
      out.appendInt(hex[data[offset] & 0xF]);
    }

    // [Second byte, high digit]
    // Added if the first byte or this digit is not zero.
    if (((data[offset] & 0xff) != 0) || ((data[offset + 1] & 0xf0) != 0)) {
      out.appendInt(hex[(data[offset + 1] >> 4) & 0x0F]);
    }

    // We always add the last digit.
    out.appendInt(hex[data[offset + 1] & 0xF]);
  }

  /**
    Format the requested field and return the bytes.
  */
  public byte[] formatField(int index) throws ProtocolException {

    // Saved records keep their rdata as one space-separated string. The field is picked by
    // position, and index -1 (no field selected) takes the last value. An index past the number of
    // values throws ArrayIndexOutOfBoundsException.
    if (data == null) {
      String str;
      if (buffer.length() == 0) {
        String[] value = StringUtil.split(this.textRdata, " ");
        if (index >= 0) {
          str = value[index];
        }
        else {
          str = value[value.length - 1];
        }
        
        buffer.put(StringUtil.toBytes(StringUtil.stripChars(str, new char[] {'.'})));
      }
      // Saved records take the field from their text data.
      return buffer.toBytes();
    }

    // Format based on what type and field we are being asked for.
    if (buffer.length() == 0) {
      int offset, i;
      int end;

      offset = dataOffset;
      switch (type) {
        case 1: // A - IPv4 address
          buffer.append(StringUtil.encodeString("" + (data[offset++] & 255)))
                .appendByte((byte)'.');
          buffer.append(StringUtil.encodeString("" + (data[offset++] & 255)))
                .appendByte((byte)'.');
          buffer.append(StringUtil.encodeString("" + (data[offset++] & 255)))
                .appendByte((byte)'.');
          buffer.append(StringUtil.encodeString("" + (data[offset++] & 255)));
          break;
        case 2: // NS
          end = readDomainName(data, offset, buffer);
          break;
        case 5: // CNAME
          end = readDomainName(data, offset, buffer);
          break;
        case 7: // MB - Mail.
          end = readDomainName(data, offset, buffer);
          break;
        case 8: // MG - Mail.
          end = readDomainName(data, offset, buffer);
          break;
        case 9: // MR - Mail.
          end = readDomainName(data, offset, buffer);
          break;
        case 4: // MF - Mail.
          end = readDomainName(data, offset, buffer);
          break;
        case 3: // MD - Mail.
          end = readDomainName(data, offset, buffer);
          break;
        case 12: // PTR
          end = readDomainName(data, offset, buffer);
          break;
        case 19: // X25
          // One length byte, then that many bytes of text.
          buffer.append(StringUtil.subBytes(data, offset + 1, data[offset] & 255));
          break;
        case 20: // ISDN
          buffer.append(StringUtil.subBytes(data, offset + 1, data[offset] & 255));
          break;
        case 39: // DNAME
          end = readDomainName(data, offset, buffer);
          break;
        case 6: // SOA
          // Multi-field types always parse from the start of rdata, skipping earlier fields to
          // reach the one asked for. end tracks where the next field begins.
          end = readDomainName(data, offset, buffer);
          if (index == 0) {
            return buffer.toBytes();
          }
          end = readDomainName(data, end, buffer);
          if (index == 1) {
            return buffer.toBytes();
          }

          // The two names are read before any number because the numbers start only where the
          // second name ends. Each four-byte number then replaces the buffer contents.
          buffer.reset();
          buffer.append(StringUtil.encodeString("" + StringUtil.readInt(data, end, 4)));
          end += 4;
          if (index == 2) {
            return buffer.toBytes();
          }
          buffer.reset();
          buffer.append(StringUtil.encodeString("" + StringUtil.readInt(data, end, 4)));
          end += 4;
          if (index == 3) {
            return buffer.toBytes();
          }
          buffer.reset();
          buffer.append(StringUtil.encodeString("" + StringUtil.readInt(data, end, 4)));
          end += 4;
          if (index == 4) {
            return buffer.toBytes();
          }
          buffer.reset();
          buffer.append(StringUtil.encodeString("" + StringUtil.readInt(data, end, 4)));
          end += 4;
          if (index == 5) {
            return buffer.toBytes();
          }
          buffer.reset();
          buffer.append(StringUtil.encodeString("" + StringUtil.readInt(data, end, 4)));
          end += 4;
          // The seventh value, MINIMUM, is left in the buffer when index is 6.
          break;
        case 14: // MINFO
          end = readDomainName(data, offset, buffer);
          if (index == 0) {
            return buffer.toBytes();
          }
          end = readDomainName(data, end, buffer);
          break;
        case 17: // RP
          end = readDomainName(data, offset, buffer);
          if (index == 0) {
            return buffer.toBytes();
          }
          end = readDomainName(data, end, buffer);
          break;
        case 11: // WKS
        {
          buffer.append(StringUtil.encodeString("" + (data[offset++] & 255)))
                .appendByte((byte)'.');
          buffer.append(StringUtil.encodeString("" + (data[offset++] & 255)))
                .appendByte((byte)'.');
          buffer.append(StringUtil.encodeString("" + (data[offset++] & 255)))
                .appendByte((byte)'.');
          buffer.append(StringUtil.encodeString("" + (data[offset++] & 255)));
          if (index == 0) {
            return buffer.toBytes();
          }
          buffer.reset();
          buffer.append(StringUtil.encodeString("" + (data[offset++] & 255)));
          if (index == 1) {
            return buffer.toBytes();
          }
          buffer.reset();
          // Byte by byte then bit by bit; each set bit is a port number.
          byte flag = (byte)-128;
          int k = 0;
          // The bitmap runs to the end of rdata, and bit numbers count from the high bit of the
          // first byte. Example: a first byte of 0x40 and a second of 0x80 give "1 8".
          while (offset < dataOffset + rdLength) {
            for (i = 0; i < 8; ++i) {
              if ((data[offset] & ((flag & 0xFF) >> i)) != 0) {
                if (buffer.length() > 0) {
                  buffer.appendByte((byte)' ');
                }
                buffer.append(StringUtil.encodeString("" + k));
              }
              ++k;
            }
            ++offset;
          }
          break;
        }
        case 15: // MX
          // A two-byte number followed by a domain name; RT and AFSDB below use the same layout.
          buffer.append(StringUtil.encodeString("" + StringUtil.readInt(data, offset, 2)));
          offset += 2;
          if (index == 0) {
            return buffer.toBytes();
          }
          end = readDomainName(data, offset, buffer);
          break;
        case 18: // AFSDB
          buffer.append(StringUtil.encodeString("" + StringUtil.readInt(data, offset, 2)));
          offset += 2;
          if (index == 0) {
            return buffer.toBytes();
          }
          end = readDomainName(data, offset, buffer);
          break;
        case 21: // RT
          buffer.append(StringUtil.encodeString("" + StringUtil.readInt(data, offset, 2)));
          offset += 2;
          if (index == 0) {
            return buffer.toBytes();
          }
          end = readDomainName(data, offset, buffer);
          break;
        case 16: // TXT - the first length-prefixed string
        {
          buffer.reset();
          buffer.append(StringUtil.subBytes(data, offset + 1, data[offset] & 255));
          end = offset + (data[offset] + 1);
          break;
        }
        case 13: // HINFO
        {
          buffer.reset();
          // Two length-prefixed strings; the second starts one byte past the end of the first.
          buffer.append(StringUtil.subBytes(data, offset + 1, data[offset] & 255));
          end = offset + ((data[offset] & 255) + 1);
          if (index == 0) {
            return buffer.toBytes();
          }
          buffer.reset();
          buffer.append(StringUtil.subBytes(data, end + 1, data[end] & 255));
          end += (data[end] & 255) + 1;
          break;
        }
        case 37: // CERT
        {
          // The record has 2 + 2 + 1 bytes of fixed fields, so the certificate is the remaining
          // rdLength - 5 bytes. Example: rdLength 105 leaves 100 certificate bytes.
          end = (rdLength - 5);
          buffer.append(StringUtil.encodeString("" + StringUtil.readInt(data, offset, 2)));
          offset += 2;
          if (index == 0) {
            return buffer.toBytes();
          }

          buffer.reset();
          buffer.append(StringUtil.encodeString("" + StringUtil.readInt(data, offset, 2)));
          offset += 2;
          if (index == 1) {
            return buffer.toBytes();
          }

          buffer.reset();
          buffer.append(StringUtil.encodeString("" + StringUtil.readInt(data, offset, 1)));
          offset += 1;
          if (index == 2) {
            return buffer.toBytes();
          }

          // The certificate takes the rest of the record data.
          buffer.reset();
          buffer.append(data, offset, offset + end);
          break;
        }
        case 38: // A6
          int prefixLen = StringUtil.readInt(data, offset, 1);
          buffer.reset();
          buffer.append(StringUtil.encodeString("" + prefixLen));
          if (index == 0) {
            return buffer.toBytes();
          }

          ++offset;
          buffer.reset();
          // The suffix holds the bits not covered by the prefix, rounded up to whole bytes.
          // Examples: prefixLen 64 gives (64 + 7) / 8 = 8 bytes, 0 gives 16, and 128 gives 0. The
          // prefix name starts right after the suffix.
          buffer.append(StringUtil.encodeString("" + StringUtil.toHexString(data, offset, (128 - prefixLen + 7) / 8)));
          if (index == 1) {
            return buffer.toBytes();
          }
          end = readDomainName(data, offset + (128 - prefixLen + 7) / 8, buffer);
          break;
        case 28: // AAAA - IPv6 address
        {
          byte[] coldub = StringUtil.encodeString(":");
          byte[] dcol = StringUtil.encodeString("::");
          final int base_offs = offset;

	        int best_zeros_idx = -1;
	        int best_zeros_len = 0;

          int cur_zeros_idx = -1;
          int cur_zeros_len = 0;
          // Finds the longest run of all-zero 16-bit groups. The comparison is strict, so on a tie
          // the earliest run wins.
          for (i = 0; i < 8; i++) {
            if (data[base_offs + (i * 2)] == 0 && data[base_offs + (i * 2) + 1] == 0) {
              // This group is 0, so increase the current compression length
              if (cur_zeros_idx == -1) {
                cur_zeros_idx = i;
                cur_zeros_len = 1;
              }
              else {
                cur_zeros_len++;
              }
            }
            else {
              if (cur_zeros_idx != -1) {
                // Record this zero compression if it's better than the longest so far
                if (best_zeros_idx == -1 || cur_zeros_len > best_zeros_len) {
                  best_zeros_idx = cur_zeros_idx;
                  best_zeros_len = cur_zeros_len;
                }
                cur_zeros_idx = -1;
              }
            }
          }

          // A run that reaches the last group never meets a non-zero group, so it is closed here
          // after the loop.
          if (cur_zeros_idx != -1 && (best_zeros_idx == -1 || cur_zeros_len > best_zeros_len)) {
            best_zeros_idx = cur_zeros_idx;
            best_zeros_len = cur_zeros_len;
          }

	        // Only compress 2 or more groups
	        if (best_zeros_idx != -1 && (best_zeros_len < 2)) {
            best_zeros_idx = -1;
          }

          if (best_zeros_idx == 0 && (best_zeros_len == 6 || (best_zeros_len == 5 && data[base_offs + 10] == (byte)0xFF && data[base_offs + 10+1] == (byte)0xFF))) {
            // Copy the leading :: or ::ffff:
            buffer.assign(dcol);
            if (best_zeros_len == 5) {
              buffer.assign(StringUtil.encodeString("::ffff:"));
            }

            // This is an IPv4-compatible address or ::ffff:* IPv4 mapped
            buffer.append(StringUtil.encodeString("" + (data[base_offs+12] & 255)));
            buffer.appendByte((byte)'.');
            buffer.append(StringUtil.encodeString("" + (data[base_offs+12+1] & 255)));
            buffer.appendByte((byte)'.');
            buffer.append(StringUtil.encodeString("" + (data[base_offs+12+2] & 255)));
            buffer.appendByte((byte)'.');
            buffer.append(StringUtil.encodeString("" + (data[base_offs+12+3] & 255)));
          }
          else {
            for (i = 0; i < 8; i++) {
              if (i == best_zeros_idx) {
                // In a compressed range, insert a :.
                buffer.append(coldub);
		            // Skips the zero run. The ':' emitted above, together with the separator
		            // before the next group, forms "::". When the run reaches the end, a second
		            // ':' is needed instead. Example: 2001:db8:0:0:0:0:0:0 prints as "2001:db8::",
		            // and 0:0:0:0:0:0:0:1 prints as "::1".
		            i += best_zeros_len;
		            if (i == 8) {
                  buffer.append(coldub);
                  break;
                }
              }

              // Inject a : between each word.
              if (i != 0) {
                buffer.append(coldub);
              }

              appendHexPair(buffer, data, ((base_offs) + (i * 2)));
            }
          }
          break;
        }
        case 33: // SRV
          // Priority, weight and port are two bytes each, so the target name starts 6 bytes into
          // rdata.
          buffer.append(StringUtil.encodeString("" + StringUtil.readInt(data, offset, 2)));
          offset += 2;
          if (index == 0) {
            return buffer.toBytes();
          }

          buffer.reset();
          buffer.append(StringUtil.encodeString("" + StringUtil.readInt(data, offset, 2)));
          offset += 2;
          if (index == 1) {
            return buffer.toBytes();
          }

          buffer.reset();
          buffer.append(StringUtil.encodeString("" + StringUtil.readInt(data, offset, 2)));
          offset += 2;
          if (index == 2) {
            return buffer.toBytes();
          }

          end = readDomainName(data, offset, buffer);
          break;
        case 35: // NAPTR
          buffer.append(StringUtil.encodeString("" + StringUtil.readInt(data, offset, 2)));
          offset += 2;
          if (index == 0) {
            return buffer.toBytes();
          }

          buffer.reset();
          buffer.append(StringUtil.encodeString("" + StringUtil.readInt(data, offset, 2)));
          offset += 2;
          if (index == 1) {
            return buffer.toBytes();
          }

          // The character-string fields are read one label each.
          end = readDomainName(data, offset, buffer, false);
          if (index == 2) {
            return buffer.toBytes();
          }
          offset = end;
          end = readDomainName(data, offset, buffer, false);
          if (index == 3) {
            return buffer.toBytes();
          }
          offset = end;
          end = readDomainName(data, offset, buffer, false);
          if (index == 4) {
            return buffer.toBytes();
          }
          offset = end;
          end = readDomainName(data, offset, buffer);
          break;
        default:
          // Reached by types that have a table entry but no parsing case here.
          throw new ProtocolException(223, "Unknown record type (can't parse fields).");
      }
    }
    
    return buffer.toBytes();
  }
  
  public String getFieldText() throws ProtocolException {
    byte[] myData = formatField(fieldIndex) ;
    // Compares the live type field, which saved records leave at 0, so only a live CERT
    // certificate goes through StringUtil.encode before being turned into text.
    if ((type == 37) && (fieldIndex == 3)) {
      return StringUtil.decodeString(StringUtil.encode(8, myData)) ;
    }
    return StringUtil.decodeString(myData) ;
  }


  /**
    Resets the buffer and reads the whole domain name at the offset.
  */
  private static int readDomainName(byte[] data, int offset, ArrayUtil buffer) {
    buffer.reset();
    return readDomainLabels(data, offset, buffer, true);
  }


  /**
    Resets the buffer and reads the domain name at the offset; with flag
    false only one label is read.
  */
  private static int readDomainName(byte[] data, int offset, ArrayUtil buffer, boolean flag) {
    buffer.reset();
    return readDomainLabels(data, offset, buffer, flag);
  }

  /**
    Handles reading dns labels and names.
  */
  private static int readDomainLabels(byte []data, int offset, ArrayUtil buffer, boolean flag) {
    // Position just after the first compression pointer, if any.
    int end = -1;
    // Compression pointers must refer to data before this position.
    int limit = offset;

    while (true) {
      if ((offset >= data.length) ||
           (offset < 0)) {
        // Running off either end of the data stops the read. Without a pointer, the reported end
        // is the data length.
        return (end == -1) ? data.length : end;
      }

      if (data[offset] == 0) {
        return (end == -1) ? offset + 1 : end;
      }

      // If the top bits are set then this is a compression pointer;
      // follow it and continue after the two pointer bytes.
      if ((data[offset] & 0xC0) != 0) {
        if (offset + 1 >= data.length) {
          return (end == -1) ? data.length : end;
        }
        // A pointer holds a 14-bit offset from the start of the message. Example: bytes 0xC0 0x0C
        // point to offset 12.
        int target = 256 * (data[offset] & 0x3F) + (data[offset + 1] & 0xFF);
        if (end == -1) {
          end = offset + 2;
        }
        // Each pointer must go strictly back, and it lowers the limit for the next one. Loops
        // therefore cannot occur, and any forward or self pointer ends the name.
        if (target >= limit) {
          return end;
        }
        limit = target;
        offset = target;
        continue;
      }

      // Only the low 6 bits are used, so a label is 0 to 63 bytes. A length that runs past the
      // data ends the read without appending.
      int len = data[offset] & 0x3F;
      if (offset + 1 + len > data.length) {
        return (end == -1) ? data.length : end;
      }

      if (buffer.length() > 0) {
        buffer.appendByte((byte)'.');
      }
      buffer.append(data, offset + 1, offset + 1 + len);

      // Stop after one label unless the whole name is wanted.
      if (flag == false) {
        return (end == -1) ? offset + 1 + len : end;
      }
      offset = offset + 1 + len;
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    DnsRecord copy = (DnsRecord) super.clone();
    // The copy gets its own empty buffer, so formatting a field on one record does not change the
    // cached text of the other.
    copy.buffer = new ArrayUtil();
    return copy;
  }

};
