/*
 * Chooses a RelationExpander by JDBC type: DateRangeSplitter for DATE, TIME and TIMESTAMP,
 * NullRowProvider for every other type.
 */
package SelveVik;

import java.sql.Types;

class HandlerFactory {
	static RelationExpander createHandler(int datatype) {
		switch (datatype) {
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				return new DateRangeSplitter();
			default:
				return new NullRowProvider();
		}
	}
}
