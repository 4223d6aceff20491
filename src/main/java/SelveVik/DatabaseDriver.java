/*
 * Base for SQL dialect drivers; the actual SQL building is handed to a NameResolver that is
 * constructed around the driver itself. Most public methods are aliases: the rendering ones
 * converge on toSql and getSqlFromCommand, and the apply methods converge on applyCommand or a
 * matching resolver call. The static factories find a driver by dialect name through
 * NameResolver.dialects. A separate group of fields lets a caller assemble a statement with
 * setCommand, setColumns and setCondition, then render it with getSql. Subclasses supply copy,
 * which clone returns.
 */
package SelveVik;

// Base class for SQL dialect drivers; the work is delegated to a NameResolver
public abstract class DatabaseDriver {

	/**
	 * Set at construction; within this class it is only read back by getConfig.
	 */
	private SqlNodeVisitor connectionSettings;

	/**
	 * Created in the constructor and never replaced, so every delegating call on this driver
	 * reaches the same resolver.
	 */
	private NameResolver executor;

	protected DatabaseDriver(SqlNodeVisitor cfg) {
		executor = new NameResolver(this);

		connectionSettings = cfg;
	}

	/**
	 * Returns Sqlite unless a subclass overrides it.
	 */
	public String getDriverName() {
		return "Sqlite";
	}

	public static DatabaseDriver createDefault() throws Exception {
		return createByName("Sqlite");
	}

	// Unknown driver names fall back to Sqlite
	public static DatabaseDriver createByName(String driver) throws Exception {
		// The name is uppercased before lookup, so sqlite, Sqlite and SQLITE all hit the same
		// dialect key. A null name becomes the empty string and is looked up like any other name.
		String d = (driver != null) ? driver.toUpperCase() : ""; //$NON-NLS-1$

		if (NameResolver.dialects.containsKey(d)) {
			return NameResolver.dialects.get(d).create();
		}

		// Retries with Sqlite, which is uppercased to SQLITE for the lookup.
		return createByName("Sqlite");
	}

	/**
	 * create, getInstance and getDefault are all aliases of createDefault.
	 */
	public static DatabaseDriver create() throws Exception {
		return createDefault();
	}

	public static DatabaseDriver getInstance() throws Exception {
		return createDefault();
	}

	public static DatabaseDriver getDefault() throws Exception {
		return createDefault();
	}

	/**
	 * Unlike createByName, this ignores the dialect table and always builds a SchemaRef; when cfg
	 * is null it uses the default statement context.
	 */
	public static DatabaseDriver create(SqlNodeVisitor cfg) throws Exception {
		if (null == cfg) cfg = SqlStatement.getDefaultContext();

		return new SchemaRef(cfg);
	}

	public void applyFunctions(CloneableList<FunctionDescriptor> filters) throws Exception {
		executor.applyFunctions(filters);
	}

	public void applyCommand(ResultNode select) throws Exception {
		executor.applyCommand(select);
	}

	/**
	 * applyStatement, addCriteria, write and applyAlterStatement all just run applyCommand on the
	 * statement.
	 */
	public void applyStatement(ResultNode statement) throws Exception {
		applyCommand(statement);
	}

	public void addCriteria(ResultNode statement) throws Exception {
		applyCommand(statement);
	}

	public void write(ResultNode statement) throws Exception {
		applyCommand(statement);
	}

	public void applyAlterStatement(AlterTableStatement statement) throws Exception {
		applyCommand(statement);
	}

	public String buildAlterTableSql(AlterTableStatement statement) throws Exception {
		return toSql(statement);
	}

	public String toTableSql(TableSource table) throws Exception {
		return toSql(table);
	}

	public String toColumnListSql(CloneableList<NamedTypeBase> columns) throws Exception {
		return executor.getSqlFromColumnNames(columns);
	}

	public String formatColumns(CloneableList<NamedTypeBase> columns) throws Exception {
		return toColumnListSql(columns);
	}

	public String buildSql(ResultNode statement) throws Exception {
		return toSql(statement);
	}

	// A statement set up piece by piece (setCommand, then setColumns / setCondition) and written by
	// getSql: the columns and the condition replace the statement's own, on a copy.

	private ResultNode command;

	/**
	 * Null means the statement keeps its own columns.
	 */
	private CloneableList<NamedTypeBase> commandColumns;

	private AbstractUpdateCommand commandCondition;

	/**
	 * Tracked separately from the condition because null is a valid replacement. After
	 * setCondition(null), getSql still passes null to attachFallback; if setCondition was never
	 * called, the statement's own condition stays.
	 */
	private boolean conditionSet;

	/**
	 * Starts a new statement and forgets the columns and condition of any earlier one, so
	 * setColumns and setCondition must be called after this.
	 */
	public void setCommand(ResultNode statement) {
		command = statement;
		commandColumns = null;
		commandCondition = null;
		conditionSet = false;
	}

	public void setColumns(CloneableList<NamedTypeBase> columns) {
		commandColumns = columns;
	}

	public void setCondition(AbstractUpdateCommand condition) {
		commandCondition = condition;
		conditionSet = true;
	}

	/**
	 * Requires setCommand first. It works on a clone, so repeated calls with different columns or
	 * conditions leave the stored command unchanged.
	 */
	public String getSql() throws Exception {
		ResultNode statement = (ResultNode) command.clone();
		if (commandColumns != null)
			statement.attachEntries(commandColumns);
		if (conditionSet)
			statement.attachFallback(commandCondition);
		return toSql(statement);
	}

	/**
	 * Reads the resolver's generated SQL rather than rendering the statement assembled through
	 * setCommand.
	 */
	public String getText() throws Exception {
		return getGeneratedSql();
	}

