package SelveVik;

abstract class FunctionBase extends SqlFunction {
	/**
	 * The registry is kept so subclasses can look up other functions.
	 */
	protected FunctionRegistry registry;
	
	protected FunctionBase(FunctionRegistry registry, String name, int returnType, int minArgs, int maxArgs) {
		super(name, returnType, minArgs, maxArgs);
		this.registry = registry;
	}
}
