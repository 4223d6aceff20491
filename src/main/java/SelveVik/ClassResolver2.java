/*
 * Declares lookups of a class or an object by name that fail with CodedException2.
 */
package SelveVik;

public interface ClassResolver2 {
	public abstract Class findClass(String name) throws CodedException2;

	public abstract Object loadObject(String name) throws CodedException2;
}
