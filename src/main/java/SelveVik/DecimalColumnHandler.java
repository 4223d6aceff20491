/*
 * Derives a column's scale from a metadata row: 0 for integer types, the parsed NumericScale for
 * decimal, numeric, time, timestamp, float and double, and null for any other type. Without a
 * NumericScale column the scale is -1, and a result is then given only if
 * supportsNegativePrecisionScale holds. resolve builds its Location once, for datatype 4
 * (java.sql.Types.INTEGER), and caches it.
 */
package SelveVik;

import java.sql.Types;

class DecimalColumnHandler extends AbstractDatabaseInfo {
	private Location location;

	@Override
	public Object evaluate(EvalContext c1, ResultRowCursor rs) throws Exception {
		int dataType= -1;
		int scale= -1;
		ColumnList c= new ColumnList(rs.getColumns());
		int i= c.indexOfColumn("DataType", null);
		if (i > -1) {
			// DataType is read as an INTEGER; a non-Integer value throws ClassCastException.
			Integer value= (Integer) rs.getValueAt(i, Types.INTEGER);
			dataType= value.intValue();
		}

		// get the scale from NumericScale, if possible
		i= c.indexOfColumn("NumericScale", null);
		if (i > -1) {
			// Example: NumericScale "2" on a DECIMAL row gives 2.
			scale= StringUtil.parseInt((String) rs.getValueAt(i, Types.VARCHAR), -1);
		}
		if ((scale > -1) || supportsNegativePrecisionScale(c1.getMetadataSource())) {
			switch (dataType) {
				// integer types
				case Types.TINYINT:
				case Types.BIGINT:
				case Types.INTEGER:
				case Types.SMALLINT: {
					return Integer.valueOf(0);
				}
				case Types.DECIMAL:
				case Types.NUMERIC:
				case Types.TIME:
				case Types.TIMESTAMP:
				case Types.FLOAT:
				case Types.DOUBLE: {
					return new Integer(scale);
				}
			}
		}
		return null;
	}

	@Override
	public Location resolve(EvalContext c) throws Exception {
		if (location == null) {
			int datatype= 4;
			int[] la= SchemaTypeUtils.columnSizesWithScale(c.getMetadataSource(), datatype, null, null, null, false);
			location= new Location(datatype, la[0], la[1], la[2]);
		}
		return location;
	}
}
