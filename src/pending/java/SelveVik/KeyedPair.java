package SelveVik;

/**
 * Key/value pair that also carries a Route tag.
 */
class KeyedPair extends TransferConfig2 {
	private Route tag;
	
	public KeyedPair(Object key, Object value, Route tag) {
		super(key, value);
		this.tag = tag;
	}
}
