/*
 * Exposes connection driver settings as a two-column system table of name/value rows. getRows
 * builds one row for each DriverProperty whose value, resolved on the source connection, is
 * non-null and is a String, Boolean, Integer or String array. It then optionally narrows those
 * rows with a single comparison taken from the query's where clause. init must run before rows are
 * built, because buildRows indexes the columns array that init fills.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class SysOptionsTable extends AbstractSystemTable {
	public SysOptionsTable() {
		super("sys_options");
	}

	@Override
	public void init() throws Exception {
		// Column 0 holds the property name and column 1 its value, matching the two positions
		// buildRow writes.
		columns = new ColumnDescriptor[2];
		columns[0] = createColumn(0, "Name", 255);
		columns[1] = createColumn(1, "Value", 2000);
		super.init();
	}

	// Filters the option rows by a simple "column <op> value" condition when one is present.
	@Override
	public List<ResultRow> getRows(ProviderConnection context, BoundedRowSet queryParams, SqlParameterList queryOptions) throws Exception {
		List<ResultRow> rows = buildRows(((MetadataConnection)context).getSourceConnection());

		AbstractUpdateCommand whereExpr = queryParams.getWhere();
		if (whereExpr instanceof ComparisonCondition) {
			ComparisonCondition be = (ComparisonCondition) whereExpr;
			// Any other where shape, such as a combined condition, leaves the rows unfiltered.
			if (be.getLeft() instanceof NamedColumn && be.getOperator() != null && be.getRight() != null) {
				String columnName = be.getColumnName();
				String operator = be.getOperatorText();
				String rightValue = be.getRight().getValue().asString((String) null);
				rows = filterRows(columnName, operator, rightValue, rows);
			}
		}

		return rows;
	}

	private static List<ResultRow> filterRows(String columnName, String operator, String rightValue, List<ResultRow> rows) throws CodedException2 {
		List<ResultRow> rows2 = new ArrayList<ResultRow>();

		for (ResultRow row : rows) {
			String colVal = row.getColumnValue(columnName);
			// Rows that have no value for the named column are dropped.
			if (colVal != null) {
				boolean matches = false;

				if (operator.equalsIgnoreCase("LIKE")) {
					matches = WildcardMatcher.matches(colVal, StringUtil.convertLikePattern(rightValue));
				} else if (operator.equals("=")) {
					// Equality ignores case, so "true" matches TRUE; any operator other than LIKE
					// or = matches nothing and yields an empty list.
					matches = colVal.equalsIgnoreCase(rightValue);
				}

				if (matches) {
					rows2.add(row);
				}
			}
		}

		return rows2;
	}

	private ResultRow buildRow(HashMap indexMap, String optionName, String optionValue) throws Exception {
		Vector<String> values = new Vector<String>(indexMap.size());
		// setSize pads the vector with nulls so the set calls below don't fail on an empty vector.
		values.setSize(indexMap.size());
		values.set(0, optionName);
		values.set(1, optionValue);
		return new RssItemWrapper(new Attribute("", new ItemAttributes(false, indexMap, values, null)), true);
	}

	private List<ResultRow> buildRows(ConnectionView connection) throws Exception {
		ArrayList<ResultRow> rows = new ArrayList<ResultRow>();
		HashMap indexMap = indexColumns(columns);

		DriverProperty[] props = DriverProperty.values();
		if (props != null) {
			for (int i = 0; i < props.length; i++) {
				DriverProperty p = props[i];
				Object o = connection.resolve(p);
				if (o == null) {
					continue;
				}

				// Resolved values of any other type are skipped.
				if ((o instanceof String) || (o instanceof Boolean) || (o instanceof Integer)) {
					rows.add(buildRow(indexMap, p.name(), o.toString()));
				} else if (o instanceof String[]) {
					// Array values are shown as a comma-separated list
					StringBuffer b = new StringBuffer();
					String[] ssa = (String[]) o;
					for (int j = 0; j < ssa.length; j++) {
						if (j != 0) {
							b.append(",");
						}
						b.append(ssa[j]);
					}
					// For example, {"a","b"} becomes "a,b", and an empty array gives an empty
					// string.
					rows.add(buildRow(indexMap, p.name(), b.toString()));
				}
			}
		}

		return rows;
	}
}
