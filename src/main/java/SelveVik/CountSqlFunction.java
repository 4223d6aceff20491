/*
 * Aggregate function built with AGG_COUNT_FUNCTION and 4 passed to its base.
 */
package SelveVik;

class CountSqlFunction extends AggregateFunctionBase {

	public CountSqlFunction() {
		super(AGG_COUNT_FUNCTION, 4);
	}
	
	
}
