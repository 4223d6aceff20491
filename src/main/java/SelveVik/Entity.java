package SelveVik;

/**
 * An ordered operand that also reports the type of the value it holds.
 */
@SuppressWarnings("rawtypes")
public interface Entity extends Operand, Comparable {

	public abstract ValueType2 getValueType();
}
