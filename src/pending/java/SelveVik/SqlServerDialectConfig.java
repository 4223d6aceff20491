package SelveVik;

class SqlServerDialectConfig extends FallbackHandler {
	/**
	 * Adds no behaviour of its own beyond building on DEFAULT.
	 */
	public SqlServerDialectConfig() {
		super(DEFAULT);
	}
}
