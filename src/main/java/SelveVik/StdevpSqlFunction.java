package SelveVik;

class StdevpSqlFunction extends AvgSqlFunction {
	public StdevpSqlFunction(){
		// The STDEVP aggregate.
		super(AGG_STDEVP_FUNCTION);
	}
}