	public String getSqlFromUtb(NameSpecPair name) throws Exception {
		return getSqlFromNameSpec(name);
	}

	public String getSqlFromOrb(ColumnScope scope) throws Exception {
		return getSqlFromColumnScope(scope);
	}

	public String generate(AbstractUpdateCommand condition) throws Exception {
		return getSqlFromCondition(condition);
	}

	public void generate(ResultNode statement) throws Exception {
		applyCommand(statement);
	}

	/**
	 * A subquery as it stands in an expression, "(SELECT ...)": also the name of an unaliased
	 * subquery column.
	 */
	public String wrapSource(BoundedRowSet query) throws Exception {
		// For example, a query that renders as SELECT 1 gives (SELECT 1).
		return "(" + toSql(query) + ")";
	}

   	/**
   	 * These apply and prepare methods pass their argument straight to the resolver, with no checks
   	 * of their own.
   	 */
   	public void applyCreateTable(CreateTableStatement table) throws Exception {
   		executor.applyCreateTable(table);
   	}

   	public void applyUpdate(UpdateStatement index) throws Exception {
   		executor.applyUpdate(index);
   	}
	
	public void applyRowSet(BoundedRowSet viewUpdate) throws Exception {
		executor.applyRowSet(viewUpdate);
	}

	public void applyNodePair(AbstractNode left, AbstractNode right) throws Exception {
		executor.applyNodePair(left, right);
	}

	public void applyCondition(AbstractUpdateCommand expr) throws Exception {
		executor.applyCondition(expr);
	}

	public void executeExpressions(CloneableList<NamedTypeBase> selectExpressions) throws Exception {
		executor.executeExpressions(selectExpressions);
	}

	public void prepareExpressions(CloneableList<NamedTypeBase> selectExpressions) throws Exception {
		executor.prepareExpressions(selectExpressions);
	}

	public void prepareInsertColumns(CloneableList<DdlColumnDefinition> insertColumns) throws Exception {
		executor.prepareInsertColumns(insertColumns);
	}

	public void applyQueryNode(TableSource query) throws Exception {
		executor.applyQueryNode(query);
	}

	/**
	 * The options are held by the resolver; getOptions reads them back from it.
	 */
	public void setOptions(DatabaseInfo mode) {
		executor.setOptions(mode);
	}

	public DatabaseInfo getOptions() {
		return executor.getOptions();
	}

	public String getGeneratedSql(CloneableList<NamedTypeBase> selectExpressions) throws Exception {
		return executor.getSqlFromExpressions(selectExpressions);
	}

	public String getSqlFromCondition(AbstractUpdateCommand expr) throws Exception {
		return executor.getSqlFromCondition(expr);
	}

	public String getSqlFromNode(AbstractNode expr) throws Exception {
		return executor.getSqlFromNode(expr);
	}

	public String getSqlFromQueryNode(TableSource root) throws Exception {
		return executor.getSqlFromQueryNode(root);
	}

	public String getSqlFromNameSpec(NameSpecPair name) throws Exception {
		return executor.getSqlFromNameSpec(name);
	}

	public String getSqlFromColumnScope(ColumnScope order) throws Exception {
		return executor.getSqlFromColumnScope(order);
	}

	public String getSqlFromResultColumns(CloneableList<ResultColumn> resultColumns) throws Exception {
		return executor.getSqlFromResultColumns(resultColumns);
	}

	public String getSqlFromNodes(CloneableList<AbstractNode> groupBy) throws Exception {
		return executor.getSqlFromNodes(groupBy);
	}

	public String getGeneratedSql() throws Exception {
		return executor.getGeneratedSql();
	}

	public String getSqlFromCommand(ResultNode select) throws Exception {
		return executor.getSqlFromCommand(select);
	}

	/**
	 * The SQL text of a whole statement tree.
	 */
	public String toSql(ResultNode statement) throws Exception {
		return getSqlFromCommand(statement);
	}

	/**
	 * The SQL text of a table reference.
	 */
	public String toSql(TableSource table) throws Exception {
		return getSqlFromQueryNode(table);
	}

	/**
	 * getSqlFromTree, getSqlFromStatement, getSqlFromOtb, render and generateSql are aliases of
	 * toSql for statements; getSqlFromRtb does the same for table sources.
	 */
	public String getSqlFromTree(ResultNode statement) throws Exception {
		return toSql(statement);
	}

	public String getSqlFromStatement(ResultNode statement) throws Exception {
		return toSql(statement);
	}

	public String getSqlFromRtb(TableSource table) throws Exception {
		return getSqlFromQueryNode(table);
	}

	public String getSqlFromOperand(AbstractNode operand) throws Exception {
		return getSqlFromNode(operand);
	}

	public String getConditionSql(AbstractUpdateCommand condition) throws Exception {
		return getSqlFromCondition(condition);
	}

	public String getSqlFromXqbs(CloneableList<NamedTypeBase> selectExpressions) throws Exception {
		return getGeneratedSql(selectExpressions);
	}

	public String getSqlFromOtb(ResultNode statement) throws Exception {
		return toSql(statement);
	}

	public String render(ResultNode statement) throws Exception {
		return toSql(statement);
	}

	public String generateSql(ResultNode statement) throws Exception {
		return toSql(statement);
	}

	public String[] getParameterNames() {
		return executor.getParameterNames();
	}

	public SqlNodeVisitor getConfig() {
		return connectionSettings;
	}

	/**
	 * Supplied by each concrete subclass; clone returns its result directly.
	 */
	public abstract DatabaseDriver copy();

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
