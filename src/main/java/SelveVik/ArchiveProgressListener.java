package SelveVik;

/**
 * Receives the progress of a compressing stream: bytes processed so far and a percentage
 * (ArchiveProgressForwarder passes on what the stream reports).
 */
interface ArchiveProgressListener {
	void onProgress(long bytes, int percent);
}
