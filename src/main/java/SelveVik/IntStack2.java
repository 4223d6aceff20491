/*
 * Growable int stack backed by an array that doubles when full, starting at 64 slots by default.
 */
package SelveVik;

public class IntStack2 {
	private int[] elements;
	private int capacity;
	private int size;
	
	public IntStack2() {
		this(64);
	}
	
	public IntStack2(final int capacity) {
		this.elements = new int[capacity];
		this.capacity = capacity;
		this.size = 0;
	}
	
	private void grow() {
		// The 65th push on a default stack moves 64 values into a 128-slot array.
		final int[] tempData = new int[this.capacity * 2];
		System.arraycopy(this.elements, 0, tempData, 0, this.size);
		this.elements = tempData;
		this.capacity *= 2;
	}
	
	public void push(final int element) {
		if (this.size == this.capacity) {
			this.grow();
		}
		this.elements[this.size] = element;
		++this.size;
	}
	
	public int pop() {
		--this.size;
		return this.elements[this.size];
	}
	
	public boolean isEmpty() {
		return (this.size == 0);
	}
}
