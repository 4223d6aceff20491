package SelveVik;

/**
 * StrExprOrderBy: for sources that cannot sort by an expression, an ORDER BY item that is an
 * expression (not a column or a position) and is written the same as a select item is replaced
 * by that item's position (SELECT a || b FROM t ORDER BY a || b becomes ORDER BY 1). Other items
 * are left as they are.
 */
public class QueryNodeFilter extends StatementRewriter {

	public boolean rewriteSortItem(SqlStatement stm) throws Exception {
		return walkStatement(stm);
	}

	@Override
	protected ResultColumn rewriteSortItem(ResultColumn node) throws Exception {
		if (node == null || clauseType != ClauseType.ORDERBY || currentElement == null) {
			return super.rewriteSortItem(node);
		}
		AbstractNode expr = node.getExpression();
		// a column or a constant (a position) is sorted by as it is
		if (expr == null || expr instanceof NamedValueRef
				|| (expr instanceof NamedColumn && ((NamedColumn) expr).getParentType() == null)) {
			return node;
		}
		DatabaseDriver dialect = DatabaseDriver.createDefault();
		String text = dialect.getSqlFromNode(expr);
		CloneableList<NamedTypeBase> items = currentElement.createEntries();
		for (int i = 0; i < items.size(); i++) {
			AbstractNode itemExpr = selectExpression(items.get(i));
			if (itemExpr != null && StringUtil.equalsIgnoreCase(dialect.getSqlFromNode(itemExpr), text)) {
				return new ResultColumn(new NamedValueRef(ValueType.NUMBER, String.valueOf(i + 1)),
						node.getAlias(), node.isVisible(), node.isSortable());
			}
		}
		return node;
	}

	// the expression of a select item without its alias, or null for a plain column
	private static AbstractNode selectExpression(NamedTypeBase item) {
		if (item instanceof FunctionCallExpr) {
			return new FunctionCallExpr(item.getLocalName(), ((FunctionCallExpr) item).getArguments());
		}
		if (item instanceof NamedColumn) {
			return item.getParentType();
		}
		return null;
	}
}
