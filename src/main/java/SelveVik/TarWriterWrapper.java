/*
 * Wraps a TarArchiveWriter: the constructor creates it with this wrapper as callback target,
 * applies defaults under the initializing flag and drops any ProviderException, config returns a
 * named setting, and the five RemoteInfoConstants callbacks forward their arguments to the
 * optional ArchiveEntryWriter, mostly under other names such as writeFlags to writeAttributes.
 */
package SelveVik;

public class TarWriterWrapper implements RemoteInfoConstants {
	private TarArchiveWriter archive = null;
	private ArchiveEntryWriter sink = null;

	public TarWriterWrapper() {
		this (null);
	}

	public TarWriterWrapper(ArchiveEntryWriter sink) {
		this (sink, null);
	}

	public TarWriterWrapper(ArchiveEntryWriter sink, Object controller) {
		this.sink = sink;
		try {
			archive = new TarArchiveWriter(this, (controller == null) ? this: controller);
			// A ProviderException skips the remaining defaults; the flag is cleared after the try
			// either way.
			archive.initializing = true;
			
			// Setup default values
			archive.onStatus(false);

			archive.setArchiveName("");
			archive.makeDirectories("");
			archive.setRootPath("");
			archive.setQuiet(true);

			archive.setRecurse(true);
			archive.setOverwrite(false);
		}
		catch (ProviderException e) {
		}
		archive.initializing = false;
	}

	public String config(String configurationString) {
		try {
			return archive.getConfigValueByName(configurationString);
		}
		catch (ProviderException e) {
			// Rethrown as ErrorCodeException, which needs no throws clause.
			throw new ErrorCodeException(e);
		}
	}

	// RemoteInfoConstants

	@Override
	public void writeFlags(int flags, boolean[] counter) {
		// No sink makes every callback a no-op.
		if (sink != null) {
			sink.writeAttributes(flags, counter);
		}
	}

	@Override
	public void writeCount(int argumentSize) {
		if (sink != null) {
			sink.writeCount(argumentSize);
		}
	}

	@Override
	public void writeCell(String files, int filesCount, int totalLevel, String items, boolean[] archivedDate) {
		if (sink != null) {
			sink.writeEntry(files, filesCount, totalLevel, items, archivedDate);
		}
	}

	@Override
	public void writeRow(String[] globalOptions, boolean[] level) {
		if (sink != null) {
			sink.writeNames(globalOptions, level);
		}
	}

	@Override
	public void writeData(byte[] binary, String messages, long totalTime, int status) {
		if (sink != null) {
			sink.writeData(binary, messages, totalTime, status);
		}
	}
}
