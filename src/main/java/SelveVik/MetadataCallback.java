package SelveVik;

/**
 * Callback interface receiving metadata results; most methods report through the trailing int
 * array argument.
 */
public interface MetadataCallback {

	void onNamePair(String first, String second);

	void onFunctionDetails(String catalog, String schema, String name, String type,
			String text, boolean[] flags, boolean[] otherFlags, String[] names,
			String[] values, String remarks);

	/**
	 * result carries values back to the caller.
	 */
	void onConstraints(String catalog, String schema, String table, String name,
			int type, boolean flag, int[] result);

	void onPrivileges(String catalog, String schema, String table, String name,
			int[] result);

	void onIndexes(String catalog, String schema, String table, boolean flag,
			int[] result);

	void onParameterInfo(String catalog, String schema, String procName, int paramCount, String[] str, int[] result);

	void onRoutineDetails(String catalog, String schema, String name, int ordinal,
			int type, int kind, long size, String typeName, String remarks,
			int flags, long length, long precision, long scale, int radix,
			int nullable, String defaultValue, String[] values, boolean flag, int[] result);

	/**
	 * The parallel arrays describe one procedure's columns, one entry per index.
	 */
	void onProcedureDetails(String catalog, String schema, String procName, int callableArguments, int[] procedureColumn,
			long[] columnIs, String[] spParamCollNames, String[] columnShouldHaveMrColName, int[] columnTmType, long[] columnHasOffsetTm,
			long[] columnOffest, long[] columnDepth, int[] columnInt, int[] columnInt2, String[] columnStr,
			int[] result);

	/**
	 * Column attributes for one ordinal position.
	 */
	void onColumnDetails(String catalog, String schema, String table, int ordinal,
			long size, String typeName, String remarks, int flags, long length,
			long precision, long scale, int radix, int nullable, String defaultValue,
			boolean flag, int[] result);

	void onStatistics(String catalog, String schema, String procName, long rowCount, boolean indexName, int[] index);

	void onSizes(String catalog, String schema, String table, long sizeRes, int totalResults, int[] res);

	void onRowCount(String remarks, int dataType, String typeName);

	void onAlias(String dataType, int ordinal, String mapping, String name);

	/**
	 * The unit arrays are parallel, one entry per allowed unit.
	 */
	void onTableInfo(String tableName, int category, String description, int[] allowedUnits, String[] unitNames, String[] unitDescriptions,
			String[] unitSymbols);

	void onFlags(String remarks, int flags, boolean[] keys);

	void onUniqueIndexes(String catalog, String schema, String table, boolean ordinal, int[] colInfo);

	void onProcedureParams(String catalog, String schema, String procedure, int ordinal, long invalidValue, 
			String nullString, String invalidDescription, int floatVal, long decimalValue, long underflowValue,
			long noUnderflowValue, int precisionValue, int upperScale, String invalidValue2, boolean increaseScale, int[] decreaseScale);

	void onKeyInfo(String type, int purgeInterval, String key);

	void onTriggers(String catalogName, String mrListName, String mdaReadFileName, boolean mdaListNames, int[] formerName);

}
