package SelveVik;

/**
 * The VARP aggregate.
 */
class SqliteConfig extends AvgSqlFunction
{
	public SqliteConfig()
	{
		super(AGG_VARP_FUNCTION);
	}
}
