package SelveVik;

/**
 * Represents a literal data record.
 */
public class FileRecord extends StreamBase {
    /** Format code */
    private int format;
    /** Filename of the literal data */
    private PacketBuffer filename;
    /** Modification date */
    private long modificationTime;
    /** The literal data, either text or binary, depending on the format. */
    private PacketBuffer data;

    /**
     * Creates a new File record.
     */
    public FileRecord() {
        filename = new PacketBuffer();
        data = new PacketBuffer();

        // 11 is the packet tag written for this record type.
        setPacketTag(11);

        // Binary is the default format. Text is 't' or 'u', which toString prints as text.
        format = 'b';
        modificationTime = PgpUtils.getCurrentTime();
    }

    /**
     * Gets the Literal Data format.
     *
     * @return The format
     */
    public int getFormat() {
        ensureLoaded();
        return format;
    }

    public void setFormat(int format) {
        if (this.format != format) {
            this.format = format;
            markModified();
        }
    }

    /**
     * Gets the standard filename.
     *
     * @return The Filename
     */
    public String getFilename() {
        ensureLoaded();
        return filename.getString();
    }

    /**
     * Sets the filename of the data.
     *
     * @param filename The Filename
     */
    public void setFilename(String filename) {
        // A null or empty name is always written and marks the record modified, even when nothing
        // changes.
        if (PgpUtils.isNullOrEmpty(filename) || !this.filename.equalsString(filename)) {
            this.filename.setString(filename);
            markModified();
        }
    }

    /**
     * Gets the modification date.
     *
     * @return The ModificationTime
     */
    public long getModificationTime() {
        ensureLoaded();
        return modificationTime;
    }

    /**
     * Gets the literal data.
     *
     * @return The Data
     */
    public byte[] getData() {
        ensureLoaded();
        return data.getBytes();
    }

    /**
     * Gets the length of the literal data.
     *
     * @return The data length
     */
    public int getDataLength() {
        ensureLoaded();
        return data.length();
    }

    /**
     * Apends the bytes to the end of the existing data.
     *
     * @param dataIn The data
     * @param length The Length of the data
     */
    public void appendData(byte[] dataIn, int length) {
        data.append(dataIn, length);
        markModified();
    }

    /**
     * Gets the Header length in bytes.
     */
    @Override
    public int getHeaderLength() {
        return 2;
    }

    /**
     * Gets the length of the filename and date after the header: the second header byte plus 4.
     *
     * @param header The header bytes for this record.
     * @return The length of the filename and date
     */
    public int getNameLength(byte[] header) {
        // The stored length byte does not count 4 bytes, which are added here. For example, 0x10
        // gives 20.
        return (header[1] & 0xFF) + 4;
    }

    /**
     * Writes the body of this record.
     */
    @Override
    protected void encodeBody(PacketBuffer outputStream)
            throws ProviderException {
        // Write the Format
        writeNumber(outputStream, format, 1);

        // Write the Filename
        if (filename.length() <= 0) {
            // The filename length is a single byte, so a name over 255 encoded bytes does not fit.
            writeNumber(outputStream, 0, 1);
        } else {
            writeNumber(outputStream, StringUtil.toBytes(filename.getString()).length, 1);
            writeString(outputStream, filename.getString());
        }

        // Write the Date
        writeTime(outputStream, modificationTime);

        // Write the raw data
        outputStream.write(data.getBytes(), data.length());
    }

    /**
     * Reads the Fields from the Packet.
     */
    @Override
    protected void parseBody()
            throws ProviderException {
        // Read the Format
        format = readNumber(1);

        // Read the Filename
        filename.clear();
        readBytes(filename, readNumber(1));

        // Read the Date
        modificationTime = readTime();

        // Read Data
        data.clear();
        // -1 reads everything remaining in the packet as literal data.
        readInto(data, -1);
    }

    /**
     * Reads data from a partial packet stream.
     */
    @Override
    protected void readData()
            throws ProviderException {
        int read= 0;
        workOffset = 0;
        workLength= 0;
        // Each partial read takes at most 128 KiB, and workOffset and workLength are reset first.
        read = readPartial(workBuffer, 128 * 1024);
        if (read > 0) {
            workLength = read;
        }
    }

    /**
     * Writes the Data to a partial packet stream.
     */
    @Override
    protected void writeData()
            throws ProviderException {
        // workLength is reset after writing, so the same workBuffer is not sent twice.
        writePartial(workBuffer, workLength);
        workLength = 0;
    }

    @Override
    public String toString() {
        // The base class starts the shared builder, and the fields are appended to it.
        super.toString();
        builder.append("\r\n\tFormat: ");
        builder.append(PgpUtils.getLiteralFormatName(getFormat()));
        builder.append("\r\n\tFilename: ");
        builder.append(getFilename());
        builder.append("\r\n\tModification Date: ");
        PgpUtils.appendFormattedTime(getModificationTime(), "dd-MMM-yyyy HH:mm:ss", builder);
        builder.append("\r\n\tData: ");
        // Streamed or partial data is not in memory, so only a placeholder is shown.
        if (isStreamed() || isPartialBody()) {
            builder.append("[Dynamic Data]");
            if (isStreamed()) {
                builder.append(", len = ");
                builder.append(getStreamLength());
            }
        } else if (getFormat() == 't' || getFormat() == 'u') {
            PgpUtils.appendBytesRange(builder, getData(), 0, getDataLength());
        } else {
            PgpUtils.appendFingerprintHex(getData(), getDataLength(), builder);
        }
        return builder.getText();
    }
}
