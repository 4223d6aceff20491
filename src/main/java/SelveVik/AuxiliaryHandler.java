package SelveVik;

/**
 * The MAX aggregate, registered with the query engine by ExecModel.
 */
class AuxiliaryHandler extends AggregateFunctionBase {
	public AuxiliaryHandler() {
		super(AGG_MAX_FUNCTION);
	}
}
