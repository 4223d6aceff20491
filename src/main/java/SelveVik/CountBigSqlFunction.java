package SelveVik;

import java.sql.Types;

/**
 * The COUNT_BIG aggregate (a BIGINT count), registered with the query engine by ExecModel.
 */
class CountBigSqlFunction extends AggregateFunctionBase {
	public CountBigSqlFunction() {
		super(AGG_COUNT_BIG_FUNCTION, Types.BIGINT);
	}
}
