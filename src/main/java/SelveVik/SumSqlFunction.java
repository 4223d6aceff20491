package SelveVik;

/**
 * The SUM aggregate, registered with the query engine by ExecModel.
 */
class SumSqlFunction extends AggregateFunctionBase {
	public SumSqlFunction() {
		super(AGG_SUM_FUNCTION);
	}
}
