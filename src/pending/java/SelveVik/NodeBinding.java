package SelveVik;

import java.util.ArrayList;
import java.util.List;

public abstract class NodeBinding extends AbstractCursor
{
  private ColumnSpec3        state; 
  private List<Cursor2>          columns;   
  private ExecContext           context;        
 
  NodeBinding(NamedTypeBase srcExpr, String targetType, CursorContext srcNode)
  {
      super(targetType, srcNode);
      setExpression(srcExpr);
  }

  protected ExecContext getContext()
  {
    return this.context;
  }

  @Override
  protected ColumnSpec3 resolveColumn(int item, int trail)
  {
    // The first call takes the column from columnAt; later calls reuse the cached column and
    // rebuild it with Column.withIndex only when the index differs.
    if (this.state == null)
    {
      this.state = this.columnAt(item);
      return this.state;
    }
    
    if (this.state.getIndex() != item)
    {
      this.state = ColumnSpec3.withIndex(item, this.state);
    }
    
    return this.state;
  }
  
  protected abstract ColumnSpec3 bindColumn(ExecContext context)  throws Exception;
  protected abstract CachedResult evaluateWithState(HeaderField trail, ColumnSpec3 state)   throws Exception;
  protected abstract CachedResult evaluateDirectWithState(HeaderField trail, ColumnSpec3 state)  throws Exception;

  
  @Override
  public int getStart()
  {
      // Until a column is bound, the start comes from the superclass.
      return this.state != null ? this.state.getIndex() : super.getStart();
  }

  @Override
  public void replaceChild(Cursor2 oldChild, Cursor2 newChild)
  {
    List list = this.getChildren();
    
    // A null oldChild means the new child is appended.
    if (oldChild == null)
    {
        list.add(newChild);
        return;
    }

    for (int i = 0; i < list.size(); i++)
    {
        Cursor2 node = (Cursor2) list.get(i);

        // Matching is by identity; only the first match is replaced, and nothing happens if there
        // is no match.
        if (node == oldChild)
        {
            list.set(i, newChild);
            break;
        }
    }
  }

  @Override
  public List<Cursor2> getChildren()
  {
    // The child list is created lazily, so getChildren never returns null.
    if (this.columns == null)
    {
      this.columns = new ArrayList<Cursor2>();
    }

    return this.columns;
  }

  @Override
  public boolean isAggregate()
  {
    List<Cursor2> nodes = this.getChildren();
    
    // With no children the result is true.
    for (CursorContext n : nodes)
    {
      if (!n.isAggregate())
      {
        return false;
      }
    }
    
    return true;
  }

  @Override
  public void accept(ExecContext context) throws Exception
  {
    // The context is stored and the column bound here; until accept or resolveColumn runs,
    // evaluation receives a null state.
    this.context = context;
    this.state = this.bindColumn(context);    
  }

  @Override
  protected CachedResult evaluate2(HeaderField view)  throws Exception
  {
    return this.evaluateWithState(view, this.state);
  }

  @Override
  public CachedResult evaluateDirect(HeaderField view)
      throws Exception
  {
    return this.evaluateDirectWithState(view, this.state);
  }
}
