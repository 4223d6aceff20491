package SelveVik;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Cache of fixed-size blocks of one file. Blocks are read on first use and remembered under the
 * page they were read for, so a page's blocks can be evicted together.
 */
class FileBlockCache {

	private final PathRandomAccessFile file;
	private final int blockSize;
	private final Map<Long, byte[]> blocks = new HashMap<Long, byte[]>();
	private final Map<Long, Set<Long>> blocksByPage = new HashMap<Long, Set<Long>>();

	public FileBlockCache(PathRandomAccessFile file, int blockSize) {
		this.file = file;
		this.blockSize = blockSize;
	}

	/**
	 * Reads the block that starts at blockStart, or returns null past the end of the file. A block
	 * at the end of the file may be shorter than the block size.
	 */
	private byte[] loadBlock(long pageOffset, long blockStart) throws IOException {
		byte[] block = blocks.get(blockStart);
		if (block == null) {
			byte[] data = new byte[blockSize];
			file.seekTo(blockStart);
			int total = 0;
			while (total < blockSize) {
				int n = file.read(data, total, blockSize - total);
				if (n < 0)
					break;
				total += n;
			}
			if (total == 0)
				return null;
			if (total < blockSize) {
				block = new byte[total];
				System.arraycopy(data, 0, block, 0, total);
			} else
				block = data;
			blocks.put(blockStart, block);
		}
		Set<Long> owned = blocksByPage.get(pageOffset);
		if (owned == null) {
			owned = new HashSet<Long>();
			blocksByPage.put(pageOffset, owned);
		}
		owned.add(blockStart);
		return block;
	}

	/**
	 * Copies length bytes from fileOffset into the start of buffer and returns how many were
	 * copied; at the end of the file that is fewer, and -1 when nothing could be read unless
	 * allowEmpty is set, which gives 0.
	 */
	public int transfer(long pageOffset, long fileOffset, byte[] buffer, int length, boolean allowEmpty) throws IOException {
		if (length > buffer.length)
			length = buffer.length;
		int copied = 0;
		while (copied < length) {
			long position = fileOffset + copied;
			long blockStart = position - position % blockSize;
			byte[] block = loadBlock(pageOffset, blockStart);
			int inBlock = (int) (position - blockStart);
			if (block == null || inBlock >= block.length)
				break;
			int n = Math.min(block.length - inBlock, length - copied);
			System.arraycopy(block, inBlock, buffer, copied, n);
			copied += n;
		}
		if (copied == 0 && length > 0 && !allowEmpty)
			return -1;
		return copied;
	}

	public void evictBlocks(long pageOffset) {
		Set<Long> owned = blocksByPage.remove(pageOffset);
		if (owned == null)
			return;
		for (Iterator<Long> it = owned.iterator(); it.hasNext();)
			blocks.remove(it.next());
	}

	public void clear() {
		blocks.clear();
		blocksByPage.clear();
	}
}
