package SelveVik;

class ScriptTable extends AggregateFunctionBase {

	public ScriptTable() {
		// Arguments are passed to RecordSet unchanged.
		super(AGG_COUNT_FUNCTION, 4);
	}
	
	
}
