package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Expression node for a grouping or ordering list: the PARTITION BY or ORDER BY of a window, or a
 * plain ORDER BY or GROUP. The constructor copies the sort items into orderItems and adds sort
 * items and then group items as children. Most queries and evaluation go to an
 * AbstractCompositeFilter that only replaceChild creates, so calls that use delegate without a
 * null check depend on replaceChild having run first. itemByExpr, supplied through setItemMap,
 * maps expressions to their sort columns; replaceChild and removeOrderItem keep it in step.
 */
class WindowOrderBy extends AbstractNamedExpr implements FlagHolder
{
   private AbstractCompositeFilter delegate;
   private boolean hasOrder;
   private CloneableList<ResultColumn> orderItems;
   private Hashtable<SqlExpression, ResultColumn> itemByExpr;

   public WindowOrderBy(CloneableList<AbstractNode> groupItems, CloneableList<ResultColumn> sortItems, SqlExpression owner)
   {
      // Without an owner the name is "ORDER BY" for null groupItems and "GROUP" otherwise; with an
      // owner it is "OVER(ORDER BY)" or "OVER(PARTITION BY)". Empty but non-null groupItems still
      // pick the group name.
      super(owner == null ? (groupItems == null ? "ORDER BY" : "GROUP") : (groupItems == null ? "OVER(ORDER BY)" : "OVER(PARTITION BY)"), owner);
      // True only for a non-empty group list; it marks a partition, not a sort.
      this.hasOrder = groupItems != null && groupItems.size() > 0;
      // orderItems stays null for null or empty sortItems, which is what hasOrderBy and isOrderBy
      // test.
      if (sortItems != null && sortItems.size() > 0)
      {
         this.orderItems = new CloneableList<ResultColumn>();
         for (ResultColumn item: sortItems)
            this.orderItems.add(item);
      }
      if (this.hasOrderBy())
      {
         for (ResultColumn item: this.orderItems)
            this.addChild(item);
      }
      if (this.hasOrder)
      {
         for (AbstractNode item: groupItems)
            this.addChild(item);
      }
   }

   public CloneableList<ResultColumn> getOrderItems()
   {
      return this.orderItems;
   }

   public List<FlagHolder> getChildren()
   {
      return this.delegate.getChildren();
   }

   protected ResultColumnInfo buildColumnInfo(int start, int end)
   {
      return this.delegate.getRange(start, end);
   }

   protected TreeNode2 computeValue(ElementList header) throws Exception
   {
      return this.delegate.evaluate(header);
   }

   public void replaceChild(FlagHolder oldChild, FlagHolder newChild)
   {
      if (this.delegate == null)
      {
            // The delegate is built on first use, from the partition flag and the current SQL
            // text.
            this.delegate = AbstractCompositeFilter.create(this.hasOrder, this.toSql(), (SqlExpression)this, null, null);

      }
      this.delegate.replaceChild(oldChild, newChild);
      // Re-keys the map so getOrderItem finds the sort column under the replacement expression.
      if (oldChild != null &&this.itemByExpr!= null && this.itemByExpr.containsKey(oldChild))
      {
         ResultColumn item = this.itemByExpr.get(oldChild);
         this.itemByExpr.remove(oldChild);
         this.itemByExpr.put(newChild, item);
      }
   }

   public void accept(QueryExecutionContext visitor) throws Exception
   {
      if (this.hasOrderBy())
      {
         int[] directions = new int[this.orderItems.size()];
         int[] nullOrders = new int[this.orderItems.size()];
         int idx = 0;
         for (ResultColumn item: this.orderItems)
         {
            // Desc gives direction -1, anything else 1; a visible item gives null order 1, else
            // -1, then the null order is multiplied by the direction. A visible Desc item
            // therefore gets -1 and -1.
            directions[idx] = item.getAlias().equals(SortOrder.Desc) ? -1 : 1;
            nullOrders[idx] = item.isVisible() ? 1 : -1;
            nullOrders[idx] *= directions[idx];
            ++idx;
         }
         this.delegate.setWeights(directions, nullOrders);
      }
      this.delegate.accept(visitor);
   }

   public TreeNode2 evaluateAll(ElementList header) throws Exception
   {
      return this.delegate.evaluateAll(header);
   }

   public boolean isAggregate()
   {
      return this.delegate.isAggregate();
   }

   public boolean hasPartition()
   {
      // Partitioned when the parent reports a partition or this node has its own group list.
      return this.getParent() != null && this.getParent().hasPartition() || this.hasOrder;
   }

