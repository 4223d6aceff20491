package SelveVik;

class DefaultTypeHolder extends AvgSqlFunction {
	public DefaultTypeHolder(){
		// The STDEVP aggregate.
		super(AGG_STDEVP_FUNCTION);
	}
}
