package SelveVik;

class DefaultRecordSet extends AggregateFunctionBase {
	public DefaultRecordSet() {
		// STRING_AGG gives a VARCHAR (12).
		super(AGG_STRING_AGG_FUNCTION, 12);
	}
}
