/*
 * Base for Deadline implementations that keep the SystemVariables given at construction.
 */
package SelveVik;

abstract class AbstractFilterWrapper implements Deadline
{
	protected final SystemVariables inner;

	protected AbstractFilterWrapper(SystemVariables hash) {
		this.inner = hash;
	}
}
