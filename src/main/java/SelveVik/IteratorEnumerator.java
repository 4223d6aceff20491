/*
 * Adapts an Iterator to Enumerator. fetchNextItem advances the iterator and caches the element,
 * and getValue returns it.
 */
package SelveVik;

import java.util.Iterator;

class IteratorEnumerator implements Enumerator
{
  /**
   * Data source.
   */
  private Iterator source = null;
  
  /**
   * Current value.
   */
  private Object current = null;

  IteratorEnumerator( Iterator iterator ){
    source = iterator;
  }

  @Override
  public boolean fetchNextItem() {
    boolean more = false;
    
    // When the iterator is exhausted, current keeps the last item.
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
