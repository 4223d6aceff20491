/*
 * Computes a column's size from a metadata row, taking numeric precision for numeric JDBC types
 * and display size otherwise, and reports the result's type as a lazily cached INTEGER.
 */
package SelveVik;

import java.sql.Types;

class ColumnSizeHandler extends AbstractDatabaseInfo {
	private Location typeInfo;

	@Override
	public Object evaluate(EvalContext context, ResultRowCursor rowData) throws Exception {
		int dataType = Types.VARCHAR;
		int displaySize = 2000;
		int precision = 0;
		ColumnList columnList = new ColumnList(rowData.getColumns());
		// Missing columns keep the defaults VARCHAR, 2000 and 0; an unparsable DisplaySize or
		// NumericPrecision becomes -1.
		int index = columnList.indexOfColumn("DataType", null);
		if (index > -1) {
			dataType = (Integer)rowData.getValueAt(index, Types.INTEGER);
		}

		index = columnList.indexOfColumn("DisplaySize", null);
		if (index > -1) {
			displaySize = StringUtil.parseInt((String)rowData.getValueAt(index, Types.VARCHAR), -1);
		}

		index = columnList.indexOfColumn("NumericPrecision", null);
		if (index > -1) {
			precision = StringUtil.parseInt((String)rowData.getValueAt(index, Types.VARCHAR), -1);
		}

		// A display size of -1 yields null whatever the type; otherwise INTEGER with
		// NumericPrecision "10" returns 10, and VARCHAR returns the display size.
		if (displaySize > -1) {
			switch(dataType) {
				case Types.TINYINT:
				case Types.BIGINT:
				case Types.NUMERIC:
				case Types.DECIMAL:
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.FLOAT:
				case Types.DOUBLE:
					return precision;
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
				case Types.BINARY:
				case Types.VARCHAR:
				case Types.BOOLEAN:
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
				case Types.OTHER:
				case Types.JAVA_OBJECT:
				case Types.BLOB:
					return displaySize;
				default:
					return displaySize;
			}
		}

		return null;
	}

	@Override
	public Location resolve(EvalContext context) throws Exception {
		// Built on the first call and reused, so later contexts get the sizes from the first one.
		if (typeInfo == null) {
			int[] sizes = SchemaTypeUtils.columnSizesWithScale(context.getMetadataSource(), Types.INTEGER, null, null, null, false);
			typeInfo = new Location(Types.INTEGER, sizes[0], sizes[1], sizes[2]);
		}

		return typeInfo;
	}
}
