package SelveVik;

/**
 * Immutable pair tying a command to its clause settings.
 */
public class ConnectionSettingsPair
{
	public final BaseCommand connection;
	public final ClauseType settings;

	public ConnectionSettingsPair(BaseCommand connection, ClauseType settings)
	{
		this.connection = connection;
		this.settings = settings;
	}
}
