package SelveVik;

class ColumnSizeHandler extends AbstractDatabaseInfo {
	private Location typeInfo;

	@Override
	public Object evaluate(EvalContext context, ResultRowCursor rowData) throws Exception {
		// Defaults are type 12 with display size 2000 when the row lacks those columns. An
		// unparseable size gives -1 and so null.
		int dataType = 12;
		int displaySize = 2000;
		int precision = 0;
		ColumnList columnList = new ColumnList(rowData.getColumns());
		int index = columnList.indexOfColumn("DataType", null);
		if (index > -1) {
			dataType = (Integer)rowData.getValueAt(index, 4);
		}

		index = columnList.indexOfColumn("DisplaySize", null);
		if (index > -1) {
			displaySize = StringUtil.parseInt((String)rowData.getValueAt(index, 12), -1);
		}

		index = columnList.indexOfColumn("NumericPrecision", null);
		if (index > -1) {
			precision = StringUtil.parseInt((String)rowData.getValueAt(index, 12), -1);
		}

		if (displaySize > -1) {
			// Numeric types report precision; every other type, listed or not, reports the display
			// size.
			switch(dataType) {
				case -6:
				case -5:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 8:
					return precision;
				case -4:
				case -3:
				case -2:
				case 12:
				case 16:
				case 91:
				case 92:
				case 93:
				case 1111:
				case 2000:
				case 2004:
					return displaySize;
				default:
					return displaySize;
			}
		}

		return null;
	}

	@Override
	public Location resolve(EvalContext context) throws Exception {
		// Computed once and cached for later calls.
		if (typeInfo == null) {
			int[] sizes = SchemaTypeUtils.columnSizesWithScale(context.getMetadataSource(), 4, null, null, null, false);
			typeInfo = new Location(4, sizes[0], sizes[1], sizes[2]);
		}

		return typeInfo;
	}
}
