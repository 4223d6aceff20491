package SelveVik;

/**
 * Receives progress messages and counts.
 */
public interface ProgressCallback2
{
	public void notifyMessage(int total, String text);

	public void notifyProgress(long progress, int limit);
}
