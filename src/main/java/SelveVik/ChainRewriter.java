/*
 * Rewrites column references that lack a source table so that each one points at a concrete
 * TableSource from the query's join structure. rewriteSelect pushes each table source onto frames
 * while its nested query and parent are walked, and rebuilds the node through its builder when a
 * part changes. rewriteCondition records the comparison being walked, so rewriteExpression can see
 * the column on its other side. For an unbound column, rewriteExpression gathers candidate sources
 * along the filter chain from the root to the current frame, then picks the latest one that
 * differs from the peer's source and, when a connection was given, has a column of that name.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Stack;

final class ChainRewriter extends StatementRewriter
{
  /**
   * Source of the table column lists. When it is null, candidates are not checked for the column
   * name.
   */
  private ProviderConnection resolver;
  /**
   * Set only while a comparison is being rewritten, and reset in finally so an exception cannot
   * leave a stale peer.
   */
  private ComparisonCondition currentBinary;
  /**
   * Table sources entered by rewriteSelect. The top one is the reference point for unbound
   * columns.
   */
  private Stack<TableSource> frames;

  public ChainRewriter(ProviderConnection ctx)
  {
    resolver = ctx;
    frames = new Stack<TableSource>();
  }

  @Override
  protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand node) throws Exception
  {
    if (node instanceof ComparisonCondition)
    {
      try
      {
        currentBinary = (ComparisonCondition)node;
        return super.rewriteCondition(node);
      }
      finally
      {
        currentBinary = null;
      }
    }

    return super.rewriteCondition(node);
  }

  @Override
  protected TableSource rewriteSelect(TableSource node) throws Exception
  {
    if (node == null)
      return node;

    frames.push(node);
    TableSource pushed = node;

    if (node.hasNestedQuery())
    {
      try
      {
        walkElement(node.getNestedQuery());
      }
      finally
      {
        // Unwind the frames pushed while walking, down to this node.
        while (frames.size() > 0)
        {
          TableSource last = frames.peek();

          // A frame with this node's alias also stops the unwinding, because rebuilt nodes are new
          // objects that only share the alias.
          if (last == node || (node.getAlias() != null && StringUtil.equalsNullSafe(last.getAlias(), node.getAlias())))
            break;

          frames.pop();
        }
      }
    }

    if (node.hasParent())
    {
      try
      {
        TableSource left = node.getParent();
        TableSource rewritten = rewriteSelect(left);

        // Nodes are never changed in place: any rewritten part yields a new TableSource that
        // copies every other field.
        if (left != rewritten)
          node = TableSource.builderOf(node.getSchema(), node.getTable(), node.getName())
          .setAlias(node.getAlias())
          .setFilter(node.getFilter())
          .setParent(rewritten)
          .setNestedQuery(node.getNestedQuery())
          .setValue(node.getValue())
          .setAppliedFunction(node.getAppliedFunction())
          .setCondition(node.getCondition())
          .build();
      }
      finally
      {
        // Compares with pushed rather than node, because node may already be a rebuilt copy that
        // was never on the stack.
        while (frames.size() > 0)
        {
          TableSource last = frames.peek();

          if (last == pushed || (node.getAlias() != null && StringUtil.equalsNullSafe(last.getAlias(), node.getAlias())))
            break;

          frames.pop();
        }
      }
    }

    if (node.hasFilter())
    {
      Argument arg = node.getFilter();
      Argument rewritten = rewriteJoin(arg);

      if (arg != rewritten)
        node = TableSource.builderOf(node.getSchema(), node.getTable(), node.getName())
        .setAlias(node.getAlias())
        .setFilter(rewritten)
        .setParent(node.getParent())
        .setNestedQuery(node.getNestedQuery())
        .setValue(node.getValue())
        .setAppliedFunction(node.getAppliedFunction())
        .setCondition(node.getCondition())
        .build();
    }

    if (node.getValue() != null)
    {
      NameSpecPair ptr = node.getValue();
      NameSpecPair rewritten = rewriteRowSet(ptr);

      if (ptr != rewritten)
        node = TableSource.builderOf(node.getSchema(), node.getTable(), node.getName())
        .setAlias(node.getAlias())
        .setFilter(node.getFilter())
        .setParent(node.getParent())
        .setNestedQuery(node.getNestedQuery())
        .setValue(rewritten)
        .setAppliedFunction(node.getAppliedFunction())
        .setCondition(node.getCondition())
        .build();
    }

    return node;
  }

  @Override
  protected NamedTypeBase rewriteExpression(NamedTypeBase expr) throws Exception
  {
    if (expr instanceof NotNullCriteria)
      return super.rewriteExpression(expr);
    if (!(expr instanceof NamedColumn))
      return super.rewriteExpression(expr);

    NamedColumn left = (NamedColumn)expr;

    // Columns already bound to a source are left as they are.
    if (left.getSourceNode() != null)
      return expr;

    ConnectionSettingsPair entry = clauseStack.peek();
    // Uses the element being rewritten, or else the connection of the innermost clause. With no
    // root there is nothing to bind the column to.
    ResultNode container = (currentElement != null ? currentElement : entry.connection);

    if (container == null || container.getRoot() == null)
      return expr;

    ArrayList<TableSource> seen = new ArrayList<TableSource>();
    TableSource referenceNode = container.getRoot();

    if (frames.size() > 0)
      referenceNode = frames.peek();

    boolean matched = collectPath(container.getRoot(), referenceNode, seen);

    TableSource chosen = null;

    if (matched)
    {
      TableSource mirrored = findPeer(expr);

      chosen = pickCandidate(seen, mirrored, left);
    }

    // Falls back to the root when no path reached the current frame or no candidate passed the
    // filters.
    if (chosen == null)
      chosen = container.getRoot();

    return new NamedColumn(chosen, left.getLocalName(), left.getNamespace(), left.getParentType(), left.isRequired());
  }

  /**
   * Adds each parentless source met while following filter targets from node, and reports whether
   * the anchor was reached, either as the same object or by the same alias.
   */
  private boolean collectPath(TableSource node, TableSource anchor, ArrayList<TableSource> acc)
  {
    TableSource target = null;

    if (node.getFilter() != null && node.getFilter().getTarget() != null)
      target = node.getFilter().getTarget();

    if (!node.hasParent())
      acc.add(node);

    boolean matched = node == anchor || StringUtil.equalsNullSafe(node.getAlias(), anchor.getAlias());

    if (target == null)
    {
      return matched;
    }
    else if (matched)
    {
      if (target.hasParent())
        collectPath(target.getParent(), anchor, acc);
      else
        acc.add(target);

      return true;
    }
    else if (target.hasParent())
    {
      // A side branch is gathered in its own list and merged only when it reaches the anchor, so
      // dead-end branches add nothing.
      ArrayList<TableSource> extra = new ArrayList<TableSource>();

      if (collectPath(target.getParent(), anchor, extra))
      {
        for (TableSource item : extra)
          acc.add(item);

        return true;
      }
    }

    boolean track = collectPath(target, anchor, acc);

    return track;
  }

  private TableSource findPeer(NamedTypeBase left)
  {
    TableSource ptr = null;

    if (currentBinary != null)
    {
      AbstractNode l = currentBinary.getLeft();
      AbstractNode r = currentBinary.getRight();
      AbstractNode peer = null;

      // Uses identity comparison, so only the exact column object being rewritten counts as one
      // side of the comparison.
      if (left == l)
        peer = r;
      else if (left == r)
        peer = l;

      if (peer != null && peer instanceof NamedColumn)
      {
        NamedColumn col = (NamedColumn)peer;

        ptr = col.getSourceNode();
      }
    }

    return ptr;
  }

  private TableSource pickCandidate(ArrayList<TableSource> acc, TableSource mirrored, NamedColumn left) throws Exception
  {
    TableSource ptr = null;

    // Scans from the end, so the most recently gathered source is preferred.
    for (int i = acc.size() - 1; i >= 0; i--)
    {
      TableSource candidate = acc.get(i);

      if (mirrored != null && StringUtil.equalsNullSafe(mirrored.getAlias(), candidate.getAlias()))
        continue;

      // With a resolver, a candidate must list a column whose name matches the reference, ignoring
      // case.
      if (resolver != null && !matchesName(candidate, left.getLocalName()))
        continue;

      ptr = candidate;

      break;
    }

    return ptr;
  }

  private boolean matchesName(TableSource node, String alias) throws Exception
  {
    ColumnDescriptor[] columns = resolver.getColumns(node.getSchema(), node.getTable(), node.getName(), null);

    for (int i = 0; i < columns.length; i++)
    {
      if (StringUtil.equalsIgnoreCase(columns[i].getColumnName(), alias))
        return true;
    }

    return false;
  }
}
