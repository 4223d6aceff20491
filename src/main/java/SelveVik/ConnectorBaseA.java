/*
 * Adds nothing to NumericCheckFunction; only gives it a separate public name.
 */
package SelveVik;

public class ConnectorBaseA extends NumericCheckFunction {

}
