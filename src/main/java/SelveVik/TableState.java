/*
 * Holds mutable per-table state in public fields: two token counters, checksum bytes, stream
 * offsets, block bounds, literal and distance vectors, an end-of-block flag and a state code.
 * Copies come from StateBase's clone.
 */
package SelveVik;

import java.util.Vector;

	class TableState extends StateBase {
		public TokenInfo3 inputCounter = new TokenInfo3();
		public TokenInfo3 outputCounter = new TokenInfo3();

		public IndexedBytes checksumBytes = new IndexedBytes();

		public long inputOffset = 0;
		public long outputOffset = 0;
		public long blockStart = 0;
		public long blockEnd = 0;

		public Vector literals = new Vector();
		public Vector distances = new Vector();

		public boolean endOfBlock = false;

		public int state = 0;

		/**
		 * window and buffer both start as the one shared DEFAULT_BUFFER array.
		 */
		public byte[] window = TableState.DEFAULT_BUFFER;

		public byte[] buffer = TableState.DEFAULT_BUFFER;

		@Override
		public Object clone() throws CloneNotSupportedException {
			// Returns Object, so callers cast the copy back to TableState.
			return super.clone();
		}
	}
