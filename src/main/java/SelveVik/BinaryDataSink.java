package SelveVik;

/**
 * Receives the values written to a binary data stream.
*/
public interface BinaryDataSink extends ProxyEventListener
{
    /**
     * Writes a keyed entry with a sequence number.
     * @param key The key of the entry.
     * @param value The value of the entry.
     * @param autoResponse The flag stored with the entry.
     * @param sequence The sequence number.
     * @param credentialEncoding The encoding stored with the entry.
     */
    void writeTimedEntry(String key, String value, 
                      boolean autoResponse, long sequence,
                      String credentialEncoding);

    /**
     * Writes a named value to the stream.
     * @param name The name of the value.
     * @param value The value of the name.
     * @param compressionId The text stored with the value.
     */
    void writeNamedValue(String name, int value, 
        String compressionId);

	/**
	 * Writes the value to the output stream.
	 * @param value Integer value to write to the output stream.
	 */
	void writeInt(int value);

	/**
	 * Writes an integer and a string to the output stream.
	 * @param value The integer value.
	 * @param extendedType The string value.
	 */
	void writeIntString(int value, String extendedType);

	/**
	 * Writes a typed string value to the data stream.
	 * @param typeId The type of the string value.
	 * @param value The string value.
	 */
	void writeTypedString(int typeId, String value);

	/**
	 * Writes a type to the output stream.
	 * @param typeId The type to write.
	 */
	void writeTypeCode(int typeId);

	/**
	 * Writes a block of binary data.
	 * @param nodeId The identifier of the block.
	 * @param typeId The type identifier of the block.
	 * @param blockType The kind of block.
	 * @param data The value of the data block.
	 */
	void writeBinaryBlock(int nodeId, long typeId,
		int blockType, byte[] data);

    /**
	 * Writes named binary data.
	 * @param nodeId The name of the data.
     * @param data The bytes to write.
	 */
	void writeBytes(String nodeId, byte[] data);

}
