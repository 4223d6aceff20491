/*
 * Holds the settings for extracting from an archive: a file name or input stream, a target
 * directory and two boolean options. Decoded bytes arrive through writeSlice and go to writeBytes
 * with the archive name and the count of bytes processed. Changing the source first closes any
 * open decoder through flushAndClose.
 */
package SelveVik;

import java.io.InputStream;
import java.util.Arrays;

public class ArchiveExtractor extends AbstractArchiver implements ByteWriter {
    private int processOption = 0;
    private boolean closed2 = false;
    private boolean mergeExtracted = false;
    private String password = "";
    private String directory = "";
    private InputStream inputStream2 = null;
    private SwitchInputStream decoder = null;
    private byte[] buffer = null;
    private int bufferSize3 = 0;

    public ArchiveExtractor(Object listenerState, Object computation3) {
        super(computation3);
        buffer = EMPTY_BYTES;
        if (listenerState instanceof ExtensionMarker) {
            listener = (ExtensionMarker) listenerState;
        }
    }

    public void setBufferSize(int bufferSize2) {
        bufferSize3 = bufferSize2;
    }

    @Override
    protected String getConfigValue(ConfigSetting target) throws ProtocolException {
        // Each setting here is read or written: a bare setting returns the current value as text,
        // otherwise the given boolean is stored and an empty string returned.
        if (target.matchesName("writetoprogressevent")) {
            if (target.isBare()) {
                return "" + isStreaming();
            } else {
                setStreaming(target.getBoolean());
                return "";
            }
        }
        if (target.matchesName("MergeExtractedData")) {
            if (target.isBare()) {
                return "" + mergeExtracted;
            } else {
                mergeExtracted = target.getBoolean();
                return "";
            }
        }
        // Names not handled here fall through to the parent's settings.
        return super.getConfigValue(target);
    }

    public void makeDirectories(String s) throws ProtocolException {
        // State 2 is reported as busy with error code 125 before the converted value is stored.
        if (state == 2) {
            raiseError(125, "Component is busy.");
        }
        password = toPlatformSeparators(s);
    }

    @Override
    public void setArchiveName(String name) throws ProtocolException {
        super.setArchiveName(name);
        // Closing here leaves no decoder tied to the old source.
        flushAndClose();
    }

    @Override
    public void setInputStream(InputStream in) {
        inputStream = in;
        flushAndClose();
    }

    public void setDirectory(String s) throws ProtocolException {
        directory = toPlatformSeparators(s);
        // The check uses the string as passed: "out" gains fileSeparator, while "out/" or an empty
        // string is kept as converted.
        if (s.equals("") || endsWithSeparator(s)) {
            return;
        }
        directory = directory + fileSeparator;
    }

    @Override
    protected void flushAndClose() {
        if (decoder == null) {
            return;
        }
        try {
            decoder.close();
        } catch (Exception ex) {
            throw new ProtocolException(ex);
        } finally {
            // Clearing the field in finally means a failed close is not retried on the next call.
            decoder = null;
        }
    }

    @Override
    public void writeSlice(byte[] image, int ofs, int len) {
        // With offset 0 the whole array goes on with len; otherwise bytes are copied out, e.g. ofs
        // 4 and len 10 copy image[4..14).
        byte[] slice = ofs == 0 ? image : Arrays.copyOfRange(image, ofs, ofs + len);
        writeBytes(slice, len, archiveName, bytesProcessed);
    }

    private boolean endsWithSeparator(String path) {
        if (path.length() == 0) {
            return false;
        }
        char ch = path.charAt(path.length() - 1);
        // Both separator characters count, whatever the platform.
        return (ch == '/' || ch == '\\') ? true : false;
    }
}
