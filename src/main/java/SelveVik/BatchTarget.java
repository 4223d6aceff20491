package SelveVik;

/**
 * Receives the calls that a {@link DeferredCallBatch} recorded, in recording order, when it is
 * flushed.
 */
interface BatchTarget {
	void apply(String key, String value, String extra);
}
