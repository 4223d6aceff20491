package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Procedure description built from metadata rows, with parameters kept in insertion order.
 */
class ProcedureMetadata {

	// member variables
	private String name;
	private String description;
	private ArrayList<ConfigEntry> parameters = new ArrayList<ConfigEntry>();

	// constructor
	public ProcedureMetadata(String _name, String _description) {
		name = _name;
		description = _description;
	}

	// getter methods
	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getParameterCount() {
		return parameters.size();
	}

	public String getParameterName(int index) {
		// Indexed getters return null or false for an index out of range instead of throwing.
		if (index > -1 && index < parameters.size())
			return parameters.get(index).name;
		else
			return null;
	}

	public String getParameterDisplayName(int index) {
		if (index > -1 && index < parameters.size())
			return splitCamelCase(parameters.get(index).name);
		else
			return null;
	}

	public String[] getParameterValues(int index) {
		if (index > -1 && index < parameters.size()) {
			String values = parameters.get(index).value;
			if (values != null) {
				// "a, b ,c" yields {"a","b","c"}; empty entries between commas are kept as empty
				// strings.
				String[] tempValues = values.split(",");

				// remove the white space from the values
				ArrayList<String> finalValues = new ArrayList<String>();
				for (String item : tempValues) {
					finalValues.add(item.trim());
				}
				return finalValues.toArray(new String[] {});
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public String getParameterDefault(int index) {
		// Stored fields are reused under other names: type holds the default, path the
		// description, enabled whether required, label the data type, required stream support.
		if (index > -1 && index < parameters.size())
			return parameters.get(index).type;
		else
			return null;
	}

	public String getParameterDescription(int index) {
		if (index > -1 && index < parameters.size())
			return parameters.get(index).path;
		else
			return null;
	}

	public boolean isParameterRequired(int index) {
		if (index > -1 && index < parameters.size())
			return parameters.get(index).enabled;
		else
			return false;
	}

	public boolean supportsStreams(int index) {
		if (index > -1 && index < parameters.size())
			return parameters.get(index).required;
		else
			return false;
	}

	public String getParameterDataType(int index) {
		if (index > -1 && index < parameters.size())
			return parameters.get(index).label;
		else
			return null;
	}

	// overridden method
	@Override
	public String toString() {
		return splitCamelCase(name);
	}
	
	// public method to add parameter to the procedure
	public void addParameter(String name, String values, String defaultValue, String description, boolean required, String dataType, boolean isStream) {
		ConfigEntry parameter = new ConfigEntry();
		parameter.name = name;
		parameter.value = values;
		parameter.type = defaultValue;
		parameter.path = description;
		parameter.enabled = required;
		parameter.label = dataType;
		parameter.required = isStream;
		parameters.add(parameter);
	}
	
	// public static method used to create procedureMetadata from HashMap[] 
	public static ProcedureMetadata fromMaps(HashMap<String, Object>[] result) {
		// return null if result is either null or empty
		if (result == null || result.length == 0) return null;
		
		// temporary variables
		ProcedureMetadata theResult = null;
		
		// loop thru every record
		for (HashMap<String, Object> item : result) {
			// 1. read the procedure identity
			String catalog = (String) item.get("CatalogName");
			// Catalog and schema are read but not used.
			String schema = (String) item.get("SchemaName");
			String procedureName = (String) item.get("ProcedureName");
			
			// 2. check to see if a ProcedureMetadata object already exists
			if (theResult == null) {
				// create it if not
				theResult = new ProcedureMetadata(
						procedureName,
						(String)item.get("ProcedureDescription"));
			}
			
			String columnName = (String) item.get("ColumnName");
			String columnDefault = (String) item.get("Default");
			String columnValues = (String) item.get("Values");
			// The Boolean and Integer unboxing throws NullPointerException if IsRequired,
			// SupportsStreams or Direction is missing.
			boolean isRequired = (Boolean) item.get("IsRequired");
			String columnDesc = (String) item.get("Description");
			String dataTypeName = (String) item.get("DataTypeName");
			boolean supportsStreams = (Boolean) item.get("SupportsStreams");
			int direction = (Integer) item.get("Direction");
			
			// 3. add parameters to procedure info
			if ((!columnName.equalsIgnoreCase("iterator@key")) && (direction == 1)) {
				theResult.addParameter(columnName,
						columnValues,
						columnDefault,
						columnDesc,
						isRequired,
						dataTypeName,
						supportsStreams);
			}			
		}
		
		// Null when no row is given; otherwise a procedure, possibly with no parameters.
		return theResult;
	}
	
	// static method to split a camel case string
	public static String splitCamelCase(String original) {
		// Null or empty input returns null, not an empty string.
		if (original == null || original.isEmpty()) return null;
		
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < original.length(); i++) {
			char currentChar = original.charAt(i);
			boolean nextIsLowerCase = (i<original.length()-1) ? Character.isLowerCase(original.charAt(i+1)) : false;
			// A space goes before an uppercase letter followed by lowercase, so "getHTTPValue"
			// becomes "get HTTP Value"; the leading space is trimmed.
			if (Character.isUpperCase(currentChar) && nextIsLowerCase) {
				buff.append(" ");
			}
			buff.append(currentChar);
		}
		return buff.toString().trim();
	}
}
