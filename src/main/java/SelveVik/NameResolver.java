package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The SQL writer of a DatabaseDriver: renders statement trees as SQL text in the driver's
 * dialect (identifier quotes, LIMIT form), asking the driver's SqlNodeVisitor first for the
 * nodes it prints itself. Also the name helpers: escaping an identifier for its quotes, and
 * folding the case of an unquoted identifier the way the target dialect stores it.
 */
public class NameResolver {

	/** Makes a new driver of one dialect. */
	public interface DialectFactory {
		DatabaseDriver create() throws Exception;
	}

	/** Dialects by upper-case name. */
	public static final Map<String, DialectFactory> dialects = new HashMap<String, DialectFactory>();

	static {
		dialects.put("SQLITE", SqliteType::new);
		dialects.put("MYSQL", MySqlDatabaseDriver::new);
		dialects.put("ORACLE", OracleDatabaseDriver::new);
	}

	private final DatabaseDriver driver;
	private DatabaseInfo options = DatabaseInfo.DEFAULT;
	private StringBuilder sql = new StringBuilder();
	private final ArrayList<String> parameterNames = new ArrayList<String>();

	public NameResolver(DatabaseDriver driver) {
		this.driver = driver;
	}

	public void setOptions(DatabaseInfo options) {
		this.options = options == null ? DatabaseInfo.DEFAULT : options;
	}

	public DatabaseInfo getOptions() {
		return options;
	}

	/** The SQL written so far. */
	public String getGeneratedSql() {
		return sql.toString();
	}

	/** The parameter names in the order they were written. */
	public String[] getParameterNames() {
		return parameterNames.toArray(new String[0]);
	}

	private SqlNodeVisitor hooks() {
		return driver == null ? null : driver.getConfig();
	}

	private NameResolver append(String text) {
		sql.append(text);
		return this;
	}

	private String quote(String name) {
		String[] markers = options.getQuoteMarkers();
		return options.quote(escape(options.resolveCase(name), markers[0], markers[1]));
	}

	// ---------------------------------------------------------------- statements

	public void applyCommand(ResultNode node) throws Exception {
		SqlNodeVisitor hooks = hooks();
		String text = hooks == null ? null : hooks.printStatement(node);
		if (text != null) {
			append(text);
			return;
		}
		if (node.getChildren() != null && node.getChildren().size() > 0)
			applyFunctions(node.getChildren());
		if (node instanceof BoundedRowSet)
			applyRowSet((BoundedRowSet) node);
		else if (node instanceof InsertStatementBase)
			applyInsert((InsertStatementBase) node);
		else if (node instanceof UpdateStatement)
			applyUpdate((UpdateStatement) node);
		else if (node instanceof DeleteStatement)
			applyDelete((DeleteStatement) node);
		else if (node instanceof CreateTableStatement)
			applyCreateTable((CreateTableStatement) node);
		else if (node instanceof DropTableNode)
			applyDrop((DropTableNode) node);
		else if (node instanceof TableCommandStatement)
			applyTruncate((TableCommandStatement) node);
		else if (node instanceof ViewDefinition)
			applyView((ViewDefinition) node);
		else if (node instanceof AlterTableStatement)
			applyAlterStatement((AlterTableStatement) node);
		else if (node instanceof SelectStatement)
			applyGetDeleted((SelectStatement) node);
		else if (node instanceof CacheQuery)
			applyCache((CacheQuery) node);
		else if (node instanceof SyncCriteria)
			applyReplicate((SyncCriteria) node);
		else
			throw ErrorChainFactory.create(ErrorChainFactory.format("The statement {0} cannot be written as SQL.", node.getClass().getSimpleName()));
	}

	/** WITH name [(columns)] AS (query), ... */
	public void applyFunctions(CloneableList<FunctionDescriptor> items) throws Exception {
		append("WITH ");
		for (int i = 0; i < items.size(); i++) {
			FunctionDescriptor item = items.get(i);
			if (i > 0)
				append(", ");
			append(quote(item.getName()));
			if (item.getArgs() != null && item.getArgs().size() > 0) {
				append(" (");
				for (int j = 0; j < item.getArgs().size(); j++)
					append(j > 0 ? ", " : "").append(quote(item.getArgs().get(j)));
				append(")");
			}
			append(" AS (");
			applyRowSet(item.getOptions());
			append(")");
		}
		append(" ");
	}

