package SelveVik;

import java.util.List;

/**
 * A source of result rows that is opened once and then read in groups.
 */
public interface RecordSource
{
	/**
	 * Opens the source for reading.
	 */
	abstract void open() throws Exception;

	/**
	 * Reads the next group of records.
	 */
	List<ResultRow> readRecords() throws Exception;

}
