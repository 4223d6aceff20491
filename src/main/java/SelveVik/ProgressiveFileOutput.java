/*
 * Archive output that forwards written byte slices to writeChunk and adds the writetoprogressevent
 * and FileComment settings to the configuration lookup. The listener is taken from the caller only
 * when the caller is a SnowflakeConnectable.
 */
package SelveVik;

import java.io.InputStream;
import java.util.Arrays;

 public class ProgressiveFileOutput extends AbstractArchiver implements ByteWriter {
	private InputStream stream = null;

	private String fileComment = "";
	private String data = "";
	private byte[] buffer = EMPTY_BYTES;

	public ProgressiveFileOutput(Object caller, Object parent) {
		super(parent);

		if (caller instanceof SnowflakeConnectable)
			listener = (SnowflakeConnectable) caller;
	}

	@Override
	public void writeSlice(byte[] buffer, int offset, int length) {
		// Forwards the data to writeChunk together with the current archive name and byte count;
		// the slice starting at offset is passed on.
		byte[] chunk = offset == 0 ? buffer : Arrays.copyOfRange(buffer, offset, offset + length);
		writeChunk(chunk, length, archiveName, bytesProcessed);
	}

	public void makeDirectories(String dirname) throws ProtocolException {
		// Busy state reports error 125.
		if (state == 2)
			throwError(125, "Component is busy.");

		this.data = toPlatformSeparators(dirname);
	}

	@Override
	protected String getConfigValue(ConfigSetting attr) throws ProtocolException {
		// A bare setting reads the current value, while a setting with a value stores it and
		// returns an empty string.
		if (attr.matchesName("writetoprogressevent")) {
			if (attr.isBare())
				return "" + isStreaming();
			else {
				setStreaming(attr.getBoolean());
				return "";
			}
		}

		if (attr.matchesName("FileComment")) {
			if (attr.isBare())
				return fileComment;
			else {
				fileComment = attr.getValueString();
				return "";
			}
		}

		return super.getConfigValue(attr);
	}

	@Override
	protected void flushAndClose() {
	}

}
