/*
 * Represents a SQL function call inside a query expression tree. create picks a specialised
 * subclass or this generic form, bindColumn resolves the function against its bound arguments and
 * reports the result column, and evaluate computes the value for each row. ContextWrapper lets
 * column references inside the arguments resolve against the arguments' own select items before
 * the outer context, and ContextAdapter presents the evaluation context to the compiled function.
 * bindColumn must run before evaluate, because it stores the resolved location in the adapter that
 * evaluate passes on.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class SqlFunctionExpression extends NodeBinding {

	private final ExpressionResolver functionBuilder;
	/**
	 * The row limit is kept only on the root expression; setEnd forwards it to the parent
	 * otherwise.
	 */
	private int rowLimit = Integer.MAX_VALUE;
	protected String alias;
	private final EvalContext context;
	private final FunctionCallContext evaluatorFactory;

	/**
	 * Dispatches on the call's name: "_ROW_NUMBER_" and "CASE" are compared ignoring case, names
	 * listed in JsonFunction.functionNames get JsonFunction, and anything else gets the generic
	 * class. An EqualityCondition becomes a SubqueryNode, and any other node gives null.
	 */
	public static FlagHolder create(AbstractNode query, ConnectionContext host, SqlExpression parent) throws Exception {
		if (query instanceof FunctionCallExpr) {
			var functionNode = (FunctionCallExpr) query;
			String functionName = functionNode.getFunctionName();
			var resolver = ExpressionConverter.INSTANCE.apply(functionNode);
			var evalContext = host.getHost();
			SqlFunctionExpression fn;
			if (StringUtils.equalsIgnoreCase(functionName, "_ROW_NUMBER_")) {
				fn = new RowNumberExpression(functionNode, resolver, parent, evalContext);
			} else if (StringUtils.contains(JsonFunction.functionNames, functionName)) {
				fn = new JsonFunction(functionNode, functionName, resolver, parent, evalContext);
			} else if (StringUtils.equalsIgnoreCase(functionName, "CASE")) {
				fn = new CaseFunctionExpression(functionNode, resolver, parent, evalContext);
			} else {
				fn = new SqlFunctionExpression(functionNode, resolver, functionName, parent, evalContext);
			}
			return fn;
		} else if (query instanceof EqualityCondition) {
		     var caseExpression = (EqualityCondition)query;
		     return new SubqueryNode(caseExpression, parent);
		}
		return null;
	}

	public SqlFunctionExpression(FunctionCallExpr query, ExpressionResolver builder, String functionName, SqlExpression parent, EvalContext ctx) {
		super(query, functionName, parent);
		// The alias falls back to the function name when the query gives none.
		alias = query.getAlias();
		if (StringUtils.isEmpty(alias)) {
			alias = functionName;
		}
		this.context = ctx;
		evaluatorFactory = new ContextAdapter(ctx);
		functionBuilder = builder;
		// A call with no arguments gets a NullArgument placeholder child, which evaluate skips, so
		// the function is still invoked with an empty argument array.
		if (query.getArguments().size() == 0) {
			replaceChild(null, new NullArgument(this));
		}
	}

	/**
	 * Used for named references: the alias comes from the namespace, or else the local name. The
	 * resolver, context and adapter stay null, and bindColumn and evaluate dereference them.
	 */
	public SqlFunctionExpression(NamedTypeBase query, SqlExpression parent) {
		super(query, query.getLocalName(), parent);
		this.alias = query.getNamespace();
		if (StringUtils.isEmpty(alias)) {
			alias = query.getLocalName();
		}
		functionBuilder = null;
		context = null;
		evaluatorFactory = null;
	}

	@Override
	protected ResultColumnInfo bindColumn(QueryExecutionContext connection) throws Exception {
		for (var child : getChildren()) {
			child.accept(connection);
		}
		var wrapper = new ContextWrapper(context, getChildren());
		Location location = functionBuilder.resolve(wrapper);
		evaluatorFactory.setContext(location);
		return new ResultColumnInfo(-1, "", "", null, null, toSql(), alias, ErrorCodeMapper.toVendor(location.dataType), 0, location.columnSize, location.precision, location.scale, false, false, false, true, true, false, false, null, null, null);
	}

	@Override
	public void setEnd(int end) {
		// Only the root of the expression tree stores the limit, so getEnd on a non-root node
		// returns Integer.MAX_VALUE.
		if (getParent() != null) {
			getParent().setEnd(end);
		} else {
			rowLimit = end;
		}
	}

	@Override
	public int getEnd() {
		return rowLimit;
	}

	@Override
	protected TreeNode2 evaluateWithState(ElementList elements, ResultColumnInfo column) throws Exception {
		return evaluate(elements, column, false);
	}

	@Override
	protected TreeNode2 evaluateDirectWithState(ElementList elements, ResultColumnInfo column) throws Exception {
		return evaluate(elements, column, true);
	}

	/**
	 * all picks evaluateAll instead of evaluate for every argument. The function is compiled from
	 * the context on each call and invoked with the adapter and the argument values in child
	 * order.
	 */
	protected TreeNode2 evaluate(ElementList elements, ResultColumnInfo column, boolean all) throws Exception {
		var resolvedArgs = new ArrayList<>();
		var children = getChildren();
		for (int i = 0; i < children.size(); i++) {
			var argumentNode = children.get(i);
			if (!(argumentNode instanceof NullArgument)) {
				resolvedArgs.add(evaluateArgument(i, elements, argumentNode, all));
			}
		}
		var function = functionBuilder.compile(context);
		var value = function.invoke(evaluatorFactory, resolvedArgs.toArray());
		// For results of these seven function classes, the value is read again through the client
		// accessor at the column's type and scale before it is wrapped.
		if (function instanceof AbsSqlFunction || function instanceof ExprFunction || function instanceof GreatestSqlFunction || function instanceof IsNullFunction || function instanceof LeastFunction || function instanceof ModuloFunction || function instanceof PowerFunction) {
			value = context.getClientAccessor().readIndexed(value, column.getDataType(), column.getScale(), null);
		}
		// Case sensitivity comes from the node's own context, not from the evaluation context.
		return new BaseNode2(value, column.getDataType(), getContext().isCaseSensitive());
	}

	/**
	 * A null result node gives a null argument value.
	 */
	protected Object evaluateArgument(int i, ElementList elements, FlagHolder arg, boolean all) throws Exception {
		TreeNode2 data = evaluateExpression(arg, elements, all);
		if (data != null) {
			return data.getData();
		}
		return null;
	}

	protected TreeNode2 evaluateExpression(FlagHolder arg, ElementList elements, boolean all) throws Exception {
		if (all) {
			return arg.evaluateAll(elements);
		}
		return arg.evaluate(elements);
	}

	protected EvalContext getEvalContext() {
		return context;
	}

	/** The function's name as written in the call. */
	@Override
	public String getName() {
		return getExpression().getLocalName();
	}

	/**
	 * Forwards every call to the wrapped context except resolveColumn.
	 */
	class ContextWrapper extends EvalContext {
		private final EvalContext base;
		private final List<FlagHolder> args;

		public ContextWrapper(EvalContext ctx, List<FlagHolder> args) {
			this.base = ctx;
			this.args = args;
		}

		@Override
		public ConnectionView getMetadataSource() {
			return base.getMetadataSource();
		}

		@Override
		public ValueAccessor getClientAccessor() {
			return base.getClientAccessor();
		}

		@Override
		public ValueAccessor getServerAccessor() {
			return base.getServerAccessor();
		}

		@Override
		public SqlTypeConverter getConverter() {
			return base.getConverter();
		}

		@Override
		public Callback2 getCallback() {
			return base.getCallback();
		}

		@Override
		public ColumnDescriptor resolveColumn(NamedTypeBase query) throws Exception {
			// The namespace acts as the alias, and the source node's name, when present, acts as
			// the property; a match among the arguments wins over the wrapped context.
			var col = findColumn(args, query.getNamespace(), query.getSourceNode() == null ? null : query.getSourceNode().getName());
			return col != null ? col : base.resolveColumn(query);
		}

		@Override
		public Routine resolveFunction(FunctionCallExpr query) throws Exception {
			return base.resolveFunction(query);
		}

		@Override
		public boolean isAcceptDateTimeString() {
			return base.isAcceptDateTimeString();
		}

		@Override
		public Hashtable<String, Object> getSpecialValues() {
			return base.getSpecialValues();
		}

		@Override
		public Object get(String key) {
			return base.get(key);
		}

		@Override
		public void put(String key, Object value) {
			base.put(key, value);
		}

		/**
		 * Depth-first search; the first non-aggregate SelectItem whose alias matches, and whose name
		 * matches when a property is given, wins.
		 */
		private ResultColumnInfo findColumn(List<FlagHolder> childFields, String key, String property) {
			for (var arg : childFields) {
				for (var select : arg.getChildArray()) {
					var child = select.getChildren();
					if (child != null) {
						var id = findColumn(child, key, property);
						if (id != null) {
							return id;
						}
					} else {
						if ((select instanceof SelectItem) && !select.isAggregate()) {
							if (StringUtils.equalsIgnoreCase(select.getAlias(), key)) {
								if (StringUtils.isEmpty(property) || StringUtils.equalsIgnoreCase(select.getName(), property)) {
									var clm = select.getRange(-1, 0);
									return clm;
								}
							}
						}
					}
				}
			}
			return null;
		}

	}

	/**
	 * Placeholder child standing for a NULL literal: binding does nothing, both evaluation paths
	 * return StatusCode.NULL_VALUE, and a copy is a fresh placeholder under the same parent.
	 */
	class NullArgument extends AliasedTable {
		public NullArgument(SqlExpression parent) {
			super(new NamedValueRef(ValueType.NULL, null), parent, null);
		}

		@Override
		public void accept(QueryExecutionContext visitor) throws Exception {
		}

		@Override
		public TreeNode2 evaluate(ElementList elements) throws Exception {
			return StatusCode.NULL_VALUE;
		}

		@Override
		public TreeNode2 evaluateAll(ElementList elements) throws Exception {
			return StatusCode.NULL_VALUE;
		}

		@Override
		protected AbstractSelectItem copyInstance() throws Exception {
			return new NullArgument(getParent());
		}
	}

	/**
	 * Exposes an EvalContext through the QueryEngineSettings interface; the connection info must
	 * be a ConnectionContext.
	 */
	static class ContextAdapter extends QueryEngineSettings {
		private final EvalContext context;

		public ContextAdapter(EvalContext context) {
			// The metadata source must be a DatabaseMetaDataImpl; any other type fails this cast
			// with a ClassCastException.
			super((DatabaseMetaDataImpl) context.getMetadataSource());
			this.context = context;
		}

		/**
		 * Each getter maps one adapter role to its context counterpart: bindings to metadata,
		 * source info to the callback, left and right to the client and server accessors, and
		 * format to the converter.
		 */
		@Override
		public ConnectionView getBindings() {
			return context.getMetadataSource();
		}

		@Override
		public Callback2 getSourceInfo() {
			return context.getCallback();
		}

		@Override
		public ValueAccessor getLeftInfo() {
			return context.getClientAccessor();
		}

		@Override
		public ValueAccessor getRightInfo() {
			return context.getServerAccessor();
		}

		@Override
		public SqlTypeConverter getFormat() {
			return context.getConverter();
		}
	}
}
