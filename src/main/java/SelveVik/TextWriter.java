package SelveVik;

/**********************************************************************************
 * TextWriter.
 **********************************************************************************/

public interface TextWriter extends ProxyEventListener
{
	/**
	 * Close.
	 */
	
	void writeClose(int PType, String PComment);

	/**
	 * Delete cursors.
	 */

	void writeDeleteCursors(String PKey, int PMode, String PPattern);

	/**
	 * Write control parameters.
	 */
	
	void writeControlParameters(int PType, String PComment);

	/**
	 * Write columns info.
	 */

	void writeColumnsInfo(String PKey, String PTable);

	/**
	 * Write groups info.
	 */

	void writeGroupsInfo(String PKey, boolean[] PLevels);

	/**
	 * Write a column.
	 */
	
	void writeColumn(String PTableName, String PColumn, String PDatatype, String PScale, String PPrecision, boolean PAutoNumber);
	
	/**
	 * Write cursor creation.
	 */
	
	void writeCursorCreation(int PId);

	/**
	 * Write execute request.
	 */
	
	void writeExecuteRequest(int PLevelCount, long PStreamingId, int PStreamId);

	/**
	 * Write response control parameters.
	 */
	
	void writeResponseControlParameters(int PCode);

	/**
	 * Write columns data.
	 */

	void writeColumnsData(int PLevel, String PColumn);	

	/**
	 * Write cursor item data.
	 */

	void writeCursorItemData(int PLevel, String PColumn, String PData);

}
