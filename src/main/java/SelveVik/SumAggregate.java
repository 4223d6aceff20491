/*
 * Sums values into a CountingState. A leaf state takes the incoming value directly, after widening
 * int and short to Long and byte to Integer; any other state is combined with it through
 * TypeConstants.add. Every call then increments the state, and getFrameMode widens the reported
 * SQL type to match.
 */
package SelveVik;

import java.sql.Types;

public class SumAggregate extends RecordBase {
	public SumAggregate(AggregateFunction def, ColumnDescriptor basicDef, QueryExecutionContext c) {
		super(def, basicDef, c);
	}

	@Override
	protected TreeNode2 computeValue(CountingState ctx, TreeNode2 val) throws Exception {
		if (ctx.isLeaf()) {
			Object actual = val.getData();
			int type = val.getDepth();
			// The type code comes from the node's depth; for example, Integer 7 is stored as Long
			// 7, and values with other codes are stored unwidened.
			if (type == TypeConstants.NumericType.INT.getCode())
				actual = Long.valueOf((Integer) actual);
			else if (type == TypeConstants.NumericType.SHORT.getCode())
				actual = Long.valueOf((Short) actual);
			else if (type == TypeConstants.NumericType.BYTE.getCode())
				actual = Integer.valueOf(((Byte) actual).intValue());
			ctx.setValue(actual);
		} else {
			ctx.setValue(TypeConstants.add(ctx, val, getAggregate()).getData());
		}

		ctx.increment();
		return ctx;
	}

	/** Widens the SQL type: TINYINT becomes INTEGER, INTEGER and SMALLINT become BIGINT. */
	public int getFrameMode() {
		int scnt = super.getFrameMode();
		switch (scnt) {
		case Types.TINYINT:
			return Types.INTEGER;
		case Types.INTEGER:
		case Types.SMALLINT:
			return Types.BIGINT;
		default:
			return scnt;
		}
	}

	public int getLongValue(int size, boolean event) {
		// The caller's flag is ignored: true is passed unless size is 3.
		return super.getLongValue(size, size != 3);
	}

	@Override
	public int getPairValue(int sq1, int sq2, boolean auditTs) {
		// Same rule as getLongValue, keyed on sq1 instead of size.
		return super.getPairValue(sq1, sq2, sq1 != 3);
	}

	@Override
	public boolean requiresOrder() {
		return true;
	}
}
