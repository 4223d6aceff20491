/*
 * FIFO byte buffer built from copied chunks. append queues a copy and adds its length to the
 * running size. read drains bytes from the head chunks in order and subtracts what it took.
 */
package SelveVik;

class ChunkBuffer
{

	public ChunkBuffer()
	{
		size = 0;
		builder = new ByteBuilder();
	}

	public int available()
	{
		return size;
	}

	/**
	 * Returns at most i bytes, and fewer when less is queued. For example, with chunks of 3 and 5
	 * bytes, read(4) removes the first chunk, leaves the second at offset 1 and drops size from 8
	 * to 4.
	 */
	public byte[] read(int i)
	{
		doread:
		{
			int j = i;
			builder.clearLength();
			for(LinkedQueue.Node node = chunks.getHead(); j > 0 && node != null;)
			{
				Chunk chunk = (Chunk)node.value;
				int k = Math.min(chunk.data.length - chunk.offset, j);
				builder.append(chunk.data, chunk.offset, chunk.offset + k);
				chunk.offset += k;
				j -= k;
				// A partly read chunk stays at the head
				if(chunk.offset != chunk.data.length)
					break doread;
				LinkedQueue.Node consumed = node;
				node = node.next;
				chunks.removeNode(consumed);
			}

		}
		size -= builder.length();
		if(builder.getBuffer().length == i)
			return builder.toBytes();
		else
			return builder.toBytes();
	}

	public void append(byte data[], int i, int j)
	{
		Chunk chunk = new Chunk();
		chunk.data = new byte[j];
		System.arraycopy(data, i, chunk.data, 0, j);
		chunks.add(chunk);
		size += j;
	}

	class Chunk
	{

		public byte data[];
		public int offset;


	}


	private LinkedQueue chunks = new LinkedQueue();
	private int size;
	private ByteBuilder builder;
}
