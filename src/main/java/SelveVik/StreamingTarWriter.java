package SelveVik;

class StreamingTarWriter extends TarArchiveWriter {
	PacketBuffer listener12= null;

	public StreamingTarWriter(Object state1, Object state2) {
		super(state1, state2);
	}

	/**
	 * Streaming is on only while a listener is attached.
	 */
	public void setListener(PacketBuffer listener12) {
		this.listener12= listener12;
		setStreaming(this.listener12 != null);
	}

	public void writeArchiveAndDetach() {
		// Writes the archive before detaching so its fragments still reach the listener.
		writeArchive();
		// The listener has been removed
		setListener((PacketBuffer) null);
	}

	@Override
	protected void sendData(byte[] fragment,String message,long errorId,int groupIndex) {
		if(listener12 != null)
			listener12.append(fragment);
	}
}
