/*
 * Growable list over a Vector that boxes ints, longs and booleans as they are added and allows
 * replacing entries or resizing by index.
 */
package SelveVik;

import java.util.Vector;

class ValueList
{
    protected Vector  items = new Vector();

    public ValueList()
    {
    }


    public boolean isEmpty()
    {
       return this.items.isEmpty();
    }

   
    public int size()
    {
       return this.items.size();
    }  // size()

   
    /**
     * Vector.setSize pads with nulls when growing and drops trailing entries when shrinking.
     */
    public void resize( int newSize )
    {
       this.items.setSize( newSize );
    }

   
    public void clear()
    {
       this.items.clear();
    }  // clear()

   
    public void addAll( ValueList values )
    {
       // Appends the other list's entries in their order, sharing the same object references.
       this.items.addAll( values.items );
    }

   
    public void addInt( int value )
    {
       this.items.add( new Integer( value ) );
    }

   
    public void addLong( long value )
    {
       this.items.add( new Long( value ) );
    }

   
    public void addBoolean( boolean value )
    {
       this.items.add( new Boolean( value ) );
    }

   
    public void setBoolean( int idx, boolean value )
    {
       // setElementAt does not grow the list; an idx at or beyond size throws
       // ArrayIndexOutOfBoundsException.
       this.items.setElementAt( new Boolean( value ), idx );
    }

   
    public void add( Object value )
    {
       this.items.add( value );
    }  // add()

   
    public void setAt( int idx, Object value )
    {
       this.items.setElementAt( value, idx );
    }


}
