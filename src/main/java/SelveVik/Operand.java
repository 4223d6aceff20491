package SelveVik;

/**
 * A value taking part in a row or an expression: its type, its width and the value itself.
 */
public interface Operand {

	public abstract ValueType2 getType();

	public abstract Object getValue();

	public abstract void setValue(Object value) throws Exception;

	public abstract boolean isNull();

	public abstract int getWidth();

	/**
	 * An operand without a value counts as empty.
	 */
	public default boolean isEmpty() {
		return isNull();
	}
}
