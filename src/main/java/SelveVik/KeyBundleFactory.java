/*
 * Declares a single factory method that builds an AbstractDatabaseDriver from four strings and may
 * throw any exception.
 */
package SelveVik;

public interface KeyBundleFactory
{
	public AbstractDatabaseDriver createKeyBundle(String classId, String saxonClass, String fs, String comment) throws Exception;
}
