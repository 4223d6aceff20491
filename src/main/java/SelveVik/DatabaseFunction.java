/*
 * Implements the DATABASE function: it looks up the active connection named by the first argument
 * and returns the name of that connection's database.
 */
package SelveVik;

class DatabaseFunction extends FunctionBase
{
	public DatabaseFunction(MySqlServer function) 
	{
		super(function, "DATABASE", 12, 1, 1);
	}
	
	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception 
	{
		if(args == null || args.length <= 0)
			return null;
		
		String name = (String) args[0];
		if(name == null)
			return null;
		
		// A missing argument, connection or database each yields null instead of an error.
		AbstractHandle table = super.function.findActiveConnection(name);
		if(table == null)
			return null;
		
		return table.getDatabase() == null ? null : table.getDatabase().getName();
	}
}
