package SelveVik;

/**
 * Read-only schema provider: level and grant calls do nothing and it lists no names.
 */
final class InformationSchemaProvider extends DatabaseProvider{

	private final int defaultLevel = 24;

	public InformationSchemaProvider(){
		super("INFORMATION_SCHEMA", "ProviderBase", "database=INFORMATION_SCHEMA");
	}

	public InformationSchemaProvider(String name){
		super(name, "ProviderBase", "database=INFORMATION_SCHEMA");
	}
	@Override
	public void setLevel(String domain, int levels) throws Exception{
	}//public void setLevel(String domain, int levels)

	@Override
	public void grant(String user, Privilege privileges) throws Exception{
	}//public void grant(String user, Privilege privileges) 

	/**
	 * Every user gets only select, show database, show view and execute privileges.
	 */
	@Override
	public boolean hasPrivilege(String user, Privilege privileges) throws Exception{
		return (privileges==Privilege.Select_priv) ||
				(privileges==Privilege.Show_db_priv)||
				(privileges==Privilege.Show_view_priv)
				||(privileges==Privilege.Execute_priv);
	}//public boolean hasPrivilege(String user, Privilege privileges)
	@Override
	public String[] listNames(){
		return new String[0];
	}//public String[] listNames()

}//class InformationSchemaProvider extends DatabaseProvider
