/*
 * An abstract cursor expression that caches one ResultColumnInfo. accept stores the execution
 * context and asks the subclass to bind the column. Both evaluation paths then pass that cached
 * state to subclass hooks. resolveColumn fills the state lazily or re-indexes it, and getStart
 * reports its index. Children sit in a lazily created list that replaceChild edits in place.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

public abstract class NodeBinding extends AbstractCursor
{
  private ResultColumnInfo        state; 
  private List<FlagHolder>          columns;   
  private QueryExecutionContext           context;        
 
  NodeBinding(NamedTypeBase srcExpr, String targetType, SqlExpression srcNode)
  {
      super(targetType, srcNode);
      setExpression(srcExpr);
  }

  protected QueryExecutionContext getContext()
  {
    return this.context;
  }

  @Override
  protected ResultColumnInfo resolveColumn(int item, int trail)
  {
    // Before accept runs, the first call takes the column from columnAt.
    if (this.state == null)
    {
      this.state = this.columnAt(item);
      return this.state;
    }
    
    if (this.state.getIndex() != item)
    {
      // A new info with the requested index replaces the cached one, so later calls and getStart
      // see the new index.
      this.state = ResultColumnInfo.withIndex(item, this.state);
    }
    
    return this.state;
  }
  
  protected abstract ResultColumnInfo bindColumn(QueryExecutionContext context)  throws Exception;
  protected abstract TreeNode2 evaluateWithState(ElementList trail, ResultColumnInfo state)   throws Exception;
  protected abstract TreeNode2 evaluateDirectWithState(ElementList trail, ResultColumnInfo state)  throws Exception;

  
  @Override
  public int getStart()
  {
      // Until a column is bound or resolved, the start comes from the superclass.
      return this.state != null ? this.state.getIndex() : super.getStart();
  }

  @Override
  public void replaceChild(FlagHolder oldChild, FlagHolder newChild)
  {
    List list = this.getChildren();
    
    // A null oldChild means append. Otherwise the first child that is identical to oldChild is
    // replaced, and nothing changes when none matches.
    if (oldChild == null)
    {
        list.add(newChild);
        return;
    }

    for (int i = 0; i < list.size(); i++)
    {
        FlagHolder node = (FlagHolder) list.get(i);

        if (node == oldChild)
        {
            list.set(i, newChild);
            break;
        }
    }
  }

  @Override
  public List<FlagHolder> getChildren()
  {
    if (this.columns == null)
    {
      this.columns = new ArrayList<FlagHolder>();
    }

    return this.columns;
  }

  @Override
  public boolean isAggregate()
  {
    List<FlagHolder> nodes = this.getChildren();
    
    // An empty child list counts as aggregate and returns true.
    for (SqlExpression n : nodes)
    {
      if (!n.isAggregate())
      {
        return false;
      }
    }
    
    return true;
  }

  @Override
  public void accept(QueryExecutionContext context) throws Exception
  {
    this.context = context;
    // The context must be stored first, since bindColumn may read it through getContext.
    this.state = this.bindColumn(context);    
  }

  @Override
  protected TreeNode2 evaluateValue(ElementList view)  throws Exception
  {
    return this.evaluateWithState(view, this.state);
  }

  @Override
  public TreeNode2 evaluateAll(ElementList view)
      throws Exception
  {
    return this.evaluateDirectWithState(view, this.state);
  }
}