	public void applyRowSet(BoundedRowSet query) throws Exception {
		SqlNodeVisitor hooks = hooks();
		String text = hooks == null ? null : hooks.printSelect(query);
		if (text != null) {
			append(text);
			return;
		}
		if (query instanceof CompositeSelect) {
			CompositeSelect compound = (CompositeSelect) query;
			applyOperand(compound.getLeftSource());
			SetOperation operation = compound.getFilter();
			append(" ").append(operation == SetOperation.UNION_ALL ? "UNION ALL" : operation.name()).append(" ");
			applyOperand(compound.getRightSource());
		} else if (query instanceof SelectQuery) {
			applySelect((SelectQuery) query);
		} else {
			throw ErrorChainFactory.create(ErrorChainFactory.format("The query {0} cannot be written as SQL.", query.getClass().getSimpleName()));
		}
		CloneableList<ResultColumn> orderBy = query.getRows();
		if (orderBy != null && orderBy.size() > 0)
			append(" ORDER BY ").append(getSqlFromResultColumns(orderBy));
		applyLimit(query.getLimit(), query.getOffset());
	}

	// One side of a set operation: a compound side keeps its parentheses.
	private void applyOperand(BoundedRowSet side) throws Exception {
		boolean nested = side instanceof CompositeSelect || (side.getRows() != null && side.getRows().size() > 0)
				|| side.getLimit() != null || side.getOffset() != null;
		if (nested)
			append("(");
		applyRowSet(side);
		if (nested)
			append(")");
	}

	private void applySelect(SelectQuery select) throws Exception {
		append("SELECT ");
		if (select.isDistinct())
			append("DISTINCT ");
		executeExpressions(select.getSelectItems());
		if (select instanceof SelectIntoStatement)
			append(" INTO ").append(qualifiedName(((SelectIntoStatement) select).getTarget()));
		CloneableList<TableSource> from = select.getFromItems();
		if (from != null && from.size() > 0) {
			append(" FROM ");
			for (int i = 0; i < from.size(); i++) {
				if (i > 0)
					append(", ");
				applyQueryNode(from.get(i), true);
			}
		}
		if (select.getWhere() != null)
			append(" WHERE ").append(getSqlFromCondition(select.getWhere()));
		CloneableList<AbstractNode> groupBy = select.getGroupBy();
		if (groupBy != null && groupBy.size() > 0)
			append(" GROUP BY ").append(getSqlFromNodes(groupBy));
		if (select.getHaving() != null)
			append(" HAVING ").append(getSqlFromCondition(select.getHaving()));
	}

	// LIMIT n OFFSET m where the dialect has it, else the standard OFFSET ... FETCH form.
	private void applyLimit(AbstractNode limit, AbstractNode offset) throws Exception {
		if (limit == null && offset == null)
			return;
		if (options.supportsLimitOffset()) {
			if (limit != null)
				append(" LIMIT ").append(getSqlFromNode(limit));
			if (offset != null)
				append(" OFFSET ").append(getSqlFromNode(offset));
		} else {
			append(" OFFSET ").append(offset == null ? "0" : getSqlFromNode(offset)).append(" ROWS");
			if (limit != null)
				append(" FETCH NEXT ").append(getSqlFromNode(limit)).append(" ROWS ONLY");
		}
	}

	private void applyInsert(InsertStatementBase insert) throws Exception {
		append(insert.getKeyword()).append(" INTO ");
		applyQueryNode(insert.getRoot());
		CloneableList<NamedTypeBase> columns = insert.getColumns();
		if (columns != null && columns.size() > 0) {
			append(" (");
			for (int i = 0; i < columns.size(); i++)
				append(i > 0 ? ", " : "").append(quote(columns.get(i).getLocalName()));
			append(")");
		}
		if (insert.getSource() != null) {
			append(" ");
			applyRowSet(insert.getSource());
		} else if (insert.isUseDefault()) {
			append(" DEFAULT VALUES");
		} else {
			append(" VALUES ");
			CloneableList<AbstractNode[]> rows = insert.getRows();
			for (int i = 0; i < rows.size(); i++) {
				append(i > 0 ? ", (" : "(");
				AbstractNode[] row = rows.get(i);
				for (int j = 0; j < row.length; j++)
					append(j > 0 ? ", " : "").append(getSqlFromNode(row[j]));
				append(")");
			}
		}
		if (insert.getFallback() != null)
			append(" WHERE ").append(getSqlFromCondition(insert.getFallback()));
	}

