package SelveVik;

import java.util.List;

/**
 * ConstantInGroupBy: takes the constant items (literals) out of a GROUP BY. A constant does not
 * split the rows into groups, and many sources refuse a literal in GROUP BY.
 */
final class ConstantInGroupByRule extends ElementProcessor {

  public ConstantInGroupByRule(SchemaLookup target, List<Exception> errors, OptionKey key) {
    super(key, target, errors);
  }

  @Override
  public void handle(ResultNode element, StatementScope context) {
    CloneableList<AbstractNode> groupBy = ((BoundedRowSet) element).newColumns();
    for (int i = groupBy.size() - 1; i >= 0; i--) {
      AbstractNode item = groupBy.get(i);
      if (item != null && item.isConstant())
        groupBy.remove(i);
    }
  }

  @Override
  protected boolean supports(ResultNode element) {
    return hasNamedContent(element) && ((BoundedRowSet) element).newColumns() != null
        && ((BoundedRowSet) element).newColumns().size() > 0;
  }
}
