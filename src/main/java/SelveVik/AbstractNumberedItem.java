/*
 * Numbers each instance from a shared static counter, fixes scale at 1, and reports itself
 * nullable only after close() has been called.
 */
package SelveVik;

abstract class AbstractNumberedItem extends NullableIntValue implements ScaledValue {
	private static int instanceCount = 0;
	private boolean closed = false;

	public AbstractNumberedItem() {
		super(instanceCount++, 4, false);
	}

	@Override
	public ScaledValue withScale(int index) {
		return (index > 0) ? null : this;
	}

	@Override
	public int getScale() {
		return 1;
	}

	@Override
	public boolean isNullable() {
		return closed;
	}

	public void close() {
		closed = true;
	}
}
