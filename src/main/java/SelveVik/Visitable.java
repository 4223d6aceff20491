/*
 * Lets an object accept a Context visitor, which may throw CodedException2.
 */
package SelveVik;

public interface Visitable {
	void accept(Context visitor) throws CodedException2;
}
