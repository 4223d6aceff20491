package SelveVik;

/**
 * An input stream that reports how far it got in its own source (for example the compressed bytes
 * taken by a decompressing stream), for progress.
 */
interface LengthProvider {
	long getLength();
}
