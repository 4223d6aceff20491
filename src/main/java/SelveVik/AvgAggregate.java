package SelveVik;

import java.sql.Types;

/**
 * Handles the conversion from an incomming value
 * to the requested data type of the user.
 */
public class AvgAggregate extends SumAggregate {
	private int cachedType = -99;

	public AvgAggregate(AggregateFunction parent,
			ColumnDescriptor field,
			QueryExecutionContext context) {
		super(parent, field, context);
	}

	/**
	 * Returns the long value of this data.
	 */
	protected long toLongValue(CountingState col) {
		return col.getCount();
	}

	/**
	 * Returns the value held by the specified data.
	 */
	protected Object toObjectValue(TreeNode2 col) {
		return col.getValue();
	}

	/**
	 * Converts the value of the specified column.
	 */
	@Override
	protected TreeNode2 passValue(CountingState col) throws Exception {
		// Null input and SQL null values are returned unchanged, without any conversion.
		if (col == null || col.isNull())
			return col;
		// Convert and return the value.
		col.setValue(toObjectValue(TypeConstants.divide(col,
				toLongValue(col))));
		return col;
	}

	@Override
	public int getFrameMode() {
		// The type is computed once and cached.
		if (this.cachedType != -99)
			return this.cachedType;
		// Any mapped type other than 3 is reported as 8. The -99 marker means the type has not
		// been computed yet.
		int mapped_type = super.getFrameMode();
		if (mapped_type == Types.DECIMAL) {
			this.cachedType = Types.DECIMAL;
			return this.cachedType;
		}
		this.cachedType = Types.DOUBLE;
		return this.cachedType;
	}
}
