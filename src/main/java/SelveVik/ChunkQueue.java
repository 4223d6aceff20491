package SelveVik;

import java.util.Vector;

/**
 * An object holding the current and spare byte values together
 * with a history of values ordered by their timestamp.
 */
class ChunkQueue {
	private Vector pending = new Vector();
	private Vector history = new Vector();
	
	private ByteValue current = null;
	private ByteValue spare = null;
	
	private long count = 0L;
	private byte[] previous = CryptoConfigBase.EMPTY_BYTES;

	/**
	 * Default constructor
	 */
	public ChunkQueue() {
		this.current = newChunk();
		this.spare = newChunk();
		
		// The current and spare values start as separate random 8-byte values and are tracked in
		// the two lists.
		this.pending.add(this.current);
		this.history.add(this.spare);
	}
	
	/**
	 * Gets the current byte array
	 * 
	 * @return The current byte array
	 */
	public byte[] getCurrent() {
		return this.current.bytes;
	}
	
	/**
	 * Gets the current spare byte array
	 * 
	 * @return The current spare byte array
	 */
	public byte[] getSpare() {
		return this.spare.bytes;
	}
	
	/**
	 * Gets the current previous byte array
	 * 
	 * @return The previous byte array
	 */
	public byte[] getPrevious() {
		return this.previous;
	}
	
	/**
	 * Replaces the spare byte array with another value, keeping
	 * the replaced one as the previous value
	 * 
	 * @param value The new spare byte array
	 */
	public void setCurrent(byte[] value) {
		// Setting the same content as the spare does nothing, so previous is not overwritten.
		if (ByteBuilder.contentEquals(value, this.spare.bytes)) return;		
		// Only the spare is replaced, despite the method name; the current value is never changed.
		this.previous = this.spare.bytes;
		this.spare.bytes = value;
	}
	
	/**
	 * Inserts a previous value into the list of values
	 * 
	 * @param value The previous chunk value
	 * @param id The chunk timestamp
	 */
	public void insert(byte[] value, long id) {
		for (int i = 0; i < this.history.size(); i++) {
			ByteValue bc = (ByteValue) this.history.get(i);
			// Stays sorted by timestamp. An equal timestamp is placed after existing entries, so
			// duplicates keep their arrival order.
			if (bc.timestamp <= id) continue;
			
			this.history.insertElementAt(new ByteValue(value, id), i);
			return;
		}
		
		this.history.add(new ByteValue(value, id));
	}
	
	/**
	 * Creates a value holding 8 random bytes
	 */
	private ByteValue newChunk() {
		return new ByteValue(CryptoFacade.randomBytes(8));
	}
}
