package SelveVik;

/**
 * An ordered buffer storing received chunks of data.
 * This buffer is used to ensure that all received data is
 * passed on in order.
 */
class StreamBuffer {
	/**
	 * The current offset. Data can be appended if it starts
	 * at exactly this offset.
	 */
	private long offset = 0L;
	
	/**
	 * The pending chunks of data which are waiting for
	 * preceding chunks to arrive.
	 */
	private OrderedTreeIndex chunks = new OrderedTreeIndex();
	
	/**
	 * Holds the bytes released by the last append; it is reset to null on every call.
	 */
	private byte[] pending = null;
  
	/**
	 * Getter method
	 * 
	 * @return The current offset
	 */
	public long getOffset() {
		return this.offset;
	}
	
	public byte[] getPending() {
		return this.pending;
	}
  
	/**
	 * 
	 * @param offset The offset associated with this data
	 * @param data The data to store
	 * @return A return code based on the following table
	 * <ul>
	 *   <li>-1 if the data was not stored</li>
	 *   <li>&nbsp;0 if the data was stored and is available from getPending()</li>
	 *   <li>&nbsp;1 if the data was stored but cannot be passed on yet</li>
	 * </ul>
	 */
	public int append(long offset, byte[] data) {
		// Cleared first so that a -1 or 1 result never leaves bytes from an earlier call in
		// getPending().
		this.pending = null;
	    long start = offset;
	    long length = data.length;

	    // The offset where this stream ends is less than or equal to
	    // the current offset. In this case, this data is useless.
	    if (start + length <= this.offset) return -1;
    
	    // The offset where this stream starts is between the start
	    // value and the end value. In this case, we need to
	    // adjust the starting value to the next one and remove
	    // any data that comes before this offset.
	    if (start < this.offset) {
	        // Calculate where the new start of the array should be
	        int skip = (int) (this.offset - start);
	        
	        // Reset the length and data
	        length -= skip;
	        // Trims the part that has already been passed on. For example, with offset 10, start 6
	        // and 8 bytes, skip is 4 and the last 4 bytes are kept.
	        data = StringUtil.subArray(data, skip, (int) length);
	        
	        // Reset the start pointer to the current offset
	        start = this.offset;
	    }

	    // The offset where this stream starts is the current offset, so
	    // we just need to append the data and move on.
	    if (start == this.offset) {
	        // No waiting chunk touches this data, so it can be
	        // passed on directly.
	        if (this.chunks.isEmpty() ||
	            ((Chunk) this.chunks.getFirstNode().value).start > start + length) {
	            // The data ends before the first waiting chunk starts, so it can be released as it
	            // is.
	            this.offset += length;
	            this.pending = data;
	            return 0;
	        }          

	        // Loop until we can no longer match anything from the
	        // received chunks.
	        ByteBuilder builder = new ByteBuilder();
	        builder.append(data);
	        long end = start + length;
	        // Waiting chunks are visited in start order, and each one that overlaps extends the
	        // contiguous end.
	        LinkedQueue.Node node = this.chunks.getFirstNode();
	        while (node != null) {
	            Chunk bc = (Chunk) node.value;
	            
	            // This chunks starts after the desired end index,
	            // so we're done.
	            if (end < bc.start) break;

				// The end index is within this chunk. Take
				// only the data after the desired end index
				// and start over with that as the end index.
				if (end >= bc.start && end < bc.end()) {
					// Only the part of the chunk beyond the current end is appended. For example,
					// with end 20 and a chunk covering 15 to 25, index 5 skips the 5 overlapping
					// bytes.
					int index = (int) (end - bc.start);
					builder.append(bc.data, index, bc.data.length);
					end = bc.end();
				}
				
	            // A chunk that lies wholly below end adds nothing and is passed over.
	            node = node.next;
	        }
	        
	        // Remove any chunks which are in the list of
	        // useful chunks.
	        if (node != null) this.chunks.remove(node);
	        else this.chunks.clear();
	        
	        // Update the current offset
	        this.offset = end;
	        
	        // The released bytes run from the old offset up to the new end without any gap.
	        this.pending = builder.toBytes();
	        return 0;
	    }

	    // The offset where this stream starts is after the
	    // current offset. In this case, we need to store this
	    // chunk as one that cannot be passed on yet.
	    Chunk chunk = new Chunk(start, data);
	    // Out-of-order data is kept, keyed by its start, until the gap before it is filled.
	    this.chunks.insert(start, chunk);
	    return 1;
	}

	/**
	 * Resets this buffer's state
	 */
	public void reset() {
		this.offset = 0L;
		this.chunks.clear();
		this.pending = null;
	}

	/**
	 * An object representing a chunk of data stored in this buffer
	 */
	class Chunk {
		public long start = 0L;
		public byte[] data = null;
		
		/**
		 * Constructor
		 * 
		 * @param start The current start offset
		 * @param data The bytes at the start offset
		 */
		public Chunk(long start, byte[] data) {
			this.start = start;
			this.data = data;
		}
		
		/**
		 * Returns the end offset for this chunk
		 */
		public long end() {
			// A chunk with null data counts as zero length.
			return this.start + (this.data == null ? 0 : this.data.length);
		}
	}
}
