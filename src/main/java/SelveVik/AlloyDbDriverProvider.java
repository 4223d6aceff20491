/*
 * Plugs one fixed driver class into the PostgreSQL database support. createDriver ignores its
 * driver name, database name and options, and always loads that class; getDbName reports the same
 * class name. isAlloyDbDriver lets callers recognize either the short tag or the full class name.
 */
package SelveVik;

import java.util.HashMap;

public class AlloyDbDriverProvider extends PostgreSqlDatabase
{
	public AlloyDbDriverProvider(ConnectionView service)
	{
		super(service);
	}

	@Override
	protected SqlValue createDriver(String driverName, String dbName, HashMap<String, String> connectionOptions)
			throws Exception
	{
		return SqlValue.createForName("cdata.jdbc.alloydb.AlloyDBDriver");
	}

	@Override
	public String getDbName()
	{
		return "cdata.jdbc.alloydb.AlloyDBDriver";
	}

	public static boolean isAlloyDbDriver(String middle)
	{
		// An empty value is rejected before either name comparison is tried.
		return StringUtil.isEmpty(middle) == false &&
				(StringUtil.equalsIgnoreCaseDefault(middle, "alloydb") || StringUtil.equalsIgnoreCaseDefault(middle,"cdata.jdbc.alloydb.AlloyDBDriver"));
	}
}
