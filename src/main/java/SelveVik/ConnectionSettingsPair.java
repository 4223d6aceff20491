/*
 * Keeps a connection node and its settings clause together in two final fields that the
 * constructor sets once.
 */
package SelveVik;

public class ConnectionSettingsPair
{
	public final ResultNode connection;
	public final ClauseType settings;

	public ConnectionSettingsPair(ResultNode connection, ClauseType settings)
	{
		this.connection = connection;
		this.settings = settings;
	}
}
