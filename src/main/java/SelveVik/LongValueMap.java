/*
 * Maps long keys to RowSet values and releases each non-null RowSet when the map is cleared or
 * released. clone returns a plain HashMap that holds the same RowSet references.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class LongValueMap
extends HashMap<Long, RowSet> implements Releasable
{
private DbfDataSource owner;
public LongValueMap( DbfDataSource owner )
{
this.owner = owner;
}

public Object clone()
{
HashMap<Long, RowSet> clone = new HashMap<Long, RowSet>();
for ( Object item: this.keySet())
{
long ix = (long)item;
clone.put( ix, this.get( ix ));
}
return clone;
}

public void clear()
{
List<RowSet> items = new ArrayList<RowSet>();

for ( Object o: this.values())
{
RowSet item = (RowSet)o;
items.add( item );
}
// The values are gathered and the map emptied before any release runs, so releasing never iterates
// the map itself.
super.clear();

for ( RowSet item: items )
{
if ( item != null )
item.release();
}
}

	public void release() {
        clear();
        owner = null;
    }

}
