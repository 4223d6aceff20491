package SelveVik;

public class StreamForwarder2 implements RemoteInfoConstants {
	private TarArchiveWriter archive = null;
	private ArchiveEntryWriter sink = null;

	public StreamForwarder2() {
		this (null);
	}

	public StreamForwarder2(ArchiveEntryWriter sink) {
		this (sink, null);
	}

	/**
	 * A null controller makes this forwarder its own controller. Each callback below goes to the
	 * sink, and is dropped when the sink is null.
	 */
	public StreamForwarder2(ArchiveEntryWriter sink, Object controller) {
		this.sink = sink;
		try {
			archive = new TarArchiveWriter(this, (controller == null) ? this: controller);
			// The flag is cleared after the defaults below, even when one of them throws.
			archive.loadingDefaults = true;
			
			// Setup default values
			archive.setEnabled(false);

			archive.setArchiveName("");
			archive.setExcludedFiles("");
			archive.setRootPath("");
			// By default directories are included and the walk recurses, but existing files are
			// not overwritten.
			archive.setIncludeDirectories(true);

			archive.setRecurse(true);
			archive.setOverwrite(false);
		}
		catch (ProviderException e) {
		}
		archive.loadingDefaults = false;
	}

	public String config(String configurationString) {
		try {
			return archive.config(configurationString);
		}
		catch (ProviderException e) {
			throw new ErrorCodeException(e);
		}
	}

	// RemoteInfoConstants

	@Override
	public void onStatusFlags(int flags, boolean[] counter) {
		if (sink != null) {
			sink.onStatusFlags(flags, counter);
		}
	}

	@Override
	public void onCount(int argumentSize) {
		if (sink != null) {
			sink.onCount(argumentSize);
		}
	}

	@Override
	public void onEntry(String files, int filesCount, int totalLevel, String items, boolean[] archivedDate) {
		if (sink != null) {
			sink.onEntry(files, filesCount, totalLevel, items, archivedDate);
		}
	}

	@Override
	public void onOptions(String[] globalOptions, boolean[] level) {
		if (sink != null) {
			sink.onOptions(globalOptions, level);
		}
	}

	@Override
	public void onBinary(byte[] binary, String messages, long totalTime, int status) {
		if (sink != null) {
			sink.onBinary(binary, messages, totalTime, status);
		}
	}
}
