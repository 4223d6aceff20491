package SelveVik;

/**
 * The LAG window function (value, optional offset, optional default), registered with the query
 * engine by ExecModel.
 */
class LagFunction extends AggregateFunctionBase {
	public LagFunction() {
		super(WIN_LAG_FUNCTION, 1, 3);
	}
}
