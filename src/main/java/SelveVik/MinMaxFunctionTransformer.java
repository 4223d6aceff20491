package SelveVik;

import java.util.List;

/**
 * TransformMaxFunction / TransformMinFunction: for a source that cannot aggregate, a query whose
 * only select item is MAX(column) (or MIN) over one table, without GROUP BY, becomes the column
 * itself, its nulls left out, sorted descending (ascending for MIN) and limited to the first row:
 * SELECT MAX(c) AS m FROM t WHERE w becomes SELECT c AS m FROM t WHERE w AND c IS NOT NULL ORDER BY
 * c DESC LIMIT 1. (Over no rows the aggregate gives one NULL row, the rewrite none.)
 */
final class MinMaxFunctionTransformer extends ElementProcessor {

  // the schema is not needed: the rewrite reads only the query
  public MinMaxFunctionTransformer(OptionKey key, ConnectionView schema, SchemaLookup target, List<Exception> errors) {
    super(key, target, errors);
  }

  private String functionName() {
    return context == OptionKey.TransformMinFunction ? AggregateFunctionBase.AGG_MIN_FUNCTION : AggregateFunctionBase.AGG_MAX_FUNCTION;
  }

  @Override
  public void handle(ResultNode element, StatementScope scope) {
    SelectQuery query = (SelectQuery) element;
    FunctionCallExpr function = (FunctionCallExpr) query.createEntries().get(0);
    NamedColumn argument = (NamedColumn) function.getArguments().get(0);

    CloneableList<NamedTypeBase> columns = new CloneableList<NamedTypeBase>();
    columns.add(new NamedColumn(argument.getSourceNode(), argument.getLocalName(),
        function.hasAlias() ? function.getNamespace() : function.getLocalName()));
    query.attachEntries(columns);

    AbstractUpdateCommand notNull = new ComparisonCondition((AbstractNode) argument.clone(), CompareOp.IS_NOT,
        new NamedValueRef(TypedValue.nullValue()));
    AbstractUpdateCommand where = query.getFallback();
    query.attachFallback(where == null ? notNull : new AndCondition(where, LogicalOp.And, notNull));

    CloneableList<ResultColumn> order = new CloneableList<ResultColumn>();
    order.add(new ResultColumn((AbstractNode) argument.clone(),
        context == OptionKey.TransformMinFunction ? SortOrder.Asc : SortOrder.Desc, false, false));
    query.setRows(order);
    query.setLimit(new NamedValueRef(new TypedValue(java.sql.Types.INTEGER, Integer.valueOf(1), null)));
  }

  @Override
  protected boolean supports(ResultNode element) {
    if (!(element instanceof SelectQuery) || !hasNamedContent(element))
      return false;
    SelectQuery query = (SelectQuery) element;
    CloneableList<NamedTypeBase> items = query.createEntries();
    if (items.size() != 1 || !(items.get(0) instanceof FunctionCallExpr))
      return false;
    if (query.newColumns().size() > 0 || query.getLimit() != null || query.newParameters().size() > 0)
      return false;
    FunctionCallExpr function = (FunctionCallExpr) items.get(0);
    CloneableList<AbstractNode> args = function.getArguments();
    return StringUtil.equalsIgnoreCase(function.getLocalName(), functionName())
        && args != null && args.size() == 1 && args.get(0) instanceof NamedColumn
        && ((NamedColumn) args.get(0)).getParentType() == null;
  }
}
