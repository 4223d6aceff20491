/*
 * Rewrites a query's select-list entries so that wildcard references become explicit columns.
 * visit recurses into both sides of a CompositeSelect and walks the columns with ResultNodeWalker.
 * Then, only when the root has no condition and the statement is empty, it rebuilds the entry
 * list. A bare * fans out over the table sources collected with a JoinFilter, and qualified
 * references go through expandColumnRef. References named in the enclosing StatementScope are kept
 * as they are, and the new list replaces the old one through attachEntries.
 */
package SelveVik;

import java.util.HashMap;
import java.util.List;

/**
 * Expands wildcard column references ("*" and "table.*") in a select tree
 * to the columns they stand for.
 * <p>
 * Throws when an expansion yields an ambiguous column.
 */
final class ColumnExpansionVisitor extends ErrorTrappingHandler {
  /**
   * When false, simple-table references are not expanded and no table list is collected up front;
   * nested-query sources are still expanded.
   */
  private final boolean expandWildcards;

  //~ Constructors .............................................................

  public ColumnExpansionVisitor(ErrorTrappingHandler parent, List<Exception> errors) {
    this(parent, errors, false);
  }

  public ColumnExpansionVisitor(ErrorTrappingHandler parent, List<Exception> errors,
      boolean addWildCards) {
    super(parent, errors);
    expandWildcards = addWildCards;
  }

  //~ Methods ..................................................................

  private static final TableSourceFilter defaultResolver = new JoinFilter(false);

  /**
   * Appends what a reference stands for: nothing without a source node, each column of a non-empty
   * nested query, the non-pseudo columns of a simple table when a schema source exists and
   * expansion is on, or otherwise the reference itself.
   */
  private void expandColumnRef(
      NotNullCriteria col, CloneableList<NamedTypeBase> entries, SchemaLookup source,
      CloneableList<TableSource> tableScope)
      throws Exception {
    if (null == col.getSourceNode()) {
      return;
    } else if (col.getSourceNode().hasNestedQuery() && !col.getSourceNode().getNestedQuery().isEmpty()) {
      CloneableList<NamedTypeBase> temp = col.getSourceNode().getNestedQuery().createEntries();
      CloneableList<NamedTypeBase> uniqueEntries = new CloneableList<NamedTypeBase>();

      // A non-empty filtered list raises the ambiguity error naming the first entry's namespace,
      // so no nested-query columns are added in that case.
      SqlTypes.filterInto(temp, uniqueEntries, new DuplicateColumnFilter());
      if (uniqueEntries.size() > 0) {
        throw SqlExceptions.toSqlException((new ErrorDetails.Builder())
            .setCode(0)
            .setCategory(ErrorCategory.SQL)
            .setFormattedMessage("Column '{0}' is ambiguous.",
            new Object[] { uniqueEntries.get(0).getNamespace() })
            .putProperty("exception.code", "Column Ambiguous Exception")
            .buildWithDefaultCategory());
      } else {
        for (int d = 0; d < temp.size(); d++) {
          NamedTypeBase base = temp.get(d);
          entries.add(new NamedColumn(col.getSourceNode(), base.getNamespace()));
        }
      }
      return;
    } else if (col.getSourceNode().isSimple() && null != source && expandWildcards) {
      TableSource table = col.getSourceNode();

      // Replaces the reference's table with the collected source of the same alias
      // (case-insensitive), so schema, table and name come from that entry; a null tableScope
      // skips the search.
      for (int n = 0; null != tableScope && n < tableScope.size(); n++) {
        TableSource scoped = tableScope.get(n);

        if (StringUtil.equalsIgnoreCase(table.getAlias(), scoped.getAlias())) {
          table = scoped;
          break;
        }
      }
      ColumnDescriptor[] columns = source.getColumns(table.getSchema(),
          table.getTable(), table.getName());

      for (int e = 0; e < columns.length; e++) {
        // Columns whose IsPseudoColumn extra parses as true are left out; the parse defaults to
        // false.
        if (!StringUtil.parseBooleanStrict(
            columns[e].getExtra("IsPseudoColumn"), false)) {
          entries.add(new NamedColumn(col.getSourceNode(), columns[e].getColumnName()));
        }
      }
    } else {
      entries.add(col);
    }
  }

