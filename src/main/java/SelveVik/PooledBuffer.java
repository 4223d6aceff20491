package SelveVik;

/**
 * BufferPool's name for its buffers, which are ByteBufferWriters.
 */
class PooledBuffer extends ByteBufferWriter {
	PooledBuffer(int capacity, BufferPool owner) {
		super(capacity, owner);
	}
}