	public void applyUpdate(UpdateStatement update) throws Exception {
		append("UPDATE ");
		applyQueryNode(update.getRoot());
		append(" SET ");
		CloneableList<NamedTypeBase> set = update.getSetClause();
		for (int i = 0; i < set.size(); i++) {
			NamedTypeBase item = set.get(i);
			if (i > 0)
				append(", ");
			append(quote(item.getLocalName())).append(" = ").append(getSqlFromNode(valueOf(item)));
		}
		CloneableList<TableSource> from = update.getFromTables();
		if (from != null && from.size() > 0) {
			append(" FROM ");
			for (int i = 0; i < from.size(); i++) {
				if (i > 0)
					append(", ");
				applyQueryNode(from.get(i), true);
			}
		}
		if (update.getFallback() != null)
			append(" WHERE ").append(getSqlFromCondition(update.getFallback()));
	}

	private void applyDelete(DeleteStatement delete) throws Exception {
		append("DELETE FROM ");
		applyQueryNode(delete.getRoot());
		if (delete.getFallback() != null)
			append(" WHERE ").append(getSqlFromCondition(delete.getFallback()));
	}

	/**
	 * ALTER TABLE [IF EXISTS] name, then ADD [COLUMN] [IF NOT EXISTS] definition(s), DROP COLUMN
	 * [IF EXISTS] names, ALTER COLUMN definition, RENAME COLUMN a TO b or RENAME TO newname. The
	 * constraint forms are not written.
	 */
	public void applyAlterStatement(AlterTableStatement alter) throws Exception {
		AbstractQueryBlock action = alter.getAction();
		append("ALTER TABLE ");
		if (alter.isIfExists())
			append("IF EXISTS ");
		applyQueryNode(alter.getRoot());
		if (action instanceof RenameTableCommand) {
			append(" RENAME TO ").append(qualifiedName(((RenameTableCommand) action).getTarget()));
		} else if (action instanceof RenameColumnOp) {
			RenameColumnOp rename = (RenameColumnOp) action;
			append(" RENAME COLUMN ").append(quote(rename.getFrom().getLocalName()));
			append(" TO ").append(quote(rename.getTo().getLocalName()));
		} else if (action != null && action.getSource() == CommandType.ADD_COLUMN) {
			// the block's flags hold the COLUMN word (grouped) and IF NOT EXISTS (allowDuplicates)
			append(" ADD ");
			if (action.isGrouped())
				append("COLUMN ");
			if (action.isAllowDuplicates())
				append("IF NOT EXISTS ");
			boolean list = action.getItems().size() > 1;
			append(list ? "(" : "");
			writeColumns(action.getItems(), true);
			append(list ? ")" : "");
		} else if (action != null && action.getSource() == CommandType.DROP_COLUMN) {
			append(" DROP COLUMN ");
			// the ordered flag holds IF EXISTS
			if (action.isOrdered())
				append("IF EXISTS ");
			for (int i = 0; i < action.getItems().size(); i++)
				append(i > 0 ? ", " : "").append(quote(action.getItems().get(i).name));
		} else if (action != null && action.getSource() == CommandType.ALTER_COLUMN) {
			append(" ALTER COLUMN ");
			writeColumns(action.getItems(), true);
		} else {
			throw ErrorChainFactory.create(ErrorChainFactory.format("The statement {0} cannot be written as SQL.", alter.getClass().getSimpleName()));
		}
	}

	/** CREATE [LOCAL|DERIVED] VIEW name [(columns)] AS query */
	private void applyView(ViewDefinition view) throws Exception {
		append("CREATE ").append(view.isLocal() ? "LOCAL " : view.isDerived() ? "DERIVED " : "").append("VIEW ");
		applyQueryNode(view.getRoot());
		CloneableList<NamedTypeBase> columns = view.getColumns();
		if (columns != null && columns.size() > 0) {
			append(" (");
			for (int i = 0; i < columns.size(); i++)
				append(i > 0 ? ", " : "").append(quote(columns.get(i).getLocalName()));
			append(")");
		}
		append(" AS ");
		applyRowSet(view.getQuery());
	}

