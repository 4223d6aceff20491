package SelveVik;

/**
 * Built from DEFAULTS alone; it adds no settings of its own.
 */
class SqliteConfig extends FallbackHandler
{
	public SqliteConfig()
	{
		super(DEFAULTS);
	}
}
