package SelveVik;

class MarkedPair extends BlobContainerClient {
	/**
	 * Starts unmarked and can be set by any caller, since the field is public.
	 */
	public boolean marked = false;

	public MarkedPair(Object a, Object b) {
		super(a, b);
	} // MarkedPair
}
