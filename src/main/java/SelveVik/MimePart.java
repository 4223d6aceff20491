package SelveVik;

import java.io.OutputStream;
import java.util.Vector;

/**
 * One payload of a received ebMS 3 / AS4 user message, as its PayloadInfo/PartInfo describes it:
 * the href (cid: of a MIME attachment, # for the SOAP body), the part properties MimeType,
 * CompressionType (AS4 application/gzip) and the file name property, other properties as name/value
 * pairs, and where its data went (a stream given by the user, a file, or the bytes kept here).
 */
public class MimePart {
    private String href = "";
    private String contentType = "";
    private String mimeType = "";
    private String compressionType = "";
    private String fileNameProperty = "";
    private String name = "";
    private String dispositionFileName = "";
    private String fileName = "";
    private Vector properties = new Vector();
    private boolean dirty = false;
    private OutputStream outputStream = null;
    private byte[] data = null;

    public String getHref() {
        return href;
    }

    public void setHref(String value) {
        href = value == null ? "" : value;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String value) {
        contentType = value;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String value) {
        mimeType = value;
    }

    public String getCompressionType() {
        return compressionType;
    }

    public void setCompressionType(String value) {
        compressionType = value;
    }

    public String getFileNameProperty() {
        return fileNameProperty;
    }

    public void setFileNameProperty(String value) {
        fileNameProperty = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public String getDispositionFileName() {
        return dispositionFileName;
    }

    public void setDispositionFileName(String value) {
        dispositionFileName = value;
    }

    /** The file the data was written to, or the name to write it under. */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String value) {
        fileName = value;
    }

    public void addProperty(NamedPair property) {
        properties.add(property);
    }

    public Vector getProperties() {
        return properties;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean value) {
        dirty = value;
    }

    /** The stream the payload data is written to, when the user gave one. */
    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream value) {
        outputStream = value;
    }

    /** The payload data, when it was kept in memory (no stream and no attachment directory). */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] value) {
        data = value;
    }
}
