package SelveVik;

import java.util.Iterator;

class IteratorCursor2 implements Enumerator
{
  /**
   * Data source.
   */
  private Iterator source = null;
  
  /**
   * Current value.
   */
  private Object current = null;

  IteratorCursor2( Iterator iterator ){
    source = iterator;
  }

  @Override
  public boolean isEmpty() {
    boolean more = false;
    
    if( source.hasNext() ){
      more = true;
      current = source.next();
    }
    
    return more;
  }
  
  @Override
  public Object getValue() {
    return current;
  }

}
