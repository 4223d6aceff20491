package SelveVik;

class SqlServerDialectConfig extends FallbackHandler {
	/**
	 * The VAR aggregate.
	 */
	public SqlServerDialectConfig() {
		super(AGG_VAR_FUNCTION);
	}
}
