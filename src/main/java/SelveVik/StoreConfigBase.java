package SelveVik;

/**
 * Base of the copyable certificate records: clone gives a shallow copy, and EMPTY_BYTES is the
 * shared empty array their byte fields start from.
 */
abstract class StoreConfigBase extends StateBase {
	static final byte[] EMPTY_BYTES = DEFAULT_BUFFER;
}