	/** DROP TABLE|VIEW|LOCAL VIEW|DERIVED VIEW [IF EXISTS] name */
	private void applyDrop(DropTableNode drop) throws Exception {
		append("DROP ").append(drop.getTableType());
		if (drop.isIfExists())
			append(" IF EXISTS");
		append(" ");
		applyQueryNode(drop.getRoot());
	}

	/** TRUNCATE TABLE table */
	private void applyTruncate(TableCommandStatement truncate) throws Exception {
		append("TRUNCATE TABLE ");
		applyQueryNode(truncate.getRoot());
	}

	/** GETDELETED FROM table [WHERE condition] [ORDER BY ...] [LIMIT n] [OFFSET m] */
	private void applyGetDeleted(SelectStatement statement) throws Exception {
		append("GETDELETED FROM ");
		applyQueryNode(statement.getRoot());
		if (statement.getFallback() != null)
			append(" WHERE ").append(getSqlFromCondition(statement.getFallback()));
		if (statement.getSortOrder() != null && statement.getSortOrder().size() > 0)
			append(" ORDER BY ").append(getSqlFromResultColumns(statement.getSortOrder()));
		// written in the form the parser reads when the dialect reads none of its own
		if (statement.getFromTable() != null)
			append(" LIMIT ").append(getSqlFromNode(statement.getFromTable()));
		if (statement.getJoinTable() != null)
			append(" OFFSET ").append(getSqlFromNode(statement.getJoinTable()));
	}

	/** The CACHE statement, in the syntax CacheQuery reads. */
	private void applyCache(CacheQuery cache) throws Exception {
		append("CACHE");
		if (cache.isTransactionStatement()) {
			append(cache.isBeginTransaction() ? " BEGIN" : cache.isCommitTransaction() ? " COMMIT" : " ROLLBACK");
			append(" TRANSACTION ").append(quote(cache.getTransactionName()));
			return;
		}
		if (cache.isRenameTable()) {
			append(" RENAME TABLE ").append(qualifiedName(cache.getTargetTable()));
			append(" TO ").append(quote(cache.getNewTableName()));
			return;
		}
		for (String modifier : cache.getModifiers())
			append(" ").append(modifier);
		if (cache.getTargetTable() != null)
			append(" ").append(qualifiedName(cache.getTargetTable()));
		if (cache.getTransactionName() != null)
			append(" TRANSACTION ").append(quote(cache.getTransactionName()));
		applyOptions(cache.getOptions());
		ResultNode source = cache.getRootNode();
		if (source instanceof RawTextStatement)
			append(" ").append(((RawTextStatement) source).getText());
		else if (source != null) {
			append(" ");
			applyCommand(source);
		}
	}

	/** The REPLICATE statement, in the syntax SyncCriteria reads. */
	private void applyReplicate(SyncCriteria replicate) throws Exception {
		append("REPLICATE ");
		if (replicate.isAllTables())
			append("ALL");
		else if (replicate.getTables().size() > 0)
			append("TABLES ").append(tableList(replicate.getTables()));
		else if (replicate.getRoot() != null) {
			append(qualifiedName(replicate.getRoot()));
			if (replicate.getColumnDefinitions().size() > 0) {
				append(" (");
				writeColumns(replicate.getColumnDefinitions(), true);
				append(")");
			}
		}
		applyOptions(replicate.getValues());
		if (replicate.getQuery() != null) {
			append(" ");
			applyCommand(replicate.getQuery());
		}
		if (replicate.getExcludedTables().size() > 0)
			append(" EXCLUDE TABLES ").append(tableList(replicate.getExcludedTables()));
		CloneableList<NamedTypeBase> columns = replicate.getExcludedColumns();
		for (int i = 0; i < columns.size(); i++)
			append(i == 0 ? " EXCLUDE COLUMNS " : ", ").append(getSqlFromNode(columns.get(i)));
	}

