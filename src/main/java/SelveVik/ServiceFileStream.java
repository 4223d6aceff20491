/*
 * Collects every written byte in memory and passes the bytes on only at close. The constructor
 * that takes a path and a context turns buffered off, so close writes the whole array through the
 * "file.service" resource store in one call. write(int) keeps only the low eight bits of its
 * argument.
 */
package SelveVik;

import java.io.IOException;
import java.io.OutputStream;

class ServiceFileStream extends OutputStream {
	private ByteAccumulator buffer = null;
	private int mode = 0;
	private String encoding = "";
	private String charset = null;
	private boolean appendMode = false;
	private String name = null;
	private boolean buffered = true;
	private Context context = null;
	private String filePath = null;

    public ServiceFileStream(String name, int mode, String encoding, String charset, boolean append) {
		this.buffer = new ByteAccumulator();
		this.mode = mode;
		this.charset = charset;
		this.appendMode = append;
		this.name = name;
		this.encoding = encoding;
	}

	public ServiceFileStream(String filePath, Context ctx) {
		this.buffered = false;
		this.buffer = new ByteAccumulator();
		this.context = ctx;
		this.filePath = filePath;
	}

	public String getFilePath() {
		return this.filePath;
	}

	public String getName() {
		return this.name;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void close() throws IOException {
		byte[] data = buffer.toByteArray();
		if (buffered) {
			if (this.name != null) {
			}
		} else if (filePath != null) {
			// The store is created at each close, opened with mode "wf", written once and closed;
			// a CodedException2 from the store is rethrown as an IOException with the same
			// message.
			ResourceStore fileService = (ResourceStore) this.context.createService("file.service");

			try {
				OutputStream os = fileService.openOutput(filePath, "wf", true);
				os.write(data, 0, data.length);
				os.close();
			} catch (CodedException2 e) {
				throw new IOException(e.getMessage());
			}
		}
	}

	@Override
	public void write(byte[] data) throws IOException {
		this.buffer.append(data);
	}

	@Override
	public void write(int b) {
		this.buffer.append(new byte[] { (byte) b });
	}
}
