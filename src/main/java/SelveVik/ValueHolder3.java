/*
 * Holds one value of type T, readable publicly and replaceable from subclasses or the package.
 */
package SelveVik;

abstract class ValueHolder3<T> {
	private T value;
	protected ValueHolder3(T value) {
		this.value = value;
	}
	public T getValue() {
		return this.value;
	}
	protected void setValue(T value) {
			this.value = value;
	}	
}
