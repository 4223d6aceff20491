package SelveVik;

/**
 * The VARP aggregate.
 */
class SqliteConfig extends FallbackHandler
{
	public SqliteConfig()
	{
		super(AGG_VARP_FUNCTION);
	}
}
