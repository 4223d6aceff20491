/*
 * Prepares column metadata for OData-style output. When the request's odata:restrictcolumns flag
 * is true, visitNode loads a map from lower-cased column name to alias and type, taken either from
 * a priv:columninfo list or from the attributes of an Operation, then records the odata:select
 * columns in selectMap keyed by their lower-cased alias. getColumnName and getColumnType read that
 * map for subclasses, and formatValue normalises date and boolean values by column type. The
 * request and operation fields persist across visits; request is taken from the context only while
 * still null.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.Vector;

abstract class ODataColumnSupport implements FeedSink {
	protected Hashtable columnMap = new Hashtable();
	protected Vector columnNames = new Vector();
	protected Attribute request = null;
	protected boolean restricted  = false;
	protected Hashtable selectMap = new Hashtable();
	protected boolean restrictEnabled = true;
	protected Operation operation = null;

	@Override
	public void visitNode(Context context) throws CodedException2 {
		if (request == null)
			request = context.getRootItem();		
		
		// Parsing data columns information
		restrictEnabled = true;
		// restrictEnabled was just reset to true, so a request without the flag turns restriction
		// off on this visit.
		String ristrictinfo = request.getText("odata:restrictcolumns");
		if (StringUtil.parseBoolean(ristrictinfo, false)) {
			loadColumnInfo(context);			
		} else {
			restrictEnabled = false;
		}

		if (restrictEnabled) {
			// Each selected name is looked up lower-cased in columnMap and stored under its
			// lower-cased alias, falling back to the name itself when unknown; e.g. select "Price"
			// with price mapped to alias "UnitPrice" stores "unitprice" -> "Price".
			String columnList = request.findValue("odata:select", true);
			if (!NameUtil.isEmpty(columnList)) {
				String[] columns = StringUtil.splitCsv(columnList, true);
				for (int i = 0; i < columns.length; i++) {
					String column = getColumnName(columns[i].toLowerCase());
					if (NameUtil.isEmpty(column))
						column = columns[i];

					selectMap.put(column.toLowerCase(), columns[i]);
				}
			}

			// restricted becomes true only when no columns were selected and the operation
			// declares a "*" output; any odata:select entry makes it false.
			restricted = selectMap.size() <= 0 && hasWildcardColumn(operation);
		}
	}

	private void loadColumnInfo(Context context) throws CodedException2 {
		// Both collections are rebuilt from scratch on each load, so columns from an earlier
		// request do not remain.
		columnNames.clear();
		columnMap.clear();

		// Column information passed with the request as name@alias@type entries
		String columninfo = request.findValue("priv:columninfo", true);
		if (!StringUtil.isEmpty(columninfo)) {
			String[] columns = StringUtil.split(columninfo, ',');
			for (int i = 0; i < columns.length; i++) {
				// Each entry holds name, alias and type separated by '@', e.g.
				// "Price@UnitPrice@decimal" maps price to alias UnitPrice of type decimal; when
				// this list is present the operation lookup below is skipped.
				String[] pair = StringUtil.split(columns[i], '@');
				columnNames.add(pair[0].toLowerCase());
				columnMap.put(pair[0].toLowerCase(), new ColumnInfo(pair[1], pair[2]));
			}

			return;
		}

		// Operation taken from the top of the registry
		if (context.options.registry.size() > 0) {
			// The top registry entry supplies the operation whenever the registry is non-empty;
			// only an empty registry falls back to the request's _opname lookup.
			OperationRef ect = (OperationRef) (context.options.registry.peek());
			if (ect != null)
				operation = ect.getScript();
		}

		// Operation looked up by its name
		else {
			String target = request.findValue("_opname", false);
			if (target != null) {
				operation = (Operation) context.options.operations.get(target);
			}
		}

		// With no operation or no attributes the map stays empty, so getColumnName and
		// getColumnType return "" for every name.
		if (operation == null || operation.attributes.size() <= 0)
			return;

		for (int i = 0; i < operation.attributes.size(); i++) {
			FieldDef column = (FieldDef) operation.attributes.get(i);

			String columnName = column.name;
			String alias = column.alias;
			// An empty alias falls back to the column's own name, so the output uses the declared
			// name.
			if (StringUtil.isEmpty(alias))
				alias = columnName;

			String columnType = column.dataType;

			columnNames.add(columnName.toLowerCase());
			columnMap.put(columnName.toLowerCase(), new ColumnInfo(alias, columnType));
		}
	}

	protected Vector getColumnNames() {
		return columnNames;
	}

	protected String getColumnName(String column) {
		// Keys are stored lower-cased, so callers must pass lower-case names; empty or unknown
		// names give "".
		if (NameUtil.isEmpty(column))
			return "";
		else
			return columnMap.containsKey(column) ? ((ColumnInfo) columnMap.get(column)).columnName : "";
	}

	protected String getColumnType(String column) {
		if (NameUtil.isEmpty(column))
			return "";
		else
			return columnMap.containsKey(column) ? ((ColumnInfo) columnMap.get(column)).columnType : "";
	}

	public static String formatValue(String value, String columnType) throws CodedException2 {
		// Dates use this fixed pattern; every other type passes through formatValueWithPattern
		// with the same rules.
		return  formatValueWithPattern(value, columnType, "yyyy-MM-dd'T'HH:mm:ss.ffffzzz");
	}

	public static String formatValueWithPattern(String value, String columnType, String pattern) throws CodedException2 {
		// Date and datetime values are parsed and reformatted, Boolean values become "true" or
		// "false" with false as the default, and any other type returns the value as given.
		if (StringUtil.equalsIgnoreCaseDefault(columnType, "Date") || StringUtil.equalsIgnoreCaseDefault(columnType, "datetime")) {
			DateTime info = DateTime.parse(value);
			value = info.format(pattern);			
		}	
		else if (StringUtil.equalsIgnoreCaseDefault(columnType, "Boolean")) {
			value = StringUtil.parseBooleanStrict(value, false) ? "true" : "false"; 
		}
		
		return  value;
	}

	/**
	 * Non-static inner class holding one column's alias (in columnName) and data type.
	 */
	public class ColumnInfo {
		public String columnName;
		public String columnType;

		public ColumnInfo(String columnName, String columnType) {
			this.columnName = columnName;
			this.columnType = columnType;
		}
	}

	public static boolean hasWildcardColumn(Operation operation) {
		if (operation == null)
			return false;

		// Scans the operation's outputs, not its attributes, for a field named exactly "*".
		for (int i = 0; i < operation.outputs.size(); i++) {
			if (((FieldDef)operation.outputs.get(i)).name.equals("*"))
				return true;
		}

		return false;
	}
}
