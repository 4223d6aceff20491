package SelveVik;

public class FileDecompressorWrapper implements FileSystemSource {

	private FileDecompressor engine = null;
	private ResponseCallback listener = null;

	public FileDecompressorWrapper() {
		this(null);
	}

	public FileDecompressorWrapper(ResponseCallback l) {
		this(l, null);
	}

	/**
	 * The owner defaults to this instance when null; provider errors during setup are swallowed so
	 * construction still finishes.
	 */
	public FileDecompressorWrapper(ResponseCallback l, Object owner) {
		this.listener = l;
		try {
			this.engine = new FileDecompressor(this, owner == null ? this : owner);
			this.engine.initializing = true;
			this.engine.onStatus(false);
			this.engine.setArchiveName("");
			this.engine.setCompressionLevel(4);
			this.engine.setCompressionMode(0);
			this.engine.setOutputDir("");
			this.engine.makeDirectories("");
			this.engine.setOutputName("");
		}
		catch (ProviderException ex) {
		}
		this.engine.initializing = false;
	}

	/**
	 * Rethrows provider errors as ErrorCodeException.
	 */
	public String lookup(String algorithm) {
		String result = null;
		try {
			result = this.engine.getConfigValueByName(algorithm);
		}
		catch (ProviderException ex) {
			throw new ErrorCodeException(ex);
		}
		return result;
	}

	@Override
	public void writeFlags(int i, boolean[] flags) {
		if (this.listener != null) {
			this.listener.onStatusFlags(i, flags);
		}
	}

	@Override
	public void writeCount(int code) {
		if (this.listener != null) {
			this.listener.onCode(code);
		}
	}

	@Override
	public void writeCell(String name, int offset, int count, String tag, boolean[] result) {
		if (this.listener != null) {
			this.listener.onEvent(name, offset, count, tag, result);
		}
	}

	@Override
	public void writeRow(String[] nv, boolean[] values) {
		if (this.listener != null) {
			this.listener.onNames(nv, values);
		}
	}

	@Override
	public void writeData(byte[] buffer, String nameValues, long value, int offset) {
		if (this.listener != null) {
			this.listener.onPayload(buffer, nameValues, value, offset);
		}
	}

}
