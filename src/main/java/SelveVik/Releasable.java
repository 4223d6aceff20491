/*
 * Declares one method, release, taking no arguments and returning nothing.
 */
package SelveVik;

public interface Releasable
{
	void release();
}
