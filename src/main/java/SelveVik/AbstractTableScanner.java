/*
 * Planner base whose buildResult points the context's current node at this scanner's table
 * reference, then wraps the session, context and aggregate flag in a new MockQueryRunner.
 */
package SelveVik;

abstract class AbstractTableScanner extends AbstractPlanner
{

	protected AbstractTableScanner(SchemaSource context, ResultReader functionReader)
	{
		super(context, functionReader);
	}

	@Override
	protected MockQueryRunner buildResult(DataAccessModel session, 
		SchemaSource context, boolean aggregate) throws Exception
	{
		context.setCurrentNode(tableRef);
		return new MockQueryRunner(session, context, aggregate);
	}

	/****************************************
	* Instance Variables
	****************************************/

	private TableSource tableRef = null;
}
