package SelveVik;

/**
 * Class that represents a zero length header.
 */
class VirtualFileRecord {
    /**
     * Virtual File Name field.
     */
    private String m_VirtualFileName;

    /**
     * File Date field.
     */
    private String m_FileDate;

    /**
     * File Time field.
     */
    private String m_FileTime;

    /**
     * User data.
     */
    @SuppressWarnings("unused")
    private String m_UserData;

    /**
     * Destination.
     */
    private String m_Destination;

    /**
     * Originator field.
     */
    private String m_Originator;

    /**
     * Extended user data field.
     */
    private byte[] m_ExtendedUserData;

    /**
     * Raw userdata.
     */
    private byte[] m_RawUserData;

    /**
     * Creator field.
     */
    private String m_Creator;

    /**
     * Non-delivery reason text.
     */
    private String m_NonDeliveryReasonText;

    /**
     * NDR (Non-Delivery Record) reason code.
     */
    private int m_ReasonCode;

    /**
     * Controls whether or not the creator field is written by toBytes when a
     * reason code is set.
     */
    private boolean m_CreatorPresent;

    /**
     * Default constructor.
     */
    public VirtualFileRecord() {
        // Starts every field at an empty string, an empty array or zero, so the getters and
        // toBytes never see null until a setter or copyFrom stores one.
        reset();
    }

    /**
     * Resets the members.
     */
    private void reset() {
        m_VirtualFileName = "";
        m_FileDate = "";
        m_FileTime = "";
        m_UserData = "";
        m_Destination = "";
        m_Originator = "";
        m_RawUserData = new byte[0];
        m_ExtendedUserData = new byte[0];
        m_Creator = "";
        m_NonDeliveryReasonText = "";
        m_ReasonCode = 0;
        // The creator flag defaults to true, so toBytes writes the creator whenever a reason code
        // is set unless a caller clears the flag.
        m_CreatorPresent = true;
    }

    /**
     * Gets the name of the file.
     *
     * @return java.lang.String
     */
    public String getFileName() {
        return m_VirtualFileName;
    }

    /**
     * Retrieves the time stamp of the file.
     * @param format the format to use
     * @return the file-transfer timestamp as a string
     */
    public String formatDateTime(final String format) {
        // Date and time are kept as the raw fixed-width strings read from the record; the layout
        // is only applied here, when formatting.
        return VirtualFileHeader.parseDate(m_FileDate, m_FileTime, format);
    }

    /**
     * Gets the destination of the file.
     *
     * @return java.lang.String
     */
    public String getDestination() {
        return m_Destination;
    }

    /**
     * Gets the originator of the file.
     *
     * @return java.lang.String
     */
    public String getOriginator() {
        return m_Originator;
    }

    /**
     * Gets the user data field.
     *
     * @return byte[]
     */
    public byte[] getUserData() {
        return m_RawUserData;
    }

    /**
     * Gets the user data field.
     *
     * @return java.lang.String
     */
    public String getUserDataText() {
        if (m_RawUserData.length == 0) {
            return "";
        }
        // An empty user data array is returned as an empty string before any byte-to-text
        // conversion is attempted.
        return StringUtil.bytesToString( m_RawUserData );
    }

    /**
     * Gets the extended user data field.
     *
     * @return byte[]
     */
    public byte[] getExtUserData() {
        return m_ExtendedUserData;
    }

    /**
     * Gets the extended user data field.
     *
     * @return java.lang.String
     */
    public String getExtUserDataText() {
        if (m_ExtendedUserData.length == 0) {
            return "";
        }
        return StringUtil.bytesToString( m_ExtendedUserData );
    }

    /**
     * Gets the creator field.
     *
     * @return java.lang.String
     */
    public String getCreator() {
        return m_Creator;
    }

    /**
     * Gets the non-delivery reason text.
     *
     * @return java.lang.String
     */
    public String getReasonText() {
        return m_NonDeliveryReasonText;
    }

    /**
     * Gets the non-delivery reason code.
     *
     * @return int
     */
    public int getReasonCode() {
        return m_ReasonCode;
    }

    /**
     * Gets the creator present flag.
     *
     * @return boolean
     */
    public boolean isCreatorPresent() {
        return m_CreatorPresent;
    }

