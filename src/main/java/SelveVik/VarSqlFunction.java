package SelveVik;

class VarSqlFunction extends AvgSqlFunction {
	/**
	 * The VAR aggregate.
	 */
	public VarSqlFunction() {
		super(AGG_VAR_FUNCTION);
	}
}
