/*
 * Wraps each metadata lookup of the base statement in a telemetry span. Every override opens a
 * span from ThreadFactoryHolder.INSTANCE under its own key, enters it, records some of its
 * arguments as span entries, then delegates to the superclass and returns that result unchanged.
 * Try-with-resources closes the span whether the superclass returns or throws, and any exception
 * still reaches the caller. No state of its own is kept beyond the shared static keys.
 */
package SelveVik;

public class TracingMetadataStatement extends BaseMetadataStatement {
	/**
	 * Keys are built once, at class initialization, by appending a fixed suffix to Defaults.name,
	 * so every span from one operation carries the same name; getTables, for example, always uses
	 * Defaults.name + ".metadata.tables".
	 */
	private static String catalogsKey=Defaults.name+".metadata.catalogs";
	private static String schemasKey=Defaults.name+".metadata.schemas";
	private static String tablesKey=Defaults.name+".metadata.tables";
	private static String columnsKey=Defaults.name+".metadata.columns";
	private static String proceduresKey=Defaults.name+".metadata.procedures";
	private static String procedureParamsKey=Defaults.name+".metadata.procedureparams";
	private static String primaryKeysKey=Defaults.name+".metadata.primarykeys";
	private static String foreignKeysKey=Defaults.name+".metadata.foreignkeys";
	private static String functionsKey=Defaults.name+".metadata.functions";
	private static String functionParamsKey=Defaults.name+".metadata.functionparams";
	/**
	 * Adds nothing to construction; both arguments go straight to the base class, which performs
	 * the actual lookups.
	 */
	public TracingMetadataStatement(ConnectionView connectionInfo, ProviderConnection context) {
		super(connectionInfo, context);
	}
	
	@Override
	public CatalogEntry[] getCatalogs() throws Exception {
		try(TelemetrySpan 	m_span  =ThreadFactoryHolder.INSTANCE.createExecutor(catalogsKey)){
			// The span is entered before any entry is logged and before the superclass call, so
			// the entries and the delegated lookup all happen inside it.
			m_span.enter();
			{
			return super.getCatalogs();
			}}
}
	
	@Override
	public NameList[] getSchemas(String catalog) throws Exception {
		try(TelemetrySpan 	m_span  =ThreadFactoryHolder.INSTANCE.createExecutor(schemasKey)){
			m_span.enter();
			// The catalog is recorded exactly as passed, including when it is null, under the same
			// entry name every other override uses.
			m_span.logEntry("db.metadata.catalog", catalog); 
			{
			return super.getSchemas(catalog);
			}}
}
	
	@Override
	public Table[] getTables(String catalog, String schemaPattern,String tablePattern, String types[]) throws Exception {
		try(TelemetrySpan 	m_span  =ThreadFactoryHolder.INSTANCE.createExecutor(tablesKey)){
			m_span.enter();
			m_span.logEntry("db.metadata.catalog", catalog); 
			m_span.logEntry("db.metadata.schema", schemaPattern); 
			// The types array is not recorded; only the catalog, schema and table pattern appear
			// on the span.
			m_span.logEntry("db.metadata.table", tablePattern); 
			{
			return super.getTables(catalog, schemaPattern, tablePattern, types);
			}}
}
	
	@Override
	public ColumnDescriptor[] getColumns(String catalog, String schemaPattern,String tableNamePattern, String columnNamePattern) throws Exception {
		try(TelemetrySpan 	m_span  =ThreadFactoryHolder.INSTANCE.createExecutor(columnsKey)){
			m_span.enter();
			m_span.logEntry("db.metadata.catalog", catalog); 
			m_span.logEntry("db.metadata.schema", schemaPattern); 
			m_span.logEntry("db.metadata.table", tableNamePattern); 
			{
			// The column name pattern is passed on to the superclass but not recorded, so spans
			// from column lookups name the table pattern at most.
			return super.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
			}}
}
	