    /**
     * Sets the non-delivery reason text on this object. Will ignore the value
     * passed in if the reason text has already been set.
     *
     * @param text java.lang.String -- A non-delivery reason.
     */
    public void setReasonTextIfAbsent(final String text) {
        // Both null and empty count as absent, so either lets the new text through; any non-empty
        // text is kept.
        if (m_NonDeliveryReasonText == null) {
            m_NonDeliveryReasonText = text;
            return;
        }
        if (m_NonDeliveryReasonText.length() == 0) {
            m_NonDeliveryReasonText = text;
        }
    }

    /**
     * Sets the non-delivery reason text on this object. Will always override
     * the value that has already been set.
     *
     * @param text java.lang.String -- A non-delivery reason.
     */
    public void setReasonText(final String text) {
        m_NonDeliveryReasonText = text;
    }

    /**
     * Sets the non-delivery reason code on this object. Will not override an
     * existing, non zero value.
     *
     * @param code int -- A non-delivery reason code.
     */
    public void setReasonCodeIfAbsent(final int code) {
        // Zero is the "no reason code" value, so a stored code of zero is always replaced.
        if (m_ReasonCode == 0) {
            m_ReasonCode = code;
        }
    }

    /**
     * Sets the non-delivery reason code on this object. Will override an
     * existing reason code.
     *
     * @param code int -- A non-delivery reason code.
     */
    public void setReasonCode(final int code) {
        m_ReasonCode = code;
    }

    /**
     * Sets the creator present flag on this object.
     *
     * @param present boolean -- sets the value of the field.
     */
    public void setCreatorPresent(final boolean present) {
        m_CreatorPresent = present;
    }

    /**
     * Dumps the content of the header into a byte buffer.
     *
     * @param version int
     * @return byte[]
     */
    public byte[] toBytes(final int version) {
        // Builds the byte form that writeHeader and writeReasonRecord sign. It has no leading
        // record type and no reserved or user data fields, so it is not the wire layout.
        OftpMessageBuffer buffer = new OftpMessageBuffer(false);
        
        buffer.writeFixedString(m_VirtualFileName, 26, "Virtual File Name");
        // Version 2 and above use an 8-character date and a 10-character time; older versions use
        // 6 and 6.
        if (version >= 2) {
            buffer.writeFixedString(m_FileDate, 8, "Virtual File Date");
            buffer.writeFixedString(m_FileTime, 10, "Virtual File Time");
        } else {
            buffer.writeFixedString(m_FileDate, 6, "Virtual File Date");
            buffer.writeFixedString(m_FileTime, 6, "Virtual File Time");
        }
        buffer.writeFixedString(m_Destination, 25, "Destination");
        buffer.writeFixedString(m_Originator, 25, "Originator");

        // The creator is only written for records with a reason code.
        if ((m_ReasonCode != 0) && m_CreatorPresent) {
            buffer.writeFixedString(m_Creator, 25, "Creator");
        }

        // The raw user data is appended last, so a signature covers the user data that is stored
        // when the record is signed.
        buffer.writeBytes(m_RawUserData);

        return (buffer.toByteArray());
    }

    /**
     * Parse the zero length header to obtain the data.
     *
     * @param record the data to parse.
     * @param off the offset to start at.
     * @param version int
     */
    public void parseHeader(final byte[] record, final int off, final int version) {
        // Clear this to start with.
        reset();

        // Offset off is the record type byte, so fields start at off + 1. For version 2 and above,
        // the name at 1..26 plus 3 reserved bytes puts the date at 30 and the time at 38, ending
        // at 48.
        m_VirtualFileName = StringUtil.readFixedString(record, off + 1, 26).trim();
        if (version < 2) {
            // For versions below 2, the 9 reserved bytes after the name put the date at 36 and the
            // time at 42, which also ends at 48. From offset 48 on, both layouts share the same
            // positions.
            m_FileDate = StringUtil.readFixedString(record, off + 36, 6);
            m_FileTime = StringUtil.readFixedString(record, off + 42, 6);
        } else {
            m_FileDate = StringUtil.readFixedString(record, off + 30, 8);
            m_FileTime = StringUtil.readFixedString(record, off + 38, 10);
        }
        m_UserData = StringUtil.readFixedString(record, off + 48, 8).trim();
        m_Destination = StringUtil.readFixedString(record, off + 56, 25).trim();
        m_Originator = StringUtil.readFixedString(record, off + 81, 25).trim();
        // Only version 3 carries the trailing blocks: a two-byte user data length with the data,
        // then a two-byte signature length with the signature.
        if (version == 3) {
            int i = 0;

            checkRange(record, off + 106, 2);
            // Both length bytes are tested, so only a zero length is treated as absent and the
            // blocks are skipped.
            if (record[off + 106] != 0 || record[off + 107] != 0) { // record size is 0 when omitted
                i = OftpMessageBuffer.toUnsignedShort(record[off + 106], record[off + 107]);
                // The range check covers i + 2 bytes so that the signature length that follows the
                // user data can be read safely.
                checkRange(record, off + 108, i + 2);
                m_RawUserData = StringUtil.readBytes(record, off + 108, i);
                int sigLen = OftpMessageBuffer.toUnsignedShort(record[off + 108 + i], record[off + 108 + i + 1]);
                checkRange(record, off + 108 + i + 2, sigLen);
                m_ExtendedUserData = StringUtil.readBytes(record, off + 108 + i + 2, sigLen);
            }
        }
    }

