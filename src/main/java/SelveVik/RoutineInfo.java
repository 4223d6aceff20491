/*
 * Keeps a routine's name, schema, parameter and return type descriptors and column array; all
 * fields are final, set once in the constructor and read back through getters.
 */
package SelveVik;

/**
 * RoutineInfo holds the schema, parameters, return type, columns and name of a routine.
 *
 **/
public class RoutineInfo
{
	private final PivotType schema;
	private final NamedTypeBase parameters;
	private final NamedTypeBase returnType;
	/**
	 * The array is stored and returned as given, so changing its elements through getColumns
	 * changes this object.
	 */
	private final AbstractNode columns[];
	private final String name;

	public RoutineInfo(PivotType schema, NamedTypeBase parameters, NamedTypeBase returnType, AbstractNode columns[], String name)
	{
		this.schema = schema;
		this.parameters = parameters;
		this.returnType = returnType;
		this.columns = columns;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public PivotType getSchema()
	{
		return schema;
	}

	public NamedTypeBase getParameters()
	{
		return parameters;
	}

	public NamedTypeBase getReturnType()
	{
		return returnType;
	}

	public AbstractNode[] getColumns()
	{
		return columns;
	}

}

/* vim: set ts=2: */
