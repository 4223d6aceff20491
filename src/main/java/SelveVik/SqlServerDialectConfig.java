package SelveVik;

class SqlServerDialectConfig extends AvgSqlFunction {
	/**
	 * The VAR aggregate.
	 */
	public SqlServerDialectConfig() {
		super(AGG_VAR_FUNCTION);
	}
}
