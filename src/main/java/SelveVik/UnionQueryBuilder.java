/*
 * Binds a UNION node (a CompositeSelect) by overriding steps of SelectBinder. bindSelectItems
 * checks that both sides return the same number of expressions, then creates a NotNullCriteria
 * over the first table source, keeps it in currentQuery, and binds each resolved select item.
 * getSourceSelect returns currentQuery in a one-item list, and creates an empty NotNullCriteria if
 * bindSelectItems has not yet set one. Source rows and derived tables are not bound here,
 * getSourceColumns yields null, and resolveTable returns its input unchanged.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implementation of binder used to assemble queries that appear on each side of a UNION
 * operator
 */

public class UnionQueryBuilder extends SelectBinder
  {
    private NamedTypeBase currentQuery;

    UnionQueryBuilder(QueryExecutionContext resource, DataAccessModel seshState, ResultNode node,
                      TreeNode<QueryExecutionContext> analyser)
      {
        super(resource, seshState, node, analyser);
      }

    @Override
    protected void bindSelectItems(CloneableList<NamedTypeBase> items, ArrayList<TableSource> doms)
      throws Exception
      {
        CompositeSelect startNode = (CompositeSelect)getNode();
        CloneableList thisSet = startNode.getLeftSource().getRows();
        CloneableList nextSet = startNode.getRightSource().getRows();
        // The count check runs only when both sides have row lists. For example, 3 expressions
        // against 2 raises the SQL error, while a null list on either side skips the check.
        if (thisSet != null && nextSet != null && thisSet.size() != nextSet.size())
          throw SqlExceptions
                          .toSqlException(new ErrorDetails(393217,
                                                                  "Queries combined using a UNION operator must have an equal number of expressions in their target lists"));
        // doms must not be empty, since the first source is read without a check and
        // ArrayList.get(0) throws on an empty list.
        TableSource domain = doms.get(0);
        NotNullCriteria notNull = new NotNullCriteria(domain);
        currentQuery = notNull;
        NestedQuery children = new NestedQuery(0, notNull.getLocalName(), domain);
        Iterator iter = resolveSelectItems(children, null, null, false, doms).iterator();
        while (iter.hasNext())
          {
            SelectItem item = (SelectItem)iter.next();
            bindColumn(item, doms);
          }
      }

    @Override
    protected TableSource evaluateRoot(ResultNode node)
      {
        // Falls back to the right-hand query's root when the base finds none.
        TableSource path = super.evaluateRoot(node);
        if (path == null)
          {
            CompositeSelect source = (CompositeSelect)node;
            path = source.getRightSource().getRoot();
          }
        return path;
      }

    @Override
    protected CloneableList<AbstractNode> getSourceColumns(ResultNode node)
      throws Exception
      {
        return null;
      }

    @Override
    protected CloneableList<ResultColumn> getSourceOrder(ResultNode node) throws Exception
      {
        CompositeSelect source = (CompositeSelect)node;
        return source.getRows();
      }

    @Override
    protected void bindSourceRows(ResultNode node, ArrayList<TableSource> doms)
      throws Exception
      {
      }

    @Override
    protected CloneableList<NamedTypeBase> getSourceSelect(ResultNode node) throws Exception
      {
        CloneableList statements = new CloneableList();
        if (currentQuery == null)
          currentQuery = new NotNullCriteria();
        statements.add(currentQuery);
        return statements;
      }

    @Override
    protected TableSource resolveTable(ResultNode node, TableSource table)
      {
        return table;
      }

    @Override
    protected void bindDerivedTables(ArrayList<TableSource> doms)
      {
      }

    @Override
    protected void bindSourceColumns(ResultNode node, SessionApi data) throws Exception
      {
        // Copies the union's ORDER BY and its column list onto the session data.
        CompositeSelect sourceItem = (CompositeSelect)node;
        data.setOrderBy(sourceItem.getOrderBy());
        data.setColumns(sourceItem.getColumns());
      }
  }
