package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Maps column names to positions, under both the name as given and its lower-cased form, so that
 * lookups can be exact or case-insensitive.
 */
public class ColumnIndexMap
{
    private TableSource config;
    private ColumnList store;
    private ArrayList<String> names;
    private List<ResultRow> entries;
    private HashMap indexMap;
    private Hashtable<String, Integer> indexLookup;

    /**
     * A null column list leaves the registry empty. A column whose name is already present, in
     * either case form, is skipped without error.
     */
    public ColumnIndexMap(TableSource config, List<ColumnDescriptor> columns)
        throws CodedException2
    {
        this.config = config;
        this.indexLookup = new Hashtable<String, Integer>();
        this.entries = new ArrayList<ResultRow>();
        if (columns != null)
        {
            for (ColumnDescriptor column : columns)
            {
                addEntry(column);
            }
        }
    }

    public int size()
    {
        return this.indexMap == null ? 0 : this.indexMap.size();
    }

    /**
     * Returns false when the name or its lower-cased form is already registered. The new column's
     * position is the count of stored columns before the add, so the first column gets 0.
     */
    public boolean addEntry(ColumnDescriptor column)
    {
        String rawName = column.getColumnName();
        if (this.indexLookup.containsKey(rawName))
        {
            return false;
        }
        String normalized = rawName.toLowerCase();
        if (this.indexLookup.containsKey(normalized))
        {
            return false;
        }
        // This position is read before the column is stored. Reading it after the add would put
        // every index one past its column.
        int currentCount = this.store == null ? 0 : this.store.columnCount();
        // Both forms point to the same position. A later name that differs only in case then
        // collides on the lower-cased key and is rejected.
        this.indexLookup.put(rawName, currentCount);
        this.indexLookup.put(normalized, currentCount);
        if (this.indexMap == null)
        {
            this.indexMap = new HashMap();
        }
        if (this.store == null)
        {
            this.store = new ColumnList();
        }
        // Only the lower-cased key goes into indexMap, so size() counts distinct names and not the
        // two lookup keys.
        this.indexMap.put(normalized, currentCount);
        this.store.addColumn(column);
        return true;
    }

    /**
     * Same registration rule as addEntry, keyed by the node's local name. The stored column uses
     * that name for both of its name arguments.
     */
    public boolean addNode(NamedTypeBase node)
    {
        String rawName = node.getLocalName();
        if (this.indexLookup.containsKey(rawName))
        {
            return false;
        }
        String normalized = rawName.toLowerCase();
        if (this.indexLookup.containsKey(normalized))
        {
            return false;
        }
        int currentCount = this.store == null ? 0 : this.store.columnCount();
        this.indexLookup.put(rawName, currentCount);
        this.indexLookup.put(normalized, currentCount);
        if (this.indexMap == null)
        {
            this.indexMap = new HashMap();
        }
        if (this.store == null)
        {
            this.store = new ColumnList();
        }
        this.indexMap.put(normalized, currentCount);
        this.store.addColumn(new ColumnDescriptor(rawName, rawName));
        return true;
    }

    /**
     * Same registration rule as addEntry, keyed by a bare name.
     */
    public boolean addName(String name)
    {
        if (this.indexLookup.containsKey(name))
        {
            return false;
        }
        String normalized = name.toLowerCase();
        if (this.indexLookup.containsKey(normalized))
        {
            return false;
        }
        int currentCount = this.store == null ? 0 : this.store.columnCount();
        this.indexLookup.put(name, currentCount);
        this.indexLookup.put(normalized, currentCount);
        if (this.indexMap == null)
        {
            this.indexMap = new HashMap();
        }
        if (this.store == null)
        {
            this.store = new ColumnList();
        }
        this.indexMap.put(normalized, currentCount);
        this.store.addColumn(new ColumnDescriptor(name, name));
        return true;
    }

    /**
     * Tries an exact match first, then the lower-cased form. Returns -1 when neither is
     * registered. A null name throws at toLowerCase only when the exact lookup misses.
     */
    public int indexOf(String name)
    {
        if (this.indexLookup.containsKey(name))
        {
            return this.indexLookup.get(name).intValue();
        }
        String normalized = name.toLowerCase();
        if (this.indexLookup.containsKey(normalized))
        {
            return this.indexLookup.get(normalized).intValue();
        }
        return -1;
    }

    public HashMap getIndexMap()
    {
        return this.indexMap;
    }

    public void setNames(ArrayList<String> names)
    {
        this.names = names;
    }

    public ArrayList<String> getNames()
    {
        return this.names;
    }

    public TableSource getConfig()
    {
        return this.config;
    }

    /**
     * Registered columns take priority. Only when none were ever added are the names taken from
     * the first stored row. With no columns and no rows the result is an empty array.
     */
    public ColumnDescriptor[] toEntryArray()
    {
        List entryList = new ArrayList();
        if (this.store != null)
        {
            return this.store.buildIndex();
        }
        if (this.entries.size() > 0)
        {
            for (String name : this.entries.get(0).getColumnNames())
            {
                entryList.add(new ColumnDescriptor(name, name));
            }
        }
        return (ColumnDescriptor[]) entryList.toArray(new ColumnDescriptor[entryList.size()]);
    }

    /**
     * Returns a new list holding the same row objects. Changing the list does not touch the
     * registry, but the rows are shared.
     */
    public List<ResultRow> getEntryList()
    {
        List result = new ArrayList();
        for (ResultRow entry : this.entries)
        {
            result.add(entry);
        }
        return result;
    }

    public int entryCount()
    {
        return this.entries == null ? 0 : this.entries.size();
    }

    public void addRecord(ResultRow entry)
    {
        this.entries.add(entry);
    }

    /**
     * Wraps the values as one row keyed by the current indexMap and appends it.
     */
    public void compile(Vector values)
        throws Exception
    {
        Attribute attr = new Attribute("", new ItemAttributes(false, this.indexMap, values, null));
        this.addRecord(new RssItemWrapper(attr, true));
    }

    public void clearEntries()
    {
        this.entries.clear();
    }
}
