/*
 * Abstract contract for turning a token into text and reporting readiness.
 */
package SelveVik;

abstract class ValueSource
{
	public abstract String transform(String token)
		throws Exception;
	
	public abstract boolean isReady()
		throws Exception;
}
