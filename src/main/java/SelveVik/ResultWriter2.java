package SelveVik;

/**
 * Sink for written results; isDone reports whether it accepts more.
 */
public interface ResultWriter2 {

	public void write(ConnectionLogger lg, byte[] bs, Object metadata, boolean[] enabledRefs);

	public boolean isDone();
	
}
