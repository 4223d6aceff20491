package SelveVik;

/**
 * A source of result rows that holds a cursor or a worker until it is closed; closing also stops
 * a read that is still running.
 */
public interface CloseableRecordSource extends RecordSource
{
	void close() throws Exception;
}
