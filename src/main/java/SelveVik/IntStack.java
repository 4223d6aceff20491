/*
 * Stack of ints in an array that starts with 16 slots and doubles whenever a push fills it.
 */
package SelveVik;

class IntStack {
    private int[] values = new int[16];
    private int capacity = 16;
    private int size = 0;
    public void clear() {
        size = 0;
    }
    /**
     * Growth runs after storing, so a free slot always remains; the 16th push raises capacity to
     * 32.
     */
    public void push(int val) {
        values[size++] = val;
        if (size == capacity) {
            capacity *= 2;
            int[] temp = new int[capacity];
            System.arraycopy(values, 0, temp, 0, size);
            values = temp;
        }
    }
    /**
     * Callers must check depth first, as an empty stack is not guarded here.
     */
    public int pop() {
        return values[--size];
    }
    public int peek() {
        return values[size - 1];
    }
    public int depth() {
        return size;
    }
}
