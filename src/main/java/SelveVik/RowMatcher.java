package SelveVik;

/**
 * Tests one item of a list: 0 when it matches, another value when it does not.
 */
public interface RowMatcher<T> {
	public int test(T item);
}
