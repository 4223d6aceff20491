/*
 * Contract for a releasable value holder that compares against other holders and exposes its raw
 * value, its null state and its minimum and maximum keys.
 */
package SelveVik;

public interface ComparableValue extends Releasable,
		Comparable<ComparableValue> {

	public abstract Object getValue();

	public abstract void setValue(Object value) throws Exception;

	public abstract boolean isNull();

	public abstract ValueType2 getMinKey();

	public abstract ValueType2 getMaxKey();

}
