package SelveVik;

/**
 * The SUM aggregate, registered with the query engine by ExecModel.
 */
class DefaultSequence extends AggregateFunctionBase {
	public DefaultSequence() {
		super(AGG_SUM_FUNCTION);
	}
}