    /**
     * Verifies that a field lies within the record.
     *
     * @param record the record data
     * @param start the offset of the field
     * @param len the length of the field
     */
    private static void checkRange(final byte[] record, final int start, final int len) {
        // The length is compared against record.length - len, not start + len, so the check cannot
        // overflow for large lengths. Negative values are rejected outright.
        if (len < 0 || start < 0 || start > record.length - len) {
            throw new IllegalArgumentException("Record too short for field at offset "
                + start + " with length " + len + ".");
        }
    }

    /**
     * Parse the extended zero length header to obtain the data.
     *
     * @param record the data to parse.
     * @param off the offset to start at.
     * @param version the version number
     */
    public void parseExtendedHeader(final byte[] record, final int off, final int version) {
		// Clear this to start with.
		reset();
		// The non-delivery layout has no reserved block before the date in this parser, so the
		// date sits at 33. The writer, by contrast, emits 6 reserved bytes for version 2 and
		// above.
		m_VirtualFileName = StringUtil.readFixedString(record, off + 1, 26).trim();
        // no reserved field
        // Versions below 2 have 9 reserved bytes and a 6-character date and time, ending 3 bytes earlier.
        final int o = (version < 2) ? off - 3 : off;
        if (version < 2) {
            m_FileDate = StringUtil.readFixedString(record, off + 36, 6);
            m_FileTime = StringUtil.readFixedString(record, off + 42, 6);
        } else {
		m_FileDate = StringUtil.readFixedString(record, off + 33, 8);
		m_FileTime = StringUtil.readFixedString(record, off + 41, 10);
        }
		m_Destination = StringUtil.readFixedString(record, o + 51, 25).trim();
		m_Originator = StringUtil.readFixedString(record, o + 76, 25).trim();
		m_Creator = StringUtil.readFixedString(record, o + 101, 25).trim();
		// The reason code and text length are ASCII decimal, 2 and 3 digits. A field that is not
		// numeric throws NumberFormatException, not IllegalArgumentException.
		m_ReasonCode = Integer.parseInt(StringUtil.readFixedString(record, o + 126, 2));
		int textSize = Integer.parseInt(StringUtil.readFixedString(record, o +128, 3));
		// The text length comes from the record, so it is checked before the read; a 3-digit field
		// allows at most 999 bytes.
		checkRange(record, o + 131, textSize);
		m_NonDeliveryReasonText = StringUtil.readFixedString(record, o + 131, textSize);
        if (version == 3) {
            checkRange(record, off + 131 + textSize, 2);
            // if the size is zero, there is no extra data
            if (record[off + 131 + textSize] != 0 || record[off + 131 + textSize + 1] != 0) {
                int ix = off + 131 + textSize;
                int i = OftpMessageBuffer.toUnsignedShort(record[ix], record[ix + 1]);
                checkRange(record, ix + 2, i + 2);
                m_RawUserData = StringUtil.readBytes(record, ix + 2, i);
                // i now measures from ix, so ix + i is the signature length field that follows the
                // user data.
                i += 2;
                int sigLen = OftpMessageBuffer.toUnsignedShort(record[ix + i], record[ix + i + 1]);
                checkRange(record, ix + i + 2, sigLen);
                m_ExtendedUserData = StringUtil.readBytes(record, ix + i + 2, sigLen); 
            }
        }
	}

