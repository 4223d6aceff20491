package SelveVik;

/**
 * A value seen through its key types: the minimum key type is the type it is stored as, the
 * maximum key type the type of the value it yields.
 */
public interface ValueRef {

	public abstract Object getValue();

	public abstract boolean isNull();

	public abstract ValueType2 getMinKey();

	public abstract ValueType2 getMaxKey();
}