   public boolean hasOrderBy()
   {
      return this.orderItems != null;
   }

   /** A PARTITION BY (group) list. */
   @Override
   public boolean isPartitionBy()
   {
      return this.hasOrder;
   }

   /** An ORDER BY (sort) list. */
   @Override
   public boolean isOrderBy()
   {
      return this.orderItems != null;
   }

   public boolean hasFrame()
   {
      return this.getParent() != null && this.getParent().hasFrame() || this.delegate != null && this.delegate.hasFrame();
   }

   public boolean isInWindowFunction()
   {
      return this.getParent() != null && this.getParent().isInWindowFunction() || this.delegate != null && this.delegate.isInWindowFunction();
   }

   public void setAlias(ItemStore store)
   {
      if (this.delegate != null)
         this.delegate.setAlias(store);
   }

   public String getAlias()
   {
      return null;
   }

   public String getName()
   {
      return null;
   }

   public int getStart()
   {
      return Integer.MAX_VALUE;
   }

   public int getEnd()
   {
      return Integer.MAX_VALUE;
   }

   // Moves the delegate entry that is an ancestor of the given expression to the front.
   void removeExpr(FlagHolder child)
   {
      if (this.delegate == null)
         return;
      // For each delegate entry, walks from child up through its parents; the first entry found is
      // moved to index 0. The walk stops at a node with no parent, so the topmost ancestor is
      // never compared.
      for (int idx = 0; idx < this.delegate.size(); ++idx)
      {
         TreeNode2 node = this.delegate.get(idx);
         SqlExpression expr = (SqlExpression)child;
         while (expr.getParent() != null)
         {
            if (node == expr)
            {
               TreeNode2 found = this.delegate.get(idx);
               this.delegate.remove(idx);
               this.delegate.add(0, found);
               return;
            }
            expr = expr.getParent();
         }
      }
   }

   public SqlExpression[] getChildArray()
   {
      return this.delegate.getChildArray();
   }

   public void removeOrderItem(FlagHolder child)
   {
      // Returns silently when there is no sort list, no map, or the child is not mapped.
      if (!this.hasOrderBy() || this.itemByExpr == null)
         return;
      if (!this.itemByExpr.containsKey(child))
         return;
      ResultColumn item = this.itemByExpr.get(child);
      this.delegate.remove(child);
      this.orderItems.remove(item);
      // An emptied list becomes null, so hasOrderBy and isOrderBy turn false.
      if (this.orderItems.size() == 0)
         this.orderItems = null;
      this.removeChild(item);
   }

   public void setItemMap(Hashtable<SqlExpression, ResultColumn> map)
   {
      this.itemByExpr = map;
   }

   public ResultColumn getOrderItem(SqlExpression expr)
   {
      // Returns null for an expression with no mapped sort column.
      return this.itemByExpr.containsKey(expr) ? this.itemByExpr.get(expr) : null;
   }

   public List<FlagHolder> getChildList()
   {
      // Returns null, not an empty list, when there is no delegate or it holds nothing.
      if (this.delegate == null || this.delegate.size() == 0)
         return null;
      List<FlagHolder> list = new ArrayList<FlagHolder>();
      for (int idx= 0; idx < this.delegate.size(); ++idx)
         list.add((FlagHolder)this.delegate.get(idx));
      return list;
   }

   public String toSqlOrder() throws Exception
   {
      if (this.orderItems == null || this.orderItems.isEmpty())
         return "";
      // Each item yields "sql@alias@{nulls_first};", or "{}" in place of {nulls_first} when the
      // item is not visible; the whole string is lower-cased, giving a comparison key.
      StringBuilder builder = new StringBuilder();
      DatabaseDriver dialect = DatabaseDriver.createDefault();
      for (ResultColumn item: this.orderItems)
      {
         builder.append(dialect.getSqlFromNode(item.getExpression()));
         builder.append("@").append(item.getAlias());
         builder.append("@").append(item.isVisible() ? "{nulls_first}" : "{}").append(";");
      }
      return builder.toString().toLowerCase();
   }

   /**
    * Joins each child's SQL with ";" and lower-cases the result; it is empty when there is no
    * group list.
    */
   public String toPartitionKey()
   {
      if (!this.hasOrder)
         return "";
      StringBuilder builder = new StringBuilder();
      for (SqlExpression expr: this.getChildren())
         builder.append(expr.toSql()).append(";");
      return builder.toString().toLowerCase();
   }

   
}
