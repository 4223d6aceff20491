package SelveVik;

/**
 * One cached metadata array and when it was stored.
 */
class MetadataCacheEntry {
	public Object data;
	/** System.currentTimeMillis() when data was stored. */
	public long timestamp;

	/**
	 * Whether the entry is older than the given number of seconds; a negative duration never
	 * expires, as in CatalogMetadataStore.isExpired.
	 */
	public boolean isExpired(int seconds) {
		return seconds >= 0 && System.currentTimeMillis() - this.timestamp > seconds * 1000L;
	}
}
