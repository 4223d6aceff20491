/*
 * Callback that compares two objects under an operator, returning any object.
 */
package SelveVik;

public interface Callback2 {

	public Object compare(Object left, Object right, CompareOp op)
			throws Exception;
}