    /**
     * Sets the contents of this object from a virtual file header.
     *
     * @param other the header to copy from
     */
    public void copyFrom(final VirtualFileHeader other) {
        m_VirtualFileName = other.getVirtualFileName();
        m_FileDate = other.getFileDate();
        m_FileTime = other.getFileTime();
        m_UserData = other.getUserData();
        // Destination is filled from the header's originator and originator from its destination,
        // so the copied record points back at the sender.
        m_Destination = other.getOriginator();
        m_Originator = other.getDestination();
        m_RawUserData = other.getContent();
    }

    /**
     * Writes the zero length header.
     *
     * @param buffer the buffer to write to
     * @param version the version we're writing
     * @param signingId the signing certificate, or null
     * @param provider the provider passed to the signer
     * @param reuse use the existing signature, don't recalculate
     */
    public void writeHeader(final OftpMessageBuffer buffer, final int version,
                            final CertificateEntry signingId, final Object provider, final boolean reuse) {
        // Lengths are written high byte first in two bytes, so data or signatures above 65535
        // bytes would have their length truncated.
        buffer.writeString("E");
        buffer.writeFixedString(m_VirtualFileName, 26, "Virtual File Name");
        if (version >= 2) {
            // Version 2 and above pad with 3 reserved bytes before the 8-character date. Versions
            // below 2 pad with 9 bytes before a 6-character date. Both layouts end at the same
            // offset before user data, matching parseHeader.
            buffer.writeFixedString("", 3, "Reserved");
            buffer.writeFixedString(m_FileDate, 8, "Virtual File Date");
            buffer.writeFixedString(m_FileTime, 10, "Virtual File Time");
        } else {
            buffer.writeFixedString("", 9, "Reserved");
            buffer.writeFixedString(m_FileDate, 6, "Virtual File Date");
            buffer.writeFixedString(m_FileTime, 6, "Virtual File Time");
        }
        // The 8-byte user data field is always written blank; only the version 3 block carries
        // user data.
        buffer.writeFixedString("", 8, "User Data");
        buffer.writeFixedString(m_Destination, 25, "Destination");
        buffer.writeFixedString(m_Originator, 25, "Originator");
        if (version == 3) {

            if (reuse) { // reuse the stored user data and signature
                byte[] data = m_RawUserData;
                byte[] sig = m_ExtendedUserData;
                buffer.writeUnsignedByte((data.length >> 8) & 255);
                buffer.writeUnsignedByte(data.length & 255);
                buffer.writeBytes(data);
                buffer.writeUnsignedByte((sig.length >> 8) & 255);
                buffer.writeUnsignedByte(sig.length & 255);
                buffer.writeBytes(sig);
            } else if (signingId != null) {  // sign the record

                byte[] data = m_RawUserData;
                byte[] sig;
                SmimeProcessor s = new SmimeProcessor(null, provider);
                s.setApplyBase64Encoding(false);
                s.getConfigValueByName("IncludeHeaders=false");
                s.getConfigValueByName("IncludeInternalHeaders=false");
                s.setSigningId(signingId);
                // The content being signed is toBytes(version), not the bytes written here, so a
                // verifier must rebuild the same toBytes form.
                s.setInputBytes(toBytes(version));
                s.setDetached(false);
                s.sign();

                sig = s.getOutputBytes();
                buffer.writeUnsignedByte((data.length >> 8) & 255);
                buffer.writeUnsignedByte(data.length & 255);
                buffer.writeBytes(data);
                buffer.writeUnsignedByte((sig.length >> 8) & 255);
                buffer.writeUnsignedByte(sig.length & 255);
                buffer.writeBytes(sig);
                // The new signature is stored so that a later call with reuse set writes the same
                // bytes without signing again.
                m_ExtendedUserData = sig;

            } else {
                // Unsigned version 3 records still need both length fields, and they are written
                // as zero. parseHeader reads the zero low byte as no trailing data.
                buffer.writeBytes(new byte[4]); // user data length, sig length both zero
                m_RawUserData = new byte[0];
                m_ExtendedUserData = new byte[0];
            }
        } else {
            // Versions below 3 carry no user data blocks, so the stored data is cleared to match
            // what was written.
            m_RawUserData = new byte[0];
            m_ExtendedUserData = new byte[0];
        }
    }