	/** WITH name = value, ... ; nothing when there are no options. */
	private void applyOptions(CloneableList<NamedExpression> options) throws Exception {
		if (options == null || options.size() == 0)
			return;
		append(" WITH ");
		for (int i = 0; i < options.size(); i++) {
			if (i > 0)
				append(", ");
			append(quote(options.get(i).getName())).append(" = ").append(getSqlFromNode(options.get(i).getExpression()));
		}
	}

	private String tableList(CloneableList<TableSource> tables) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < tables.size(); i++)
			text.append(i > 0 ? ", " : "").append(qualifiedName(tables.get(i)));
		return text.toString();
	}

	public void applyCreateTable(CreateTableStatement table) throws Exception {
		append("CREATE TABLE ");
		if (table.isIfNotExists())
			append("IF NOT EXISTS ");
		applyQueryNode(table.getRoot());
		if (table.getAsQuery() != null) {
			append(" AS ");
			applyRowSet(table.getAsQuery());
			return;
		}
		append(" (");
		// The dialect may write the primary key as a table constraint.
		SqlNodeVisitor hooks = hooks();
		String key = hooks == null ? null : hooks.printTables(table.getColumns());
		writeColumns(table.getColumns(), key == null);
		if (key != null && key.length() > 0)
			append(", ").append(key);
		append(")");
	}

	/**
	 * Column definitions: name type[(length[, scale])] [NOT NULL] [DEFAULT x] [extra clause]
	 * [PRIMARY KEY | UNIQUE].
	 */
	public void prepareInsertColumns(CloneableList<DdlColumnDefinition> columns) throws Exception {
		writeColumns(columns, true);
	}

	private void writeColumns(CloneableList<DdlColumnDefinition> columns, boolean inlineKey) {
		for (int i = 0; i < columns.size(); i++) {
			DdlColumnDefinition column = columns.get(i);
			if (i > 0)
				append(", ");
			append(quote(column.name));
			if (column.sqlType != null) {
				append(" ").append(column.sqlType);
				if (column.length != null && column.length.length() > 0) {
					append("(").append(column.length);
					if (column.scale != null && column.scale.length() > 0)
						append(", ").append(column.scale);
					append(")");
				}
			}
			if (!column.nullable)
				append(" NOT NULL");
			if (column.defaultValue != null)
				append(" DEFAULT ").append(column.defaultValue);
			// identity / auto-increment clause as the dialect writes it
			if (column.identityClause != null && column.identityClause.length() > 0)
				append(" ").append(column.identityClause);
			if (column.primaryKey) {
				if (inlineKey)
					append(" PRIMARY KEY");
			} else if (column.unique)
				append(" UNIQUE");
		}
	}

	// ---------------------------------------------------------------- tables

	public void applyQueryNode(TableSource table) throws Exception {
		applyQueryNode(table, false);
	}

	// In a FROM list a schema-qualified table keeps its alias even when it equals the name: the
	// columns are qualified by that alias, which some databases (Derby) resolve only so.
	private void applyQueryNode(TableSource table, boolean from) throws Exception {
		SqlNodeVisitor hooks = hooks();
		String text = hooks == null ? null : hooks.printColumn(table);
		if (text != null) {
			append(text);
		} else if (table.hasNestedQuery()) {
			append("(");
			applyRowSet(table.getNestedQuery());
			append(")");
			if (table.getAlias() != null)
				append(" AS ").append(quote(table.getAlias()));
		} else if (table.hasParent()) {
			append("(");
			applyQueryNode(table.getParent(), from);
			append(")");
		} else {
			append(qualifiedName(table));
			if (table.hasAliasDifferentFromName() || from && table.getAlias() != null && !quote(table.getAlias()).equals(qualifiedName(table)))
				append(" AS ").append(quote(table.getAlias()));
		}
		if (table.hasFilter()) {
			Argument join = table.getFilter();
			append(" ").append(joinKeyword(join.getJoinType())).append(" ");
			applyQueryNode(join.getTarget(), from);
			if (join.getCondition() != null)
				append(" ON ").append(getSqlFromCondition(join.getCondition()));
		}
	}

	private String qualifiedName(TableSource table) {
		StringBuilder name = new StringBuilder();
		for (String part : new String[] { table.getSchema(), table.getTable(), table.getName() }) {
			if (part == null || part.length() == 0)
				continue;
			if (name.length() > 0)
				name.append('.');
			name.append(quote(part));
		}
		return name.toString();
	}

	private static String joinKeyword(JoinType type) {
		switch (type) {
			case LEFT: return "LEFT JOIN";
			case RIGHT: return "RIGHT JOIN";
			case FULL: return "FULL JOIN";
			case CROSS: return "CROSS JOIN";
			case NATURAL: return "NATURAL JOIN";
			default: return "INNER JOIN";
		}
	}

	// ---------------------------------------------------------------- expressions

	/** The select list: each item with its alias. */
	public void executeExpressions(CloneableList<NamedTypeBase> items) throws Exception {
		SqlNodeVisitor hooks = hooks();
		for (int i = 0; i < items.size(); i++) {
			NamedTypeBase item = items.get(i);
			if (i > 0)
				append(", ");
			String text = hooks == null ? null : hooks.printSelectItem(item);
			if (text != null) {
				append(text);
				continue;
			}
			applyNode(item);
			if (item.hasAlias() && !(item instanceof NotNullCriteria))
				append(" AS ").append(quote(item.getAlias()));
		}
	}

	/** The expressions of a list, without aliases. */
	public void prepareExpressions(CloneableList<NamedTypeBase> items) throws Exception {
		for (int i = 0; i < items.size(); i++) {
			if (i > 0)
				append(", ");
			applyNode(items.get(i));
		}
	}

	/** An assignment: left = right. */
	public void applyNodePair(AbstractNode left, AbstractNode right) throws Exception {
		applyNode(left);
		append(" = ");
		applyNode(right);
	}

	public void applyCondition(AbstractUpdateCommand condition) throws Exception {
		applyNode(condition);
	}

	// The value a SET item or a wrapping select item stands for.
	private static AbstractNode valueOf(NamedTypeBase item) {
		if (item instanceof NamedColumn && ((NamedColumn) item).getValueExpression() != null)
			return ((NamedColumn) item).getValueExpression();
		if (item instanceof WrappedColumn)
			return ((WrappedColumn) item).getWrappedNode();
		return item.getOwnerType();
	}

	private void applyNode(AbstractNode node) throws Exception {
		if (node == null) {
			append("NULL");
			return;
		}
		SqlNodeVisitor hooks = hooks();
		String text = hooks == null ? null : hooks.printExpression(node);
		if (text != null) {
			append(text);
		} else if (node instanceof AndCondition) {
			AndCondition and = (AndCondition) node;
			applyOperand(and.getLeft(), and.getOperator());
			append(and.getOperator() == LogicalOp.Or ? " OR " : " AND ");
			applyOperand(and.getRight(), and.getOperator());
		} else if (node instanceof ComparisonCondition) {
			applyComparison((ComparisonCondition) node);
		} else if (node instanceof ExistsSubqueryCondition) {
			append("EXISTS (");
			applyRowSet(((ExistsSubqueryCondition) node).getStatement());
			append(")");
		} else if (node instanceof BooleanExpressionWrapper) {
			append("NOT (");
			applyNode(((BooleanExpressionWrapper) node).getDelegate());
			append(")");
		} else if (node instanceof ArithmeticExpr) {
			ArithmeticExpr binary = (ArithmeticExpr) node;
			applyTerm(binary.getLeft());
			append(" ").append(binary.getSymbol()).append(" ");
			applyTerm(binary.getRight());
		} else if (node instanceof NamedValueRef) {
			applyValue((NamedValueRef) node);
		} else if (node instanceof SourceWrapper) {
			append("(");
			applyRowSet(((SourceWrapper) node).getSource());
			append(")");
		} else if (node instanceof NodeSequence) {
			AbstractNode[] items = ((NodeSequence) node).getNodes();
			append("(");
			for (int i = 0; i < items.length; i++) {
				if (i > 0)
					append(", ");
				applyNode(items[i]);
			}
			append(")");
		} else if (node instanceof NotNullCriteria) {
			TableSource table = ((NotNullCriteria) node).getSourceNode();
			if (table != null)
				append(tableQualifier(table)).append(".");
			append("*");
		} else if (node instanceof FunctionCallExpr) {
			applyFunction((FunctionCallExpr) node);
		} else if (node instanceof NamedColumn && ((NamedColumn) node).getValueExpression() == null) {
			NamedColumn column = (NamedColumn) node;
			if (column.getSourceNode() != null)
				append(tableQualifier(column.getSourceNode())).append(".");
			append(quote(column.getColumnName()));
		} else if (node instanceof NamedTypeBase && valueOf((NamedTypeBase) node) != null) {
			applyNode(valueOf((NamedTypeBase) node));
		} else {
			throw ErrorChainFactory.create(ErrorChainFactory.format("The expression {0} cannot be written as SQL.", node.getClass().getSimpleName()));
		}
	}

	// A column's table: its alias when it has one, else its qualified name.
	private String tableQualifier(TableSource table) {
		if (table.getAlias() != null && table.getAlias().length() > 0)
			return quote(table.getAlias());
		return qualifiedName(table);
	}

	// An operand of AND/OR: a condition of the other operator keeps its parentheses.
	private void applyOperand(AbstractNode operand, LogicalOp parent) throws Exception {
		boolean nested = operand instanceof AndCondition && ((AndCondition) operand).getOperator() != parent;
		if (nested)
			append("(");
		applyNode(operand);
		if (nested)
			append(")");
	}

	// An operand of an arithmetic operator: a nested one keeps its parentheses.
	private void applyTerm(AbstractNode operand) throws Exception {
		boolean nested = operand instanceof ArithmeticExpr;
		if (nested)
			append("(");
		applyNode(operand);
		if (nested)
			append(")");
	}

	private void applyComparison(ComparisonCondition comparison) throws Exception {
		SqlNodeVisitor hooks = hooks();
		String text = hooks == null ? null : hooks.printComparison(comparison);
		if (text != null) {
			append(text);
			return;
		}
		CompareOp op = comparison.getOperator();
		if (comparison.getLeft() == null && (op == CompareOp.TRUE || op == CompareOp.FALSE)) {
			append(op == CompareOp.TRUE ? "1 = 1" : "1 = 0");
			return;
		}
		applyNode(comparison.getLeft());
		append(" ").append(op == CompareOp.CUSTOM ? comparison.getCustomOperator() : comparison.getOperatorText());
		if (comparison.getQuantifier() != null)
			append(" ").append(comparison.getQuantifier());
		if (comparison.getRight() != null) {
			append(" ");
			AbstractNode right = comparison.getRight();
			// IN takes a list in parentheses even when it holds one value.
			boolean list = (op == CompareOp.IN || op == CompareOp.NOT_IN) && !(right instanceof NodeSequence) && !(right instanceof SourceWrapper);
			if (list)
				append("(");
			applyNode(right);
			if (list)
				append(")");
		}
		if (comparison.getEscape() != null)
			append(" ESCAPE ").append(getSqlFromNode(comparison.getEscape()));
	}

	private void applyFunction(FunctionCallExpr function) throws Exception {
		CloneableList<AbstractNode> args = function.getArguments();
		if ("CASE".equalsIgnoreCase(function.getName())) {
			// CASE [operand] WHEN w THEN t ... [ELSE e] END: the operand slot may be null.
			append("CASE");
			if (args.get(0) != null)
				append(" ").append(getSqlFromNode(args.get(0)));
			int i = 1;
			for (; i + 1 < args.size(); i += 2)
				append(" WHEN ").append(getSqlFromNode(args.get(i))).append(" THEN ").append(getSqlFromNode(args.get(i + 1)));
			if (i < args.size())
				append(" ELSE ").append(getSqlFromNode(args.get(i)));
			append(" END");
			return;
		}
		append(function.getName()).append("(");
		for (int i = 0; args != null && i < args.size(); i++)
			append(i > 0 ? ", " : "").append(getSqlFromNode(args.get(i)));
		append(")");
	}

	// A parameter is counted and written as the dialect's placeholder; a literal in SQL form.
	private void applyValue(NamedValueRef ref) {
		if (ref.hasLabel()) {
			parameterNames.add(ref.getLabel());
			append(ref.formatValue(options));
			return;
		}
		TypedValue value = ref.getValue();
		if (value == null || value.isNull()) {
			append("NULL");
			return;
		}
		String text = value.asString("");
		switch (value.getValueType()) {
			case NUMBER:
			case BOOLEAN:
				append(text);
				break;
			default:
				append("'").append(text.replace("'", "''")).append("'");
		}
	}

	// ---------------------------------------------------------------- to text

	// Writes through this writer into a fresh buffer and gives the text, keeping what was written.
	private interface Part {
		void write() throws Exception;
	}

	private String render(Part part) throws Exception {
		StringBuilder saved = sql;
		sql = new StringBuilder();
		try {
			part.write();
			return sql.toString();
		} finally {
			sql = saved;
		}
	}

	public String getSqlFromCommand(ResultNode node) throws Exception {
		return render(() -> applyCommand(node));
	}

	/** Column names as an INSERT lists them: a, b, c. */
	public String getSqlFromColumnNames(CloneableList<NamedTypeBase> columns) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < columns.size(); i++)
			text.append(i > 0 ? ", " : "").append(quote(columns.get(i).getLocalName()));
		return text.toString();
	}

	public String getSqlFromExpressions(CloneableList<NamedTypeBase> items) throws Exception {
		return render(() -> executeExpressions(items));
	}

	public String getSqlFromCondition(AbstractUpdateCommand condition) throws Exception {
		return render(() -> applyNode(condition));
	}

	public String getSqlFromNode(AbstractNode node) throws Exception {
		return render(() -> applyNode(node));
	}

	public String getSqlFromQueryNode(TableSource table) throws Exception {
		return render(() -> applyQueryNode(table));
	}

	/** A name with its arguments: name(a, b), or the bare name. */
	public String getSqlFromNameSpec(NameSpecPair spec) throws Exception {
		StringBuilder text = new StringBuilder();
		if (spec.getNamespace() != null && spec.getNamespace().length() > 0)
			text.append(quote(spec.getNamespace())).append('.');
		text.append(quote(spec.getName()));
		CloneableList<AbstractNode> args = spec.getSecondary();
		if (args != null && args.size() > 0)
			text.append('(').append(getSqlFromNodes(args)).append(')');
		return text.toString();
	}

	/** A table scope: the table it stands for, with its alias. */
	public String getSqlFromColumnScope(ColumnScope scope) throws Exception {
		return getSqlFromQueryNode(scope.toTableRef());
	}

	/** ORDER BY items: expression [DESC] [NULLS FIRST]. */
	public String getSqlFromResultColumns(CloneableList<ResultColumn> columns) throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < columns.size(); i++) {
			ResultColumn column = columns.get(i);
			if (i > 0)
				text.append(", ");
			text.append(getSqlFromNode(column.getExpression()));
			if (column.getAlias() == SortOrder.Desc)
				text.append(" DESC");
			if (column.isVisible())
				text.append(" NULLS FIRST");
		}
		return text.toString();
	}

	public String getSqlFromNodes(CloneableList<AbstractNode> nodes) throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < nodes.size(); i++)
			text.append(i > 0 ? ", " : "").append(getSqlFromNode(nodes.get(i)));
		return text.toString();
	}

	/**
	 * Escapes a name for the engine's own bracket quotes: a "]" inside it is doubled.
	 */
	public static String escape(String name) {
		return escape(name, "[", "]");
	}

	/**
	 * Escapes a name for the given quotes: each closing quote inside it is doubled, so the quoted
	 * name stays one identifier.
	 */
	public static String escape(String name, String open, String close) {
		if (name == null || close == null || close.length() == 0 || name.indexOf(close) < 0)
			return name;
		return name.replace(close, close + close);
	}

	public static String wrapName(String name, String open, String close) {
		return escape(name, open, close);
	}

	/**
	 * The name in the case the dialect stores unquoted identifiers in; no options keep it as it is.
	 */
	public static String resolve(String name, DatabaseInfo options) {
		return options == null ? name : options.resolveCase(name);
	}

	public static String resolveIdentifier(String name, DatabaseInfo options) {
		return resolve(name, options);
	}

	public static String resolveColumnName(String name, DatabaseInfo options) {
		return resolve(name, options);
	}
}
