/*
 * Callback interface whose implementers react to a ParamRecord passed to handle.
 */
package SelveVik;

interface ChangeHandler {
	void handle(ParamRecord event);
}
