/*
 * Abstract mapping between field names and indexes, with a readiness check.
 */
package SelveVik;

/** @exclude */
public abstract class FieldSource {
  public abstract boolean isReady();

	public abstract int indexOfName(String name);

	public abstract String nameAt(int index) throws CodedException2;
}
