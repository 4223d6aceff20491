package SelveVik;

/**
 * Supplies connection-property metadata as one flat String array with 19 entries per property.
 * Property i starts at index 19 * i, so the array length is always a multiple of 19. Within a
 * record, offset 0 is the name, 1 the display name, 2 the type, 3 the default, 4 the options, 5
 * the hint, 7 the category and 15 a second copy of the name. The other offsets hold positional
 * values that readers pick out by index alone. Adding, removing or reordering a single entry
 * shifts every later record and breaks all of them, so any change must add or remove exactly 19
 * entries at a time.
 */
class ConnectionPropertyList implements PropertyInfoSource { 
	/**
	 * Shared instance for callers. Because the table is cached in a field, going through this one
	 * object means the array is built once rather than once per new instance.
	 */
	public static ConnectionPropertyList instance = new ConnectionPropertyList();
	/**
	 * Built on the first call to getPropertyTable and kept from then on. It is null only until that first
	 * call, and no code here sets it back to null.
	 */
	private String[] properties;

	/**
	 * Returns the property table described on the class. For example, the second record,
	 * BrowsableSchemas, has its name at index 19, its type "String" at 21, its category "Schema"
	 * at 26 and the repeated name at 34. Boolean defaults are spelled "false", "False", "true" or
	 * "True" depending on the record, so readers must compare them without regard to case. Some
	 * boolean and int records have an empty default, so an empty string must be accepted where a
	 * value is parsed. Where offset 4 is filled, it is a comma-separated list that contains the
	 * default, as in "HalfEven,HalfUp" with default "HalfEven". Empty strings, not nulls, fill
	 * every unused slot, so no entry in the table is null.
	 */
	@Override 
	public String[] getPropertyTable() { 
		// Every call after the first takes this branch. All callers get the same array object, not
		// a copy, so any write into it changes what every later caller sees, and callers must
		// treat it as read-only.
		if (properties != null) { 
			// Returns the cached table without rebuilding it, which keeps later calls cheap given
			// the size of the table.
			return properties; 
		} 
		
		// Each property occupies 19 consecutive entries, starting with its name.
		properties = new String[] { 
			"AutoCache", // name
			"Auto Cache", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"Specifies whether the content of tables targeted by SELECT queries is automatically cached to the specified cache database.", // hint
			"false",
			"Caching", // category
			"true",
			"",
			"1",
			"40",
			"",
			"",
			"",
			"AutoCache",
			"", "", "", 
			
			"BrowsableSchemas", // name
			"Browsable Schemas", // displayName
			"String", // type
			"", // default
			"", // options
			"Optional setting that restricts the schemas reported to a subset of all available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC .", // hint
			"false",
			"Schema", // category
			"true",
			"",
			"2",
			"35",
			"",
			"",
			"",
			"BrowsableSchemas",
			"", "", "", 
			
			"CacheLocation", // name
			"Cache Location", // displayName
			"String", // type
			"", // default
			"", // options
			"Specifies the path to the cache when caching to a file.", // hint
			"false",
			"Caching", // category
			"true",
			"",
			"10",
			"40",
			"",
			"",
			"FOLDERSELECTOR",
			"CacheLocation",
			"", "", "", 
			
			"CacheMetadata", // name
			"Cache Metadata", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"Determines whether the provider caches table metadata to a file-based cache database.", // hint
			"false",
			"Caching", // category
			"true",
			"",
			"20",
			"40",
			"",
			"",
			"",
			"CacheMetadata",
			"", "", "", 
			
			"CacheTolerance", // name
			"Cache Tolerance", // displayName
			"int", // type
			"600", // default
			"", // options
			"Notes the tolerance, in seconds, for stale data in the specified cache database. Requires AutoCache to be set to True.", // hint
			"false",
			"Caching", // category
			"true",
			"",
			"15",
			"40",
			"",
			"",
			"",
			"CacheTolerance",
			"", "", "", 
			
			"CodePage", // name
			"Code Page", // displayName
			"String", // type
			"UTF-8", // default
			"", // options
			"The code page to use for decoding character fields.", // hint
			"false",
			"Database", // category
			"true",
			"",
			"3",
			"6",
			"",
			"",
			"",
			"CodePage",
			"", "", "", 
			
			"DataSource", // name
			"Data Source", // displayName
			"String", // type
			"./", // default
			"", // options
			"The path to the folder containing the .dbf files.", // hint
			"true",
			"Database", // category
			"true",
			"",
			"1",
			"6",
			"",
			"",
			"FOLDERSELECTOR",
			"DataSource",
			"RequiredBasic", "", "", 
			
			"EmptyStringIsNull", // name
			"Empty String Is Null", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"Tells provider to expose empty strings as null values.", // hint
			"false",
			"", // category
			"true",
			"",
			"",
			"99",
			"",
			"",
			"",
			"EmptyStringIsNull",
			"", "", "", 
			
			"ExcludeFileExtensions", // name
			"Exclude File Extensions", // displayName
			"boolean", // type
			"False", // default
			"", // options
			"Set to true if file extensions should be excluded from table names.", // hint
			"false",
			"", // category
			"true",
			"",
			"",
			"99",
			"",
			"",
			"",
			"ExcludeFileExtensions",
			"", "", "", 
			
			"IncludeFiles", // name
			"Include Files", // displayName
			"String", // type
			"", // default
			"", // options
			"Comma-separated list of file extensions to include into the set of table-content files.", // hint
			"false",
			"Database", // category
			"true",
			"",
			"2",
			"6",
			"",
			"",
			"",
			"IncludeFiles",
			"", "", "", 
			
			"Location", // name
			"Location", // displayName
			"String", // type
			"", // default
			"", // options
			"Specifies the location of a directory containing schema files that define tables, views, and stored procedures. Depending on your service's requirements, this may be expressed as either an absolute path or a relative path.", // hint
			"false",
			"Schema", // category
			"true",
			"",
			"1",
			"35",
			"",
			"",
			"DEFAULT FOLDERSELECTOR",
			"Location",
			"", "", "", 
			
			"Logfile", // name
			"Logfile", // displayName
			"String", // type
			"", // default
			"", // options
			"Specifes the file path to the log file where the provider records its activities, such as authentication, query execution, and connection details.", // hint
			"false",
			"Logging", // category
			"true",
			"",
			"1",
			"30",
			"",
			"",
			"FILESELECTOR",
			"Logfile",
			"", "", "", 
			
			"LogModules", // name
			"Log Modules", // displayName
			"String", // type
			"", // default
			"", // options
			"Specifies the core modules to include in the log file. Use a semicolon-separated list of module names. By default, all modules are logged.", // hint
			"false",
			"Logging", // category
			"true",
			"",
			"6",
			"30",
			"",
			"",
			"",
			"LogModules",
			"", "", "", 
			
			"MaxLogFileCount", // name
			"Max Log File Count", // displayName
			"int", // type
			"-1", // default
			"", // options
			"Specifies the maximum number of log files the provider retains. When the limit is reached, the oldest log file is deleted to make space for a new one.", // hint
			"false",
			"Logging", // category
			"true",
			"",
			"11",
			"30",
			"",
			"",
			"",
			"MaxLogFileCount",
			"", "", "", 
			
			"MaxLogFileSize", // name
			"Max Log File Size", // displayName
			"String", // type
			"100MB", // default
			"", // options
			"Specifies the maximum size of a single log file in bytes. For example, '10 MB'. When the file reaches the limit, the provider creates a new log file with the date and time appended to the name.", // hint
			"false",
			"Logging", // category
			"true",
			"",
			"10",
			"30",
			"",
			"",
			"",
			"MaxLogFileSize",
			"", "", "", 
			
			"MaxRows", // name
			"Max Rows", // displayName
			"int", // type
			"-1", // default
			"", // options
			"Specifies the maximum number of rows returned for queries that do not include either aggregation or GROUP BY.", // hint
			"false",
			"", // category
			"true",
			"",
			"",
			"99",
			"",
			"",
			"",
			"MaxRows",
			"", "", "", 
			
			"Offline", // name
			"Offline", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"Gets the data from the specified cache database instead of live xBase data.", // hint
			"false",
			"Caching", // category
			"true",
			"",
			"16",
			"40",
			"",
			"",
			"",
			"Offline",
			"", "", "", 
			
			"Other", // name
			"Other", // displayName
			"String", // type
			"", // default
			"", // options
			"Specifies advanced connection properties for specialized scenarios. Use this property only under the guidance of our Support team to address specific issues.", // hint
			"false",
			"", // category
			"true",
			"",
			"",
			"99",
			"",
			"",
			"",
			"Other",
			"", "", "", 
			
			"PseudoColumns", // name
			"Pseudo Columns", // displayName
			"String", // type
			"", // default
			"", // options
			"Specifies the pseudocolumns to expose as table columns, expressed as a string in the format 'TableName=ColumnName;TableName=ColumnName'.", // hint
			"false",
			"", // category
			"true",
			"",
			"",
			"99",
			"",
			"",
			"",
			"PseudoColumns",
			"", "", "", 
			
			"RTK", // name
			"RTK", // displayName
			"String", // type
			"", // default
			"", // options
			"Specifies the runtime key for licensing the provider. If unset or invalid, the provider defaults to the standard licensing method. This property is only required in environments where the standard licensing method is unsupported or requires a runtime key.", // hint
			"false",
			"", // category
			"true",
			"",
			"",
			"99",
			"",
			"",
			"",
			"RTK",
			"", "", "", 
			
			"SetExactOn", // name
			"Set Exact On", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"Mimics beahviour of SET EXACT ON mode in Microsoft OLE DB provider.", // hint
			"false",
			"", // category
			"true",
			"",
			"",
			"99",
			"",
			"",
			"",
			"SetExactOn",
			"", "", "", 
			
			"Tables", // name
			"Tables", // displayName
			"String", // type
			"", // default
			"", // options
			"Optional setting that restricts the tables reported to a subset of all available tables. For example, Tables=TableA,TableB,TableC .", // hint
			"false",
			"Schema", // category
			"true",
			"",
			"3",
			"35",
			"",
			"",
			"",
			"Tables",
			"", "", "", 
			
			"UserDefinedViews", // name
			"User Defined Views", // displayName
			"String", // type
			"", // default
			"", // options
			"Specifies a filepath to a JSON configuration file that defines custom views. The provider automatically detects and uses the views specified in this file.", // hint
			"false",
			"", // category
			"true",
			"",
			"",
			"",
			"",
			"",
			"",
			"UserDefinedViews",
			"", "", "", 
			
			"Verbosity", // name
			"Verbosity", // displayName
			"String", // type
			"1", // default
			"", // options
			"Specifies the verbosity level of the log file, which controls the amount of detail logged. Supported values range from 1 to 5.", // hint
			"false",
			"Logging", // category
			"true",
			"",
			"5",
			"30",
			"",
			"",
			"",
			"Verbosity",
			"", "", "", 
			
			"Views", // name
			"Views", // displayName
			"String", // type
			"", // default
			"", // options
			"Optional setting that restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC .", // hint
			"false",
			"Schema", // category
			"true",
			"",
			"4",
			"35",
			"",
			"",
			"",
			"Views",
			"", "", "", 
			
			"AllowNormalizeBitAsBool", // name
			"Allow Normalize Bit As Bool", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"AllowNormalizeBitAsBool",
			"", "", "", 
			
			"AllowReadOnlyColumnsInUpdate", // name
			"Allow Read Only Columns In Update", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"AllowReadOnlyColumnsInUpdate",
			"", "", "", 
			
			"AppendZeroSuffixToDecimal", // name
			"Append Zero Suffix To Decimal", // displayName
			"boolean", // type
			"True", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"AppendZeroSuffixToDecimal",
			"", "", "", 
			
			"BooleanAsBit", // name
			"Boolean As Bit", // displayName
			"boolean", // type
			"True", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"BooleanAsBit",
			"", "", "", 
			
			"BooleanColumnSize", // name
			"Boolean Column Size", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"BooleanColumnSize",
			"", "", "", 
			
			"CacheCommandTimeout", // name
			"Cache Command Timeout", // displayName
			"String", // type
			"300", // default
			"", // options
			"", // hint
			"false",
			"Caching", // category
			"false",
			"",
			"50",
			"40",
			"",
			"",
			"",
			"CacheCommandTimeout",
			"", "", "", 
			
			"CacheDbHasPoolingEnabled", // name
			"Cache Db Has Pooling Enabled", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"CacheDbHasPoolingEnabled",
			"", "", "", 
			
			"CacheOptions", // name
			"Cache Options", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"Caching", // category
			"false",
			"",
			"53",
			"40",
			"",
			"",
			"",
			"CacheOptions",
			"", "", "", 
			
			"CacheSchema", // name
			"Cache Schema", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"Caching", // category
			"false",
			"",
			"25",
			"40",
			"",
			"",
			"",
			"CacheSchema",
			"", "", "", 
			
			"CacheStatusConnection", // name
			"Cache Status Connection", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"Caching", // category
			"false",
			"",
			"54",
			"40",
			"",
			"",
			"",
			"CacheStatusConnection",
			"", "", "", 
			
			"CacheStatusProvider", // name
			"Cache Status Provider", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"Caching", // category
			"false",
			"",
			"55",
			"40",
			"",
			"",
			"",
			"CacheStatusProvider",
			"", "", "", 
			
			"CacheTransactionSize", // name
			"Cache Transaction Size", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"Caching", // category
			"false",
			"",
			"56",
			"40",
			"",
			"",
			"",
			"CacheTransactionSize",
			"", "", "", 
			
			"Charset", // name
			"Charset", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"Charset",
			"", "", "", 
			
			"CheckPromptMode", // name
			"Check Prompt Mode", // displayName
			"boolean", // type
			"True", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"CheckPromptMode",
			"", "", "", 
			
			"Class", // name
			"Class", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"Class",
			"", "", "", 
			
			"ClientCulture", // name
			"Client Culture", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"ClientCulture",
			"", "", "", 
			
			"ConnectTimeout", // name
			"Connect Timeout", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"ConnectTimeout",
			"", "", "", 
			
			"ContentBidiFormatStr", // name
			"Content Bidi Format Str", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"ContentBidiFormatStr",
			"", "", "", 
			
			"ConvertDatetimeToGMT", // name
			"Convert Datetime To GMT", // displayName
			"boolean", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"ConvertDatetimeToGMT",
			"", "", "", 
			
			"Culture", // name
			"Culture", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"Culture",
			"", "", "", 
			
			"CustomizedDefaultCatalogName", // name
			"Customized Default Catalog Name", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"CustomizedDefaultCatalogName",
			"", "", "", 
			
			"CustomizedDefaultSchemaName", // name
			"Customized Default Schema Name", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"CustomizedDefaultSchemaName",
			"", "", "", 
			
			"CustomizedLog", // name
			"Customized Log", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"CustomizedLog",
			"", "", "", 
			
			"Database", // name
			"Database", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"Database",
			"", "", "", 
			
			"DateStringFormat", // name
			"Date String Format", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"DateStringFormat",
			"", "", "", 
			
			"DateTimeStringFormat", // name
			"Date Time String Format", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"DateTimeStringFormat",
			"", "", "", 
			
			"DbTable", // name
			"Db Table", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"Spark", // category
			"false",
			"",
			"1",
			"51",
			"",
			"",
			"",
			"DbTable",
			"", "", "", 
			
			"DecimalRoundingMode", // name
			"Decimal Rounding Mode", // displayName
			"String", // type
			"HalfEven", // default
			"HalfEven,HalfUp", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"DecimalRoundingMode",
			"", "", "", 
			
			"DefaultBinarySize", // name
			"Default Binary Size", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"DefaultBinarySize",
			"", "", "", 
			
			"DefaultColumnSize", // name
			"Default Column Size", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"DefaultColumnSize",
			"", "", "", 
			
			"DefaultDecimalPrecision", // name
			"Default Decimal Precision", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"DefaultDecimalPrecision",
			"", "", "", 
			
			"DefaultDecimalScale", // name
			"Default Decimal Scale", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"DefaultDecimalScale",
			"", "", "", 
			
			"DefaultLongVarcharColumnSize", // name
			"Default Long Varchar Column Size", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"DefaultLongVarcharColumnSize",
			"", "", "", 
			
			"DefaultTimestampScale", // name
			"Default Timestamp Scale", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"DefaultTimestampScale",
			"", "", "", 
			
			"DisableTelemetry", // name
			"Disable Telemetry", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"DisableTelemetry",
			"", "", "", 
			
			"Driver", // name
			"Driver", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"Driver",
			"", "", "", 
			
			"DriverConfigOnly", // name
			"Driver Config Only", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"DriverConfigOnly",
			"", "", "", 
			
			"EmptyDateValue", // name
			"Empty Date Value", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"EmptyDateValue",
			"", "", "", 
			
			"EnabledScriptTypes", // name
			"Enabled Script Types", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"99",
			"",
			"",
			"",
			"EnabledScriptTypes",
			"", "", "", 
			
			"EnableExecSpSchemaOnlyQuery", // name
			"Enable Exec Sp Schema Only Query", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"EnableExecSpSchemaOnlyQuery",
			"", "", "", 
			
			"EnableLooseCriteriaEvaluation", // name
			"Enable Loose Criteria Evaluation", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"EnableLooseCriteriaEvaluation",
			"", "", "", 
			
			"EnableMultipeSyncs", // name
			"Enable Multipe Syncs", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"EnableMultipeSyncs",
			"", "", "", 
			
			"EnablePowerBICriteriaModifier", // name
			"Enable Power BI Criteria Modifier", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"EnablePowerBICriteriaModifier",
			"", "", "", 
			
			"EncAlgo", // name
			"Enc Algo", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"EncAlgo",
			"", "", "", 
			
			"EncIV", // name
			"Enc IV", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"EncIV",
			"", "", "", 
			
			"EncKey", // name
			"Enc Key", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"EncKey",
			"", "", "", 
			
			"EncKeyLen", // name
			"Enc Key Len", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"EncKeyLen",
			"", "", "", 
			
			"ExcludeEmbeddedSchemas", // name
			"Exclude Embedded Schemas", // displayName
			"boolean", // type
			"False", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"ExcludeEmbeddedSchemas",
			"", "", "", 
			
			"ExecuteStoredProcForSchema", // name
			"Execute Stored Proc For Schema", // displayName
			"boolean", // type
			"True", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"ExecuteStoredProcForSchema",
			"", "", "", 
			
			"FetchSize", // name
			"Fetch Size", // displayName
			"int", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"Spark", // category
			"false",
			"",
			"3",
			"51",
			"",
			"",
			"",
			"FetchSize",
			"", "", "", 
			
			"HideConnectionStringInLog", // name
			"Hide Connection String In Log", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"HideConnectionStringInLog",
			"", "", "", 
			
			"HideCustomerDataInExceptions", // name
			"Hide Customer Data In Exceptions", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"HideCustomerDataInExceptions",
			"", "", "", 
			
			"HideProperties", // name
			"Hide Properties", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"99",
			"",
			"",
			"",
			"HideProperties",
			"", "", "", 
			
			"IdentifierQuoteString", // name
			"Identifier Quote String", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"IdentifierQuoteString",
			"", "", "", 
			
			"IgnoreTypeErrors", // name
			"Ignore Type Errors", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"IgnoreTypeErrors",
			"", "", "", 
			
			"IgnoreTypes", // name
			"Ignore Types", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"IgnoreTypes",
			"", "", "", 
			
			"IncludeSpResultColumns", // name
			"Include Sp Result Columns", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"IncludeSpResultColumns",
			"", "", "", 
			
			"IncludeSynonyms", // name
			"Include Synonyms", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"IncludeSynonyms",
			"", "", "", 
			
			"InvariantDecimalString", // name
			"Invariant Decimal String", // displayName
			"boolean", // type
			"False", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"InvariantDecimalString",
			"", "", "", 
			
			"Jar", // name
			"Jar", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"Jar",
			"", "", "", 
			
			"JavaTrustStorePassword", // name
			"Java Trust Store Password", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"JavaTrustStorePassword",
			"", "", "", 
			
			"JavaTrustStorePath", // name
			"Java Trust Store Path", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"JavaTrustStorePath",
			"", "", "", 
			
			"JavaTrustStoreProvider", // name
			"Java Trust Store Provider", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"JavaTrustStoreProvider",
			"", "", "", 
			
			"JavaTrustStoreType", // name
			"Java Trust Store Type", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"JavaTrustStoreType",
			"", "", "", 
			
			"JdbcDriverClassName", // name
			"Jdbc Driver Class Name", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"JdbcDriverClassName",
			"", "", "", 
			
			"JdbcURL", // name
			"Jdbc URL", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"JdbcURL",
			"", "", "", 
			
			"LogPrefix", // name
			"Log Prefix", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"Logging", // category
			"false",
			"",
			"20",
			"30",
			"",
			"",
			"",
			"LogPrefix",
			"", "", "", 
			
			"MaxBinarySize", // name
			"Max Binary Size", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"MaxBinarySize",
			"", "", "", 
			
			"MaxKeyColumnSize", // name
			"Max Key Column Size", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"MaxKeyColumnSize",
			"", "", "", 
			
			"MaxPrecision", // name
			"Max Precision", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"MaxPrecision",
			"", "", "", 
			
			"MaxThreads", // name
			"Max Threads", // displayName
			"String", // type
			"5", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"MaxThreads",
			"", "", "", 
			
			"MetadataBidiFormatStr", // name
			"Metadata Bidi Format Str", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"MetadataBidiFormatStr",
			"", "", "", 
			
			"MetadataSources", // name
			"Metadata Sources", // displayName
			"String", // type
			"ALL", // default
			"ALL,User", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"MetadataSources",
			"", "", "", 
			
			"MinimumDateTime", // name
			"Minimum Date Time", // displayName
			"boolean", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"MinimumDateTime",
			"", "", "", 
			
			"OAuthEncryptKey", // name
			"OAuth Encrypt Key", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"OAuth", // category
			"false",
			"SENSITIVE",
			"60",
			"10",
			"",
			"",
			"",
			"OAuthEncryptKey",
			"", "", "", 
			
			"OdaDriverClass", // name
			"Oda Driver Class", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"OdaDriverClass",
			"", "", "", 
			
			"OdaJndiName", // name
			"Oda Jndi Name", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"OdaJndiName",
			"", "", "", 
			
			"OdaPassword", // name
			"Oda Password", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"PASSWORD",
			"",
			"",
			"",
			"",
			"",
			"OdaPassword",
			"", "", "", 
			
			"OdaPropertyConfigId", // name
			"Oda Property Config Id", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"OdaPropertyConfigId",
			"", "", "", 
			
			"OdaURL", // name
			"Oda URL", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"OdaURL",
			"", "", "", 
			
			"OdaUser", // name
			"Oda User", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"OdaUser",
			"", "", "", 
			
			"OEMKey", // name
			"OEM Key", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"SENSITIVE",
			"",
			"",
			"",
			"",
			"",
			"OEMKey",
			"", "", "", 
			
			"Password", // name
			"Password", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"PASSWORD",
			"",
			"",
			"",
			"",
			"",
			"Password",
			"", "", "", 
			
			"PLI", // name
			"PLI", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"SENSITIVE",
			"",
			"",
			"",
			"",
			"",
			"PLI",
			"", "", "", 
			
			"PreferredDateFormats", // name
			"Preferred Date Formats", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"PreferredDateFormats",
			"", "", "", 
			
			"PreferredTimeFormats", // name
			"Preferred Time Formats", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"PreferredTimeFormats",
			"", "", "", 
			
			"PreloadDataLocation", // name
			"Preload Data Location", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"FILESELECTOR",
			"PreloadDataLocation",
			"", "", "", 
			
			"Prompt", // name
			"Prompt", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"Prompt",
			"", "", "", 
			
			"ProviderPermissions", // name
			"Provider Permissions", // displayName
			"String", // type
			"All", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"ProviderPermissions",
			"", "", "", 
			
			"PWD", // name
			"PWD", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"PASSWORD",
			"",
			"",
			"",
			"",
			"",
			"PWD",
			"", "", "", 
			
			"Query", // name
			"Query", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"Spark", // category
			"false",
			"",
			"2",
			"51",
			"",
			"",
			"",
			"Query",
			"", "", "", 
			
			"QueryCache", // name
			"Query Cache", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"Caching", // category
			"false",
			"",
			"57",
			"40",
			"",
			"",
			"",
			"QueryCache",
			"", "", "", 
			
			"QueryEngineMode", // name
			"Query Engine Mode", // displayName
			"String", // type
			"CaseInsensitive", // default
			"CaseInsensitive,CaseSensitive", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"QueryEngineMode",
			"", "", "", 
			
			"Readonly", // name
			"Readonly", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"99",
			"",
			"",
			"",
			"Readonly",
			"", "", "", 
			
			"RefreshMetadataOnSchemaDiscovery", // name
			"Refresh Metadata On Schema Discovery", // displayName
			"boolean", // type
			"False", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"RefreshMetadataOnSchemaDiscovery",
			"", "", "", 
			
			"RemarksReporting", // name
			"Remarks Reporting", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"RemarksReporting",
			"", "", "", 
			
			"ReplaceInvalidDatesWithNull", // name
			"Replace Invalid Dates With Null", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"ReplaceInvalidDatesWithNull",
			"", "", "", 
			
			"ReplaceInvalidTypesWithNull", // name
			"Replace Invalid Types With Null", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"ReplaceInvalidTypesWithNull",
			"", "", "", 
			
			"ReplaceInvalidValuesWithNull", // name
			"Replace Invalid Values With Null", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"ReplaceInvalidValuesWithNull",
			"", "", "", 
			
			"ReplicateIgnoreDeletedErrors", // name
			"Replicate Ignore Deleted Errors", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"", // hint
			"false",
			"Caching", // category
			"false",
			"",
			"58",
			"40",
			"",
			"",
			"",
			"ReplicateIgnoreDeletedErrors",
			"", "", "", 
			
			"ReplicateInterval", // name
			"Replicate Interval", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"Caching", // category
			"false",
			"",
			"59",
			"40",
			"",
			"",
			"",
			"ReplicateInterval",
			"", "", "", 
			
			"ReplicateStartDate", // name
			"Replicate Start Date", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"Caching", // category
			"false",
			"",
			"60",
			"40",
			"",
			"",
			"",
			"ReplicateStartDate",
			"", "", "", 
			
			"ReportMetadataExceptions", // name
			"Report Metadata Exceptions", // displayName
			"String", // type
			"None", // default
			"None,Fatal,All", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"ReportMetadataExceptions",
			"", "", "", 
			
			"ReturnCatalog", // name
			"Return Catalog", // displayName
			"boolean", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"ReturnCatalog",
			"", "", "", 
			
			"ReturnSchema", // name
			"Return Schema", // displayName
			"boolean", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"ReturnSchema",
			"", "", "", 
			
			"ReturnViewsAsTables", // name
			"Return Views As Tables", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"ReturnViewsAsTables",
			"", "", "", 
			
			"SchemaCacheDuration", // name
			"Schema Cache Duration", // displayName
			"String", // type
			"3600", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"SchemaCacheDuration",
			"", "", "", 
			
			"SelectMethod", // name
			"Select Method", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"SelectMethod",
			"", "", "", 
			
			"Serialization.Format", // name
			"Serialization.Format", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"Spark", // category
			"false",
			"",
			"4",
			"51",
			"",
			"",
			"",
			"Serialization.Format",
			"", "", "", 
			
			"SetBigStringTryClob", // name
			"Set Big String Try Clob", // displayName
			"boolean", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"SetBigStringTryClob",
			"", "", "", 
			
			"SQLDBMSName", // name
			"SQLDBMS Name", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"SQLDBMSName",
			"", "", "", 
			
			"SSLCert", // name
			"SSL Cert", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"SENSITIVE",
			"",
			"",
			"",
			"",
			"MULTILINE",
			"SSLCert",
			"", "", "", 
			
			"SupportAccessLinkedMode", // name
			"Support Access Linked Mode", // displayName
			"boolean", // type
			"True", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"SupportAccessLinkedMode",
			"", "", "", 
			
			"SupportEnhancedSQL", // name
			"Support Enhanced SQL", // displayName
			"boolean", // type
			"true", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"99",
			"",
			"",
			"",
			"SupportEnhancedSQL",
			"", "", "", 
			
			"SupportNativeDataType", // name
			"Support Native Data Type", // displayName
			"boolean", // type
			"False", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"SupportNativeDataType",
			"", "", "", 
			
			"SupportsCatalogsInTableDefinitions", // name
			"Supports Catalogs In Table Definitions", // displayName
			"boolean", // type
			"False", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"SupportsCatalogsInTableDefinitions",
			"", "", "", 
			
			"SupportsSchemasInTableDefinitions", // name
			"Supports Schemas In Table Definitions", // displayName
			"boolean", // type
			"False", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"SupportsSchemasInTableDefinitions",
			"", "", "", 
			
			"TestPooledConnection", // name
			"Test Pooled Connection", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"99",
			"",
			"",
			"",
			"TestPooledConnection",
			"", "", "", 
			
			"ThrowsKeyNotFound", // name
			"Throws Key Not Found", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"ThrowsKeyNotFound",
			"", "", "", 
			
			"TimeStringFormat", // name
			"Time String Format", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"TimeStringFormat",
			"", "", "", 
			
			"TransactionAsBatch", // name
			"Transaction As Batch", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"TransactionAsBatch",
			"", "", "", 
			
			"UID", // name
			"UID", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"UID",
			"", "", "", 
			
			"URL", // name
			"URL", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"Authentication", // category
			"false",
			"",
			"1",
			"1",
			"",
			"",
			"",
			"URL",
			"", "", "", 
			
			"UseCacheInAccessLinkedMode", // name
			"Use Cache In Access Linked Mode", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"UseCacheInAccessLinkedMode",
			"", "", "", 
			
			"UseColumnLabelAsColumnName", // name
			"Use Column Label As Column Name", // displayName
			"boolean", // type
			"false", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"UseColumnLabelAsColumnName",
			"", "", "", 
			
			"UseInternalSecurityAPI", // name
			"Use Internal Security API", // displayName
			"boolean", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"UseInternalSecurityAPI",
			"", "", "", 
			
			"UsePlatformSSLValidator", // name
			"Use Platform SSL Validator", // displayName
			"boolean", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"UsePlatformSSLValidator",
			"", "", "", 
			
			"User", // name
			"User", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"User",
			"", "", "", 
			
			"Username", // name
			"Username", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"Username",
			"", "", "", 
			
			"UserViewsSchemaName", // name
			"User Views Schema Name", // displayName
			"String", // type
			"", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"UserViewsSchemaName",
			"", "", "", 
			
			"ValidateStoredProcedureParameters", // name
			"Validate Stored Procedure Parameters", // displayName
			"boolean", // type
			"True", // default
			"", // options
			"", // hint
			"false",
			"", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"ValidateStoredProcedureParameters",
			"", "", "", 
			
			"WebServerTimeout", // name
			"Web Server Timeout", // displayName
			"int", // type
			"120", // default
			"", // options
			"", // hint
			"false",
			"OAuth", // category
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"WebServerTimeout",
			"", "", "", 
		};
		
		// The field now holds the table and the same reference is returned, so later calls take
		// the early return above.
		return properties; 
	} 
}
