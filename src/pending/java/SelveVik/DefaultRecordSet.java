package SelveVik;

class DefaultRecordSet extends RecordSet {
	public DefaultRecordSet() {
		// Adds no behaviour; everything comes from RecordSet with DEFAULT_FIELDS and 12.
		super(DEFAULT_FIELDS, 12);
	}
}
