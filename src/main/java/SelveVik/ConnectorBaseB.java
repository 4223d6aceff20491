/*
 * Adds nothing to DecimalAddFunction; only gives it a separate public name.
 */
package SelveVik;

public class ConnectorBaseB extends DecimalAddFunction {

}
