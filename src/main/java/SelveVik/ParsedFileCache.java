/*
 * Caches row vectors per file name, stamped with the file's modification time when stored. Rows
 * are returned only while that time still matches the file on disk. Every access to the entry list
 * is synchronized on the list itself.
 */
package SelveVik;

import java.io.File;
import java.util.Vector;

class ParsedFileCache
{

    private Vector<QueryResult> entries = new Vector<>();


    public void store(String name, Vector<CertificateEntry> rows)
    {
        synchronized (entries)
        {
            // A missing file is stored with timestamp 0, which lookup treats as never stale.
            long lastModified = 0;
            if (new File(name).exists())
            {
                lastModified = new File(name).lastModified();
            }

            // Storing a name again overwrites its existing entry rather than adding a duplicate.
            QueryResult result = findEntry(name);
            if (result == null)
            {
                result = new QueryResult();
                entries.add(result);
            }

            result.message = name;
            result.timestamp = lastModified;
            result.rows = rows;
        }
    }


    public Vector<CertificateEntry> lookup(String name)
    {
        synchronized (entries)
        {
            QueryResult entry = findEntry(name);
            // Returns null when no entry exists, or when a non-zero stored time differs from the
            // file's current lastModified, for example stored 1000 and now 2000.
            if ((entry == null)
             || ((entry.timestamp != 0)
              && (entry.timestamp != new File(name).lastModified())))
            {
                return null;
            }

            return entry.rows;
        }
    }


    /**
     * Scans linearly, comparing names with StringUtil.equals. Callers hold the entries lock.
     */
    private QueryResult findEntry(String name)
    {
        for (int i = 0; i < entries.size(); i++)
        {
            if (StringUtil.equals(entries.get(i).message, name))
            {
                return entries.get(i);
            }
        }

        return null;
    }
}
