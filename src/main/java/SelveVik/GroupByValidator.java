/*
 * Registers under OptionKey.EmptyGroupBy and, for each statement that has named content and
 * exactly one new column, runs a SelectTreeVisitor with the processor's target and the parent
 * scope.
 */
package SelveVik;

import java.util.List;

/** Applies the EmptyGroupBy processing to statements whose column list
    has exactly one entry.
 **/
public final class GroupByValidator extends ElementProcessor {

  //~ Constructors .............................................................

  public GroupByValidator(SchemaLookup source, List<Exception> errors) {
    super(OptionKey.EmptyGroupBy, source, errors);
  }

  //~ Methods ..................................................................

  @Override
  public void handle(ResultNode stmt, StatementScope parentScope) {
    SelectTreeVisitor checker = new SelectTreeVisitor(null, errors);

    checker.runWithFallback(stmt, target, parentScope);
  }

  @Override
  protected boolean supports(ResultNode stmt) {
    // A null column list, or zero or several columns, rejects the statement; named-content
    // statements are cast to BoundedRowSet.
    return hasNamedContent(stmt) &&
        null != ((BoundedRowSet) stmt).newColumns() &&
        ((BoundedRowSet) stmt).newColumns().size() == 1;
  }
}
