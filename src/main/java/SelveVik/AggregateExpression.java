package SelveVik;

/**
 * An aggregate call as the evaluator drives it: each row is bound to its accumulator, and the
 * planner asks whether it is a COUNT and whether it counts through a AvgAggregate.
 */
interface AggregateExpression extends SqlExpression {

	/** Binds a row to the aggregator; doAggregate false only records it. */
	void aggregateRow(ElementList row, boolean doAggregate);

	boolean usesCountAggregator();

	boolean isCountStar();
}
