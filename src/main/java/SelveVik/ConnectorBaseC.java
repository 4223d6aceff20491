/*
 * Adds nothing to ParamIntFunction; only gives it a separate public name.
 */
package SelveVik;

public class ConnectorBaseC extends ParamIntFunction {
	
}
