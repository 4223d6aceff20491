package SelveVik;

/**
 * Swaps the two sides of a two-table join and inverts LEFT and RIGHT types so the result stays the
 * same.
 */
class JoinInversionRule extends StatementRewriter {

  private SelectQuery innerJoin;
  private TableSource leftRef, rightRef;

  private static boolean sameSource(TableSource a, TableSource b) {
    return StringUtils.equalsIgnoreCase(a.getName(), b.getName());
  }

  public JoinInversionRule(ResultNode inJoin, QueryModificationException cex,
      PacketVisitor visitor)
  throws Exception {

    visitor.visitTextNode(
        "2-tables join inversion required to proceed with optimization.",
        OutputCategory.WARNING);

    SlotPair slots = (SlotPair)cex.getDetail();
    leftRef = slots.getFirst();
    rightRef = slots.getSecond();
    // Only a SelectQuery whose root names the same source as the left slot can be inverted.
    if (inJoin instanceof SelectQuery
        && leftRef != null
        && rightRef != null
        && sameSource(inJoin.getRoot(), leftRef)) {
      // It is a simple join and we may try to invert it
      innerJoin = (SelectQuery)inJoin;
    }
    else {
      throw SqlExceptions.create(
          new ErrorDetails("Internal join modification error."));
    }
  }

  private JoinType invertJoinType(JoinType joinType)
  throws Exception {
    if (joinType == JoinType.RIGHT) {
      return JoinType.LEFT;
    }
    if (joinType == JoinType.LEFT) {
      return JoinType.RIGHT;
    }
    // INNER and FULL are symmetric and stay unchanged; any other type is an error.
    if (joinType == JoinType.INNER || joinType == JoinType.FULL) {
      return joinType;
    }
    throw SqlExceptions.create(
        new ErrorDetails("Internal join modification error."));
  }

  /** The same join step with its type inverted; a table without a join keeps none. */
  private Argument invertJoinType(Argument join)
  throws Exception {
    if (join == null) {
      return null;
    }
    return new Argument(invertJoinType(join.getJoinType()), join.getTarget(), join.getCondition(),
        join.getUsing(), join.getOptions());
  }

  private boolean expandStarColumn(CloneableList<NamedTypeBase> expr) {
    boolean found = false;
    for (int i = 0; i < expr.size(); ++i) {
      NamedTypeBase npb = expr.get(i);
      if (npb.getSourceNode() == null && npb.getLocalName().equals("*")) {
        // Found '*' item. Try to insert 2 column items instead.
        NotNullCriteria toRight = new NotNullCriteria(rightRef);
        // The star is replaced by the left column and the right column is inserted ahead of it, so
        // right comes first.
        expr.set(i, new NotNullCriteria(leftRef));
        expr.add(i, toRight);
        found = true;
        break;
      }
    }
    return found;
  }

  @Override
  protected boolean walkElement(ResultNode node)
  throws Exception {
    boolean modified = false;
    if (node instanceof SelectQuery) {
      // Invert all joins (for 2 tables it is enough to swap src tables)
      CloneableList<TableSource> fromItems = ((SelectQuery)node).getFromItems();
      // Only the first two from items are swapped.
      if (fromItems.size() > 1) {
        TableSource left = fromItems.get(0);
        fromItems.set(0, fromItems.get(1));
        fromItems.set(1, left);
        modified = true;
      }
    }
    if (!modified) {
      modified = super.walkElement(node);
    }

    if (modified && node == innerJoin) {
      // Patch columns of the descendant
      CloneableList<NamedTypeBase> expr = innerJoin.createEntries();
      // Repeats until no star remains.
      while (true) {
        if (!expandStarColumn(expr)) {
          break;
        }
      }
    }
    return modified;
  }

  @Override
  protected Argument rewriteJoin(Argument join)
  throws Exception {
    if (join == null) {
      return null;
    }
    // A join step is its type, its table and its condition (the next step is the table's
    // filter), so the base rewrite reaches the swapped tables through rewriteSelect.
    return super.rewriteJoin(join);
  }

  @Override
  protected TableSource rewriteSelect(TableSource qbase)
  throws Exception {
    TableSource newNode = qbase;
    // The left and right fields are reassigned, so the later branch compares against the updated
    // references.
    if (newNode == leftRef) {
      // Swap the source, as well as the type
      newNode = leftRef = new TableSource
        .Builder(rightRef)
        .setFilter(invertJoinType(qbase.getFilter()))
        .build();
    }
    else if (newNode == rightRef) {
      // Swap the source, as well as the type
      newNode = rightRef = new TableSource
        .Builder(leftRef)
        .setFilter(invertJoinType(qbase.getFilter()))
        .build();
    }
    return newNode;
  }

}
