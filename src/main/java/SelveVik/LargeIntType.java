package SelveVik;

import java.sql.Types;

/**
 * The COUNT_BIG aggregate (a BIGINT count), registered with the query engine by ExecModel.
 */
class LargeIntType extends AggregateFunctionBase {
	public LargeIntType() {
		super(AGG_COUNT_BIG_FUNCTION, Types.BIGINT);
	}
}
