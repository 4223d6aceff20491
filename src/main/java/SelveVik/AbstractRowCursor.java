package SelveVik;

import java.util.Hashtable;

/**
 * Walks the elements of an array-valued column one match at a time, grouping repeated filter keys
 * so each value combination is visited.
 */
abstract class AbstractRowCursor implements Channel
{
    private ResultRowCursor source;
    private ColumnScope sourceOrb;
    private int rowIndex;
    private String cacheKey;
    private int columnIndex;
    private boolean started;
    private boolean exhausted;
    private boolean matchedPrefix;
    private boolean hasRemaining;
    private CloneableList<DdlColumnDefinition> filters;
    private Hashtable<String,int[]> counts = new Hashtable<String,int[]>();
    private Object[] groupCounts;

    protected AbstractRowCursor(ResultRowCursor source, int columnIndex, ColumnScope sourceOrb) throws Exception
    {
        this.source = source;
        this.columnIndex = columnIndex;
        this.cacheKey = normalizeKey(TableFunctionArguments.getRootPath(sourceOrb));
        this.sourceOrb = sourceOrb;
        this.started = false;
        this.filters = sourceOrb.getColumns();
    }

    /**
     * Odometer-style step over the group counters: counter[0] is the current item (1-based),
     * counter[1] the count. For example, counts of 2 and 3 give six combinations before the row
     * index moves on.
     */
    private boolean advance(int index)
    {
        if (groupCounts == null)
        {
            // Continue to the next match by incrementing the current row index.
            ++rowIndex;
            return true;
        }

        // Every counter has wrapped, so the next row is tried, unless the prefix never matched, in
        // which case iteration ends.
        if (index >= groupCounts.length)
        {
            groupCounts = null;

            if (!matchedPrefix)
            {
                exhausted = true;
                return false;
            }

            ++rowIndex;
            return true;
        }

        int[] counter = (int[])groupCounts[index];
        int limit = counter[1];
        int next = counter[0];

        // A still-valid combination returns false, which makes the caller report success without
        // changing the row.
        if (++next <= limit)
        {
            counter[0] = next;
            return false;
        }

        counter[0] = 1;
        index += 1;
        return advance(index);
    }
    
    /**
     * A negative column index means there is no source column, so no rows are produced.
     */
    private boolean start() throws Exception
    {
        if (columnIndex < 0)
        {
            return false;
        }
        rowIndex = 0;
        started = true;

        String s = (String)source.getObject(columnIndex);

        // An empty segment still yields one step so any status for it is returned.
        if (StringUtil.isEmpty(s))
        {
            // The array segment is null or empty.
            // Return true so the segment's status (if any) is returned.

            this.hasRemaining = true;
            return true;
        }

        boolean[] flags = parseState(s, cacheKey);
        this.matchedPrefix = flags[0];
        this.hasRemaining = flags[1];

        return true;
    }

    /**
     * Counts how many columns share each lowercased name that appears in the filters; the group
     * order follows hashtable iteration order.
     */
    private void buildCounts()
    {
        // Group the elements by their key.

        counts.clear();

        int columns = columnCount();
        for (int i = 0; i < columns; ++i)
        {
            String key = getColumnName(i).toLowerCase();
            if (key != null)
            {
                key = key.toLowerCase();
            }

            // Count only fields used in filter expression

            boolean found = false;
            for (DdlColumnDefinition filter : filters)
            {
                if (StringUtil.equalsIgnoreCase(filter.name, key))
                {
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                continue;
            }

            int[] counter;

            if (counts.containsKey(key))
            {
                counter = counts.get(key);
            }
            else
            {
                // New counters start at item 1 with a count of 0, which is raised to 1 just below.
                counter = new int[]{1,0};
            }

            // Increase count of items with the same key.
            counter[1]++;
            counts.put(key, counter);
        }

        // Now we know how many groups we have.
        groupCounts = new Object[counts.size()];
        int counter = 0;

        for (String name : counts.keySet())
        {
            int[] count = counts.get(name);
            groupCounts[counter++] = count;
        }
    }

    protected String formatKey(String key, int index, boolean isArray)
    {
        if (isArray)
        {
            return key + "[" + index + "]";
        }
        // The segment is an object.
        // Return its column name as is.
        return key;
    }

    /**
     * A false result from advance means the same row is kept with the next group combination, so
     * true is returned unless iteration has ended.
     */
    private boolean moveNext()
    {
        if (!advance(0))
        {
            // No more matches for the current key.
            // Return true if we're not exhausted, otherwise false.
            return !exhausted;
        }
    
        try
        {
            // Once past the last match, one extra step is allowed when elements may remain; later
            // steps end iteration.
            if (!matchesCurrent())
            {
                // There are no more matches for any key.
                if (!hasRemaining)
                {
                    // There are no more elements in the array.
                    return false;
                }

                // The array can contain items beyond the ones we've matched.
                hasRemaining = false;
                return true;
            }
            buildCounts();
            return true;
        }
        catch (Exception exc)
        {
            return false;
        }
    }

    private int columnCount()
    {
        return columnTotal();
    }

    private String getColumnName(int index)
    {
        return nameAt(index);
    }

    private String fetchValue(String key) throws Exception
    {
        return readValue(key);
    }

    private boolean matchesCurrent()
    {
        return matchesAt(cacheKey, rowIndex);
    }

    protected abstract String normalizeKey(String key);
    protected abstract boolean[] parseState(String column, String prefix);
    protected abstract void onReset(boolean full) throws Exception;
    protected abstract String readValue(String keyName) throws Exception;
    protected abstract boolean matchesAt(String key, int index);
    protected abstract int columnTotal();
    protected abstract String nameAt(int index);

    /**
     * Keys that repeat in the row are turned into indexed names such as name[2], using the current
     * group counter.
     */
    protected String lookup(String keyName)
    {
        try
        {
            String key = keyName;
            if (keyName != null)
            {
                keyName = keyName.toLowerCase();
            }
            // Search by key in items whose keys are
            // not necessarily found in the row.
            if (counts.containsKey(keyName))
            {
                int[] counter = counts.get(keyName);
                if (counter[1] > 1)
                {
                    // The key is part of a property with multiple values in the row.
                    // Format it as an array item key.
                    key = formatKey(keyName, counter[0], true);
                }
            }
            return fetchValue(key);
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            // Evaluated only for its possible side effects; the result is discarded.
            matchesCurrent();
        }
    }

    /**
     * A full reset also forgets the start state and groups, so the next hasNext parses the source
     * column again.
     */
    public void reset(boolean full) throws Exception
    {
        if (full)
        {
            started = false;
            counts.clear();
            groupCounts = null;
        }
        exhausted = false;
        rowIndex = 0;
        onReset(full);
    }

    public boolean hasNext() throws Exception
    {
        if (exhausted)
        {
            return false;
        }

        if (!started)
        {
            if (!start())
            {
                return false;
            }
        }

        return moveNext();
    }

    public String getValue(String keyName)
    {
        return lookup(keyName);
    }

    public boolean belongsTo(ColumnScope scope)
    {
        return (sourceOrb == scope);
    }
}
