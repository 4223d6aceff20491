package SelveVik;

/**
 * The MAX aggregate, registered with the query engine by ExecModel.
 */
class MaxSqlFunction extends AggregateFunctionBase {
	public MaxSqlFunction() {
		super(AGG_MAX_FUNCTION);
	}
}
