package SelveVik;

class StringAggSqlFunction extends AggregateFunctionBase {
	public StringAggSqlFunction() {
		// STRING_AGG gives a VARCHAR (12).
		super(AGG_STRING_AGG_FUNCTION, 12);
	}
}
