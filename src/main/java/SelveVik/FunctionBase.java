package SelveVik;

abstract class FunctionBase extends SqlFunction {
	/**
	 * The server, where subclasses look up the calling connection.
	 */
	protected MySqlServer function;
	
	protected FunctionBase(MySqlServer function, String name, int returnType, int minArgs, int maxArgs) {
		super(name, returnType, minArgs, maxArgs);
		this.function = function;
	}
}
