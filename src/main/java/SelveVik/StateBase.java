package SelveVik;

/**
 * Base of the copyable state records (TableState, CryptoState): clone gives a shallow copy, and
 * byte arrays start as the shared empty DEFAULT_BUFFER until replaced.
 */
abstract class StateBase implements Cloneable {
	static final byte[] DEFAULT_BUFFER = new byte[0];

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
