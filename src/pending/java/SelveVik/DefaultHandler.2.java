/*
 * RecordSet subclass whose constructor always passes AGG_MIN_FUNCTION to the base.
 */
package SelveVik;

class DefaultHandler extends RecordSet {

	public DefaultHandler() {
		super(AGG_MIN_FUNCTION);
	}
}