  @Override
  public void visit(
      ResultNode tree,
      SchemaLookup source,
      StatementScope context)
      throws Exception {
    // composite statements: expand each side
    if (tree instanceof CompositeSelect) {
      visit(((CompositeSelect) tree).getLeftSource(), source, context);
      visit(((CompositeSelect) tree).getRightSource(), source, context);
      return;
    }

    // walk the columns first
    ResultNodeWalker checker = new ResultNodeWalker(this, errors, source, context);

    checker.walkColumns(tree);

    // Any tree that is not composite is cast to SelectQuery here.
    SelectQuery statement = (SelectQuery) tree;

    if (null == tree.getRoot() || null == tree.getRoot().getCondition()) {
      // A statement that is not empty keeps its entries untouched.
      if (statement.isEmpty() == false) {
        return;
      }

      // lookup table or join names for table.* expansions
      CloneableList<TableSource> statements = null;
      // Collected eagerly only when expanding; a bare * below collects them lazily if the list is
      // still null.
      if (expandWildcards) {
        statements = SqlTypes.collectStatementsWith(tree,
            defaultResolver);
      }

      // set the attached list as the entries to evaluate, and
      // a second list to contain any changes
      CloneableList<NamedTypeBase> entries = tree.createEntries();
      int total = entries.size();
      CloneableList<NamedTypeBase> newEntries = new CloneableList<NamedTypeBase>();

      // The counter advances once per entry on every path, and entries that are not
      // NotNullCriteria pass through unchanged.
      for (int c = 0; c < total;) {
        NamedTypeBase col = entries.get(c);

        if (!(col instanceof NotNullCriteria)) {
          c++;
          newEntries.add(col);
          continue;
        } else if (null == col.getSourceNode()) {
          // * = we may need to expand to _all_ tables and members
          if (null == statements) {
            statements = SqlTypes.collectStatementsWith(tree,
                defaultResolver);
          }
          int stmtCount = statements.size();

          // no joins, just copy the naked *
          if (0 == stmtCount) {
            newEntries.add(col);
            c++;
            continue;
          } else {
            // Each source gets its own NotNullCriteria: sources outside the enclosing scope expand
            // to their columns, and in-scope ones stay as table.*, except that a single in-scope
            // source becomes a bare *; for example, FROM a JOIN b with neither in scope yields a's
            // columns, then b's.
            for (int i = 0; i < stmtCount; i++) {
              TableSource stmt = statements.get(i);
              NotNullCriteria top = new NotNullCriteria(stmt);

              // expand only tables that are not in the enclosing scope
              if (ConditionUtils.isInScope(stmt.getName(), context) == false) {
                expandColumnRef(top, newEntries, source, null);
              } else {
                // if there is only one
                if (1 == stmtCount) {
                  // just copy the naked *
                  newEntries.add(new NotNullCriteria());
                } else {
                  newEntries.add(top);
                }
              }
            }
          }
        } else {
          // qualified reference: expand it unless it is in the enclosing scope
          if (!ConditionUtils.isInScope(col.getSourceNodeName(), context)) {
            // The collected sources are passed as the table scope so that the reference's alias
            // resolves to its full source.
            expandColumnRef((NotNullCriteria) col, newEntries,
                source, statements);
          } else {
            newEntries.add(col);
          }
        }
        c++;
      }
      // The rebuilt list replaces the statement's entries even when nothing was expanded.
      statement.attachEntries(newEntries);
    }
  }

  //~ Inner Classes ............................................................

  class DuplicateColumnFilter<T extends NamedTypeBase>
      implements RowMatcher<T> {
    /**
     * Names seen by this filter instance; the keys are case-sensitive.
     */
    private HashMap<String, String> usedNames = new HashMap<String, String>();

    // returns -1 unless the name was already seen, then 0
    @Override
    public int test(T column) {
      // Returns -1 for a null column, a null namespace or a first sighting, and 0 for a repeated
      // namespace.
      int result = -1;

      if (null == column) {
        return result;
      } else if (null == column.getNamespace()) {
        return result;
      }
      if (usedNames.containsKey(column.getNamespace())) {
        result = 0;
      } else {
        usedNames.put(column.getNamespace(), column.getNamespace());
      }
      return result;
    }
  }
}
