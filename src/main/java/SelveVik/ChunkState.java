/*
 * Public mutable fields: a pending array, a 64-byte buffer, two counters and size pre-filled
 * Uint64 entries.
 */
package SelveVik;

class ChunkState {
	public byte[] pending = null;

	public byte[] buffer = new byte[64];

	public int bufferedCount = 0;
	public int position = 0;

	public Uint64[] entries;

	public ChunkState(int size) {
		entries = new Uint64[size];

		for (int i = 0; i < size; ++i) {
			entries[i] = new Uint64();
		}
	}
}
