package SelveVik;

/**
 * Bits of AbstractMetadataCache.getCapabilities.
 */
public final class MetadataCapabilities {
	/**
	 * The cache knows, entry by entry, whether what it holds is still complete: a getter throws a
	 * recoverable error for a stale entry, so a reader may try the cache before taking any lock.
	 */
	public static final long EntityStaleness = 1L;

	private MetadataCapabilities() {
	}
}
