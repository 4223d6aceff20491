/*
 * Defines a 19-column system table that lists connection properties for a platform. init fixes the
 * column layout, and getRows copies each property definition from the cursor
 * DriverInfo2.lookupHandler returns into a row whose slots follow the column indexes. There are
 * two modes: session properties only, with fixed descriptive text, or all properties, with secret
 * values masked and hidden keys skipped.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

@SuppressWarnings({ "Convert2Diamond", "rawtypes", "unchecked", "UseOfObsoleteCollectionType" })
class SysConnectionPropsTable extends AbstractSystemTable {
	public SysConnectionPropsTable() throws Exception {
		super("sys_connection_props");
	}

	@Override
	public String[] getAliases() {
		return new String[] { "sys_connection_properties" };
	}

	@Override
	public void init() throws Exception {
		int i = 0;
		// Each helper's first argument repeats the slot index, and super.init runs only after all
		// 19 slots are filled.
		columns = new ColumnDescriptor[19];
		columns[i++] = textColumn(0, "Name", 255);
		columns[i++] = textColumn(1, "ShortDescription", 2000);
		columns[i++] = textColumn(2, "Type", 255);
		columns[i++] = textColumn(3, "Values", 2000);
		columns[i++] = textColumn(4, "Default", 2000);
		columns[i++] = textColumn(5, "Category", 255);
		columns[i++] = flagColumn(6, "Required");
		columns[i++] = textColumn(7, "Value", 2000);
		columns[i++] = textColumn(8, "IsSessionProperty", 255);
		columns[i++] = textColumn(9, "Sensitivity", 255);
		columns[i++] = textColumn(10, "PropertyName", 255);
		columns[i++] = intColumn(11, "Ordinal");
		columns[i++] = intColumn(12, "CatOrdinal");
		columns[i++] = textColumn(13, "Hierarchy", 255);
		columns[i++] = flagColumn(14, "Visible");
		columns[i++] = textColumn(15, "ETC", 2000);
        columns[i++] = sizedColumn(16, "platform", 20);
        columns[i++] = textColumn(17, "alias", 2000);
        columns[i++] = flagColumn(18, "usercredential");
		super.init();
	}

	@Override
	public List<ResultRow> getRows(ProviderConnection conn, BoundedRowSet sqlTable, SqlParameterList sysColumns)
			throws Exception {
		DatabaseMetaDataImpl metaData = (DatabaseMetaDataImpl) ((MetadataConnection) conn).getSourceConnection();
		var ret = new ArrayList<ResultRow>();
		var outColumns = filterColumns(columns, null);
		var ni = buildNameIndex(outColumns);
		// The platform defaults to "jdbc"; IsSessionProperty counts as true only when its option
		// parses strictly, and it defaults to false.
		String platform = StringUtil.orDefault(readOption(sqlTable, "platform", sysColumns), "jdbc");
		boolean isSessionProperty = StringUtil.parseBooleanStrict(readOption(sqlTable, "IsSessionProperty", sysColumns), false);
		if (isSessionProperty) {
			StringBatchCursor statement = DriverInfo2.lookupHandler(platform);
			// An unknown platform yields an empty result.
			if (statement == null) {
				return new ArrayList<ResultRow>();
			}
			while (statement.advance()) {
				// Session mode keeps only definitions whose item 13 parses as true, and it reports
				// the live setting for each key.
				if (!StringUtil.parseBooleanStrict(statement.itemAt(13), false)) {
					continue;
				}
				var key = statement.itemAt(0);
				var value = metaData.getSetting(key);
				var row = new Vector(outColumns.length);
				// setSize pads the row with nulls so each set below can address its slot; indexes
				// up to 18 assume that filterColumns kept all 19 columns.
				row.setSize(outColumns.length);
				row.set(0, key);
				row.set(1, "This is a session property, used to save information about this connection.");
				row.set(2, "String");
				row.set(3, "");
				row.set(4, "");
				row.set(5, "");
				row.set(6, "false");
				row.set(7, value);
				row.set(8, "true");
				row.set(9, null);
				row.set(10, key);
				row.set(11, null);
				row.set(12, null);
				row.set(13, null);
				row.set(14, "false");
				row.set(15, null);
                // Slot 16, the platform column, is left null here and in the other mode.
                row.set(17, "");
                row.set(18, "false");
				ret.add(new RssItemWrapper(new Attribute("", new ItemAttributes(false, ni, row, null)), true));
			}
		} else {
			var visibleIDs = readOptionList(sqlTable, "Visible", sysColumns);

			StringBatchCursor statement = DriverInfo2.lookupHandler(platform);
			if (statement == null) {
				return new ArrayList<ResultRow>();
			}
			String[] publicKeys = null;
			// On the "apiserver" platform the key "RTK" is listed even when hidden, and it also
			// bypasses the Visible filter.
			if (StringUtil.equalsIgnoreCase("apiserver", platform)) {
				publicKeys = new String[] { "RTK" };
			}
			while (statement.advance()) {
				var key = statement.itemAt(0);
				if (metaData.isHiddenKey(key)) {
					if (publicKeys == null || StringUtil.indexOfIgnoreCase(publicKeys, key) == -1) {
						continue;
					}
				}

				String value;
				// Password and sensitive keys never expose their value; external-token values are
				// masked after lookup, and only the prefix is kept.
				if (metaData.isPasswordKey(key) || metaData.isSensitiveKey(key)) {
					value = "*****"; // hide secret
				} else {
					value = metaData.getSetting(key);
					if (metaData.isExternalToken(key, value)) {
						value = "externalToken://*****";
					}
				}
				// With a Visible filter, a row is dropped when its flag, which is "true" if the
				// cursor reports an error, is not among the requested values, unless the key is
				// public.
				if (visibleIDs != null) {
					var visible = statement.hasError() ? "true" : "false";
					if (StringUtil.indexOfIgnoreCase(visibleIDs, visible) == -1) {
						if (publicKeys == null || StringUtil.indexOfIgnoreCase(publicKeys, key) == -1) {
							continue;
						}
					}
				}
				var row = new Vector(outColumns.length);
				row.setSize(outColumns.length);
				// Cursor item positions don't follow column order: Values comes from item 4 and
				// Default from item 3, and Category comes from item 7 and Required from item 6.
				row.set(0, statement.itemAt(1));
				row.set(1, statement.itemAt(5));
				row.set(2, statement.itemAt(2));
				row.set(3, statement.itemAt(4));
				row.set(4, statement.itemAt(3));
				row.set(5, statement.itemAt(7));
				row.set(6, statement.itemAt(6));
				row.set(7, value);
				row.set(8, statement.itemAt(13));
				row.set(9, statement.itemAt(9));
				row.set(10, key);
				String ordinal = statement.itemAt(10);
				// Empty ordinal strings are stored as null.
				row.set(11, StringUtil.isEmpty(ordinal) ? null : ordinal);
				String catordinal = statement.itemAt(11);
				row.set(12, StringUtil.isEmpty(catordinal) ? null : catordinal);
				row.set(13, statement.itemAt(12));
				row.set(14, statement.itemAt(8));
				row.set(15, statement.itemAt(14));
                row.set(17, statement.itemAt(15));
                row.set(18, statement.itemAt(18));
				ret.add(new RssItemWrapper(new Attribute("", new ItemAttributes(false, ni, row, null)), true));
			}
		}
		return ret;
	}
}