	@Override
	public RoutineMetadata[] getProcedures(String catalog, String schemaPattern,String procedureNamePattern) throws Exception {
		try(TelemetrySpan 	m_span  =ThreadFactoryHolder.INSTANCE
				.createExecutor(proceduresKey)){
			m_span.enter();
			m_span.logEntry("db.metadata.catalog", catalog); 
			// Unlike the parameter lookup below, the procedure name pattern is not recorded here.
			m_span.logEntry("db.metadata.schema", schemaPattern); 
			{
			return super.getProcedures(catalog, schemaPattern, procedureNamePattern);
			}}
}

	@Override
	public ProcedureColumn[] getProcedureParameters(String catalog, String schemaPattern,
			String procedureNamePattern) throws Exception{
		try(TelemetrySpan 	m_span  =ThreadFactoryHolder.INSTANCE.createExecutor(procedureParamsKey)){
			m_span.enter();
			m_span.logEntry("db.metadata.catalog", catalog); 
			m_span.logEntry("db.metadata.schema", schemaPattern); 
			// The procedure pattern gets its own entry name, separate from the table entry name
			// used by table, column and key lookups.
			m_span.logEntry("db.metadata.procedure", procedureNamePattern); 
			{
			return super.getProcedureParameters(catalog, schemaPattern, procedureNamePattern);
			}}
}

	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schemaPattern,String tableNamePattern) throws Exception{
		try(TelemetrySpan 	m_span  =ThreadFactoryHolder.INSTANCE.createExecutor(primaryKeysKey)){
			m_span.enter();
			m_span.logEntry("db.metadata.catalog", catalog); 
			m_span.logEntry("db.metadata.schema", schemaPattern); 
			m_span.logEntry("db.metadata.table", tableNamePattern); 
			{
			return super.getPrimaryKeys(catalog, schemaPattern, tableNamePattern);
			}}
}

	@Override
	public ForeignKeyInfo[] getForeignKeys(String catalog, String schemaPattern,String foreignTable, int foreignKeyIndex) throws Exception{
		try(TelemetrySpan 	m_span  =ThreadFactoryHolder.INSTANCE.createExecutor(foreignKeysKey)){
			m_span.enter();
			m_span.logEntry("db.metadata.catalog", catalog); 
			m_span.logEntry("db.metadata.schema", schemaPattern); 
			// The foreign table is recorded under the table entry name; the integer index is
			// passed on but not recorded.
			m_span.logEntry("db.metadata.table", foreignTable); 
			{
			return super.getForeignKeys(catalog, schemaPattern, foreignTable, foreignKeyIndex);
			}}
}

	@Override
	public RoutineMetadata[] getFunctions(String catalog, String schemaPattern,
			String functionNamePattern) throws Exception{
		try(TelemetrySpan 	m_span  =ThreadFactoryHolder.INSTANCE.createExecutor(functionsKey)){
			m_span.enter();
			m_span.logEntry("db.metadata.catalog", catalog); 
			m_span.logEntry("db.metadata.schema", schemaPattern); 
			// Function lookups record the name pattern under the function entry name.
			m_span.logEntry("db.metadata.function", functionNamePattern); 
			{
			return super.getFunctions(catalog, schemaPattern, functionNamePattern);
			}}
}

	@Override
	public ProcedureColumn[] getFunctionParameters(String catalog, String schemaPattern,
			String functionColumnNamePattern) throws Exception{
		// This span uses the function parameters key, but its pattern is recorded under the same
		// function entry name as getFunctions, so the span name is what tells the two lookups
		// apart.
		try(TelemetrySpan 	m_span  =ThreadFactoryHolder.INSTANCE.createExecutor(functionParamsKey)){
			m_span.enter();
			m_span.logEntry("db.metadata.catalog", catalog); 
			m_span.logEntry("db.metadata.schema", schemaPattern); 
			m_span.logEntry("db.metadata.function", functionColumnNamePattern); 
			{
			return super.getFunctionParameters(catalog, schemaPattern, functionColumnNamePattern);
			}}
}

}
