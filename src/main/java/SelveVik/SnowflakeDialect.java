/*
 * Dialect that fixes one JDBC driver class name and quotes identifiers with double quotes.
 * Everything else is inherited from SqliteDialect.
 */
package SelveVik;

// Dialect for the Snowflake JDBC driver.
class SnowflakeDialect
	extends SqliteDialect
{
	public SnowflakeDialect()
	{
		super("cdata.jdbc.snowflake.SnowflakeDriver");
	}

	public SnowflakeDialect(String driverName)
	{
		super("cdata.jdbc.snowflake.SnowflakeDriver");
	}

	@Override
	public String getDriverClassName()
	{
		return "cdata.jdbc.snowflake.SnowflakeDriver";
	}

	@Override
	public SqlValue createDialect()
	{
		return new SnowflakeDialect("cdata.jdbc.snowflake.SnowflakeDriver");
	}

	@Override
	public String getQuoteFormat()
	{
		// The name fills %s, so orders becomes "orders".
		return "\"%s\"";
	}
}

// EOF
