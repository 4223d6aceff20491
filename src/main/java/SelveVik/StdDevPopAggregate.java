package SelveVik;

/**
 * This class evaluates the standard deviation of a key field.
 * 
 */
public class StdDevPopAggregate extends VarianceAggregate {

	public StdDevPopAggregate(AggregateFunction expr, ColumnDescriptor key,
			QueryExecutionContext context) {
		super(expr, key, context);
	}

	@Override
	protected Object toObjectValue(TreeNode2 v) {
		return computeStdDev(v);
	}

}
