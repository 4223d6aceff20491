/*
 * Holds a dirty flag and start and end offsets; reset zeroes all three, hasValue returns the flag,
 * and clone copies every field.
 */
package SelveVik;

public class ValueHolder implements Cloneable
{
    private boolean dirty;
    private long startOffset;
    private long endOffset;
    
    public ValueHolder()
    {
        reset();
    }
    
    public void reset()
    {
        dirty = false;
        startOffset = 0;
        endOffset = 0;
    }
    
    public boolean hasValue()
    {
        return dirty;
    }

  	@Override
  	public Object clone() throws CloneNotSupportedException
    {
  		return super.clone();
  	}
}