    /**
	 * Writes an NDR record.
	 *
     * @param buffer the OftpMessageBuffer
	 * @param version the cd version we're writing
	 * @param signingId the signing certificate, or null
	 * @param provider the provider passed to the signer
     * @param reuse  use the existing signature, don't recalculate
	 */
	public void writeReasonRecord(final OftpMessageBuffer buffer, final int version,
                                  final CertificateEntry signingId, final Object provider, final boolean reuse) {
        // An empty creator is filled from the originator. The field is changed permanently, and
        // later calls to toBytes will see it.
        if (m_Creator.length() == 0) {
            // Default the creator to the originator.
            m_Creator = m_Originator;
        }
        if (m_NonDeliveryReasonText == null) {
            m_NonDeliveryReasonText = "";
        }
        // The length field holds the byte count, not the character count, and it is limited to 3
        // digits.
        byte[] reason = StringUtil.getBytes(m_NonDeliveryReasonText);
        buffer.writeString( "N" );
        buffer.writeFixedString( m_VirtualFileName, 26, "Virtual File Name" );
        if (version >= 2) {
            // Version 2 and above write 6 reserved bytes here, while the header record writes 3,
            // so the date offsets differ between the two record types.
            buffer.writeFixedString("", 6, "Reserved");
            buffer.writeFixedString( m_FileDate, 8, "Virtual File Date" );
            buffer.writeFixedString( m_FileTime, 10, "Virtual File Time" );
        } else {
             buffer.writeFixedString("", 9, "Reserved");
             buffer.writeFixedString( m_FileDate, 6, "Virtual File Date" );
             buffer.writeFixedString( m_FileTime, 6, "Virtual File Time" );
        }
        buffer.writeFixedString( m_Destination, 25, "Destination" );
        buffer.writeFixedString( m_Originator, 25, "Originator" );
        buffer.writeFixedString( m_Creator, 25, "Creator" );
        // Both numbers are zero-padded decimal, matching the Integer.parseInt reads in
        // parseExtendedHeader.
        buffer.writeZeroPaddedLong( m_ReasonCode, 2, "Reason code" );
        buffer.writeZeroPaddedLong( reason.length, 3, "Reason text length" );
        buffer.writeBytes( reason );
        if (version == 3) {

            if (reuse) { // reuse the stored user data and signature
                byte[] data = m_RawUserData;
                byte[] sig = m_ExtendedUserData;
                buffer.writeUnsignedByte((data.length >> 8) & 255);
                buffer.writeUnsignedByte(data.length & 255);
                buffer.writeBytes(data);
                buffer.writeUnsignedByte((sig.length >> 8) & 255);
                buffer.writeUnsignedByte(sig.length & 255);
                buffer.writeBytes(sig);
            } else if (signingId != null) {  // sign the record

                byte[] data = m_RawUserData;
                byte[] sig;
                SmimeProcessor s = new SmimeProcessor(null, provider);
                s.setApplyBase64Encoding(false);
                s.getConfigValueByName("IncludeHeaders=false");
                s.getConfigValueByName("IncludeInternalHeaders=false");
                s.setSigningId(signingId);
                // toBytes includes the creator only when the reason code is non-zero and the
                // creator flag is set, so both values change what gets signed.
                s.setInputBytes(toBytes(version));
                s.setDetached(false);
                s.sign();

                sig = s.getOutputBytes();
                buffer.writeUnsignedByte((data.length >> 8) & 255);
                buffer.writeUnsignedByte(data.length & 255);
                buffer.writeBytes(data);
                buffer.writeUnsignedByte((sig.length >> 8) & 255);
                buffer.writeUnsignedByte(sig.length & 255);
                buffer.writeBytes(sig);
                m_ExtendedUserData = sig;

            } else {
                buffer.writeBytes(new byte[4]); // user data length, sig length both zero
                m_RawUserData = new byte[0];
                m_ExtendedUserData = new byte[0];
            }
        } else {
            m_RawUserData = new byte[0];
            m_ExtendedUserData = new byte[0];
        }
   }
}
