/*
 * Produces column descriptions for criteria expressions. Function calls, equality conditions and
 * wrapped columns are typed by converting them and evaluating them against the session's tables.
 * Literals are typed from their own SQL type. Any other expression is looked up by name in the
 * per-table column lists. The converter, evaluation context and root table are built once in the
 * constructor and reused by every call.
 */
package SelveVik;

import java.util.Hashtable;
import java.sql.Types;

/**
 * A criteria resolver that describes the columns referenced by criteria expressions.
 */
public class RequestRouter extends CriteriaResolver
{
	private ResultNode session;
	private TableSource rootNode;
	private Hashtable<String, ColumnList> handlers;
	private ExpressionConverter converter;
	private EvalContext evaluator;
	private boolean allowFallback;

	/**
	 * Constructs the resolver.
	 *
	 * @param config connection properties.
	 * @param session current session.
	 * @param handlers known columns, keyed by lower-case table name.
	 * @param allowFallback when true, unknown columns of a known table resolve to a default column description.
	 */
	public RequestRouter(DatabaseMetaDataImpl config, ResultNode session, Hashtable<String, ColumnList> handlers, boolean allowFallback)
	{
		this.session = session;
		this.handlers = handlers;
		converter = new ExpressionConverter();
		rootNode = session.getRoot();
		// The evaluator gets the same session, root table and column map, so evaluated expressions
		// see the same tables as the name lookup.
		evaluator = new DefaultEvalContext(config, session, rootNode, handlers);
		this.allowFallback = allowFallback;
	}

	/**
	 * Resolves the column description for the specified expression.
	 *
	 * @param owner the current table.
	 * @param indicator the expression to describe.
	 * @return the resolved column description, or {@code null}.
	 * @exception Exception if the resolution fails.
	 */
	@Override
	public ColumnDescriptor resolveCriteria(TableSource owner, NamedTypeBase indicator) throws Exception
	{
		// The specific expression types are tried first; anything else is treated as a column
		// reference and resolved by name.
		if (indicator instanceof FunctionCallExpr) {
			return buildFunctionResult((FunctionCallExpr)indicator);
		}
		if (indicator instanceof EqualityCondition) {
			return buildEqualityResult((EqualityCondition)indicator);
		}
		if (indicator instanceof ExpressionWrapper) {
			return buildLiteralResult((ExpressionWrapper)indicator);
		}
		if (indicator instanceof WrappedColumn) {
			return buildWrappedColumnResult((WrappedColumn)indicator);
		}
		return resolveCachedResult(owner, indicator);
	}

	private ColumnDescriptor buildLiteralResult(ExpressionWrapper indicator) throws Exception
	{
		TypedValue object = indicator.getValue();
		// Size, precision and scale all come from the default type-size table for the literal's
		// SQL type; the descriptor carries no catalog, schema or table.
		int vendor = TypeSizeProvider.defaultInstance.getDefaultColumnSize(object.getSqlType());
		int size = TypeSizeProvider.defaultInstance.getPrecision(object.getSqlType());
		int digs = TypeSizeProvider.defaultInstance.getScale(object.getSqlType());
		return new ColumnDescriptor(-1, "", "", null, null, indicator.getLocalName(), indicator.getNamespace(), object.getSqlType(), 0, vendor, size, digs, false, false, false, true, true, false, false, null, null, null);
	}

	private ColumnDescriptor buildEqualityResult(EqualityCondition indicator) throws Exception
	{
		return buildGenericResult(indicator);
	}

	private ColumnDescriptor buildWrappedColumnResult(WrappedColumn indicator) throws Exception
	{
		return buildGenericResult(indicator);
	}

	private ColumnDescriptor buildFunctionResult(FunctionCallExpr indicator) throws Exception
	{
		return buildGenericResult(indicator);
	}

	private ColumnDescriptor buildGenericResult(NamedTypeBase indicator) throws Exception
	{
		ExpressionResolver expr = converter.apply(indicator);
		Location result = expr.resolve(evaluator);
		// The evaluated data type goes through ErrorCodeMapper.toVendor before it is stored in the
		// descriptor.
		return new ColumnDescriptor(-1, "", "", null, null, indicator.getLocalName(), indicator.getNamespace(), ErrorCodeMapper.toVendor(result.dataType), 0, result.columnSize, result.precision, result.scale, false, false, false, true, true, false, false, null, null, null);
	}

	private ColumnDescriptor resolveCachedResult(TableSource owner, NamedTypeBase indicator) throws Exception
	{
		TableSource realNode = null;
		// The table comes from the expression's own source alias, then the caller's table, then
		// the root; an alias the session cannot find returns null.
		if (indicator.getSourceNode() != null) {
			realNode = session.findTable(indicator.getSourceNode().getAlias());
		} else if (owner != null) {
			realNode = session.findTable(owner.getAlias());
		} else {
			realNode = rootNode;
		}
		if (realNode == null) {
			return null;
		}
		String tn = realNode.getDisplayName();
		// Column lists are keyed by lower-case table name, so the display name is lowered before
		// the lookup.
		String key = tn.toLowerCase();
		if (handlers.containsKey(key)) {
			ColumnList rs = handlers.get(key);
			String fieldName = indicator.getLocalName();
			if (rs != null && rs.containsColumn(fieldName)) {
				ColumnDescriptor cd = rs.getColumn(fieldName);
				// For a read-only session, a new descriptor is built from the cached one instead
				// of returning the cached instance, and several of its flags are set differently.
				if (session != null && session.isReadOnly()) {
					return new ColumnDescriptor(-1, cd.getCatalog(), cd.getSchema(), cd.getTable(), cd.getColumnName(), cd.getDataType(), 0, cd.getSize(), cd.getColumnSize(), cd.getPrecision(), false, false, false, true, false, false, false, cd.getRemarks(), cd.getDefaultValue(), NameValueUtil.toPairs((StringLookup)cd));
				}
				return cd;
			} else if (allowFallback) {
				// When fallback is allowed, an unknown column of a known table becomes VARCHAR of
				// size 2000; a table with no entry in the map returns null.
				ColumnDescriptor cd = new ColumnDescriptor(-1, "", "", tn, fieldName, Types.VARCHAR, 0, 2000, 0, 0, false, false, false, true, true, false, false, null, null, null);
				return cd;
			}
		}
		return null;
	}
}
