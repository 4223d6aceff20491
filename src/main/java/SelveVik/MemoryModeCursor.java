package SelveVik;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Wraps a primary and a secondary provider and forwards each call to one of them, chosen by
 * usePrimary; usePrimary is never set here, so calls always go to the secondary. It also drives
 * client paging and drops rows repeated across page boundaries.
 */
public class MemoryModeCursor implements ResultPageCursor
{
    private PagedResultSet primaryProvider;
    private PagedResultSet secondaryProvider;
    private CacheConnectionBase settings;
    private int pageStart = 0,
                pageLimit = -1,
                pagesSent = 0;
    private boolean usePrimary = false;
    private boolean hasPagingState = false;
    private int pageSize = -1;
    private ArrayList<String> keyColumns;
    private Hashtable<String, String> seenKeys;
    private int duplicateCheckCount;
    private boolean refreshPending;
    private Exception lastException;
    private Hashtable<String, ColumnList> columnMap;

    public MemoryModeCursor(CacheConnectionBase sessionCtx, PagedResultSet p, PagedResultSet s)
        throws CodedException2
    {
        primaryProvider = p;
        primaryProvider.registry.register("pageprovider", this);
        secondaryProvider = s;
        secondaryProvider.registry.register("pageprovider", this);
        settings = sessionCtx;
        seenKeys = new Hashtable<String, String>();
        // The property falls back to 100 when missing; zero or less turns duplicate trimming off
        // in trimDuplicates.
        duplicateCheckCount = StringUtil.parseInt(sessionCtx.getProperty("DUPLICATECHECKCOUNT"), 100);
        //fetch paging state from secondary provider
        if (s.pager != null)
        {
            //copy PagingState details to this object
            pageSize = s.pager.getPageSize();
            pageStart = s.pager.getPageStart();
            pageLimit = s.pager.getPageLimit();
            hasPagingState = true;
            //set up page conditions immediately rather than waiting
            //for columns to arrive
            if (s.pager.sendsImmediately())
                fillPages(secondaryProvider);
        }
    }
    @Override
    public void advance()
        throws Exception
    {
        // Only the primary is marked closed before both providers advance.
        primaryProvider.markClosed();
        primaryProvider.advance();
        secondaryProvider.advance();
    }
    @Override
    public boolean hasNext()
        throws Exception
    {
        return usePrimary ? primaryProvider.hasNext() : secondaryProvider.hasNext();
    }
    @Override
    public String readText()
        throws Exception
    {
        return usePrimary ? primaryProvider.readText() : secondaryProvider.readText();
    }
    @Override
    public List<ResultRow> getColumns()
        throws Exception
    {
        List<ResultRow> result;

        try
        {
            result = usePrimary ? primaryProvider.getColumns() : secondaryProvider.getColumns();
        }
        catch (CodedException2 ex)
        {
            // Only a key-not-found error is absorbed, and only when ThrowsKeyNotFound is false;
            // any other error is rethrown.
            if (ErrorChainFactory.findCause(ex) != null)
            {
                if (!settings.getBoolean("ThrowsKeyNotFound", false))
                {
                    // This retries recursively, so a long run of rows that fail the same way
                    // deepens the stack by one call per row.
                    if (hasNext())//try again at next row
                        return getColumns();
                    else
                    {
                        // An empty list ends the read, and the absorbed error is kept for
                        // getError.
                        result = new ArrayList<ResultRow>();
                        lastException = ex;
                    }
                }
                else
                    throw ex;
            }
            else
                throw ex;
        }
        //build the key column map from the statement
        if (columnMap == null && !usePrimary)
            buildColumnMap();
        //send pages that were deferred (if any)
        if (refreshPending)
        {
            refreshPending = false;
            fillPages(usePrimary ? primaryProvider : secondaryProvider);
        }
        // Duplicates are trimmed after any deferred pages are sent, so the seen keys from the
        // previous page still apply.
        trimDuplicates(result);
        return result;
    }
    @Override
    public List<ResultRow> getParameters()
        throws Exception
    {
        return usePrimary ? primaryProvider.getParameters() : secondaryProvider.getParameters();
    }
    @Override
    public ColumnList getStatement()
        throws Exception
    {
        return usePrimary ? primaryProvider.getStatement() : secondaryProvider.getStatement();
    }
    @Override
    public Exception getError()
    {
        return lastException;
    }
    /*
     * paging private methods
     */
    private void fillPages(PagedResultSet px)
    {
        // The type test is made on the secondary provider, but the cast is on the argument, so px
        // must be a ParallelPagedCursor whenever the secondary is one.
        if (secondaryProvider instanceof ParallelPagedCursor)
        {
            ParallelPagedCursor ps2 = (ParallelPagedCursor)px;
            synchronized(ps2)
            {
                // One page is sent for each free thread slot. If no slot is free, refreshPending
                // defers the send to the next getColumns.
                int toSend = ps2.threadCount - ps2.inFlightTokens.size();
                if (toSend > 0)
                {
                    for(int i = 0; i < toSend; i++)
                        sendPage(px);
                }
                else
                    refreshPending = true;
            }
        }
        else
            sendPage(px);
    }
    /*
     * paging methods
     */
    private void sendPage(PagedResultSet px)
    {
        // A positive pageLimit caps the total row count. For example, with pageSize 50, pageLimit
        // 120 and 100 already sent, the last page asks for 20 rows. Once the limit is reached,
        // nothing more is sent.
        int localPageSize = pageLimit > 0 ? Math.min(pageSize, pageLimit - pagesSent) : pageSize;

        if (localPageSize > 0)
        {
            // The label is CLIENTPAGE=start:size. The start then moves on by the same size, so the
            // next page follows on without overlap.
            px.setLabel(StringUtil.formatMessage("CLIENTPAGE={0}:{1}", new String[] { pageStart + "", localPageSize + "" }));
            pageStart += localPageSize;
            pagesSent += localPageSize;
        }
    }
    private void buildColumnMap()
        throws Exception
    {
        // This is dereferenced before the null check below, so a null command throws here.
        ResultNode t = secondaryProvider.request.getQuery().getCommand();
        //only build map if this is a query, not a system command or other statement
        if (t instanceof SelectQuery &&
            duplicateCheckCount > 0 &&
            t != null)
        {
            //get all columns in query and which ones are the keys
            columnMap = settings.getColumnIndexes(t);
            Enumeration<String> en = columnMap.keys();
            //interrogate statement
            boolean allOk = true;
            // Key columns from every table are collected into one list. If any key is missing from
            // the select list, keyColumns is reset to null, which turns duplicate trimming off.
            while (en.hasMoreElements() && allOk)
            {
                String tableName = en.nextElement();
                ColumnList pkCols = columnMap.get(tableName);
                Vector<String> keys = new Vector<String>();
                //set up collections first from index
                for (int i = 0; i < pkCols.getColumnCount(); i++)
                {
                    if (pkCols.isKey(i))
                    {
                        if (keyColumns == null)
                            keyColumns = new ArrayList<String>();
                        keys.add(pkCols.getColumnName(i));
                    }
                }
                //build keyColumns collection from statement
                for (int i = 0; i < keys.size(); i++)
                {
                    boolean foundCol = false;
                    String k = keys.get(i);
                    CloneableList columnList = t.createEntries();
                    for (int j = 0; j < columnList.size(); j++)
                    {
                        NamedTypeBase ex = (NamedTypeBase)columnList.get(j);
                        // A literal entry in the select list counts as a match for any key.
                        if (ex instanceof NotNullCriteria)
                            foundCol = true;
                        else if (ex instanceof NamedColumn)
                        {
                            if (StringUtil.equalsIgnoreCase(k, ex.getLocalName()))
                            {
                                if (settings.isEnabled(DriverProperty.SourceResolvesAliases))
                                    keys.setElementAt(ex.getNamespace(), i);
                                foundCol = true;
                                break;
                            }
                        }
                    }
                    if (!foundCol)//key isn't returned
                    {
                        allOk = false;
                        keyColumns = null;
                        break;
                    }
                    else
                        keyColumns.add(keys.get(i));
                }
            }
        }
    }
    private void trimDuplicates(List<ResultRow> rows)
        throws Exception
    {
        if (keyColumns != null && rows != null && duplicateCheckCount > 0)
        {
            Hashtable<String, String> pageKeys = new Hashtable<String, String>();
            //detect overlapping pages - only compare the first and last couple of rows of new page to the previous page
            for (int idx = 0; idx < rows.size() && idx < (duplicateCheckCount / 2); idx++)
            {
                int before = rows.size();
                checkRow(rows, idx, pageKeys);
                if (rows.size() < before)
                    idx--;
            }
            //we only want to check the last half of the DC count
            int strt = duplicateCheckCount / 2;
            // On a page shorter than half the count, strt stays at half, so the second pass may
            // start past the end and re-checking is avoided.
            if (rows.size() >= strt)
                strt = rows.size() - strt;
            for (int idx = strt; idx < rows.size(); idx++)
            {
                int before = rows.size();
                checkRow(rows, idx, pageKeys);
                if (rows.size() < before)
                    idx--;
            }
            //now that rows are trimmed update keys
            seenKeys = pageKeys;
        }
    }
    private void checkRow(List<ResultRow> rows, int idx, Hashtable<String, String> pageKeys)
        throws Exception
    {
        ResultRow row = rows.get(idx);
        //check to see if row is a schema row and if so ignore it
        if (StringUtil.parseBooleanStrict(row.getValue("@isschema"), false))
            return;
        //not a schema row - check for duplicates
        boolean nonNullKeys = false;
        StringBuilder al = new StringBuilder();
        for (int i = 0; i < keyColumns.size(); i++)
        {
            String keyCol = keyColumns.get(i);
            String dbo = row.getValue(keyCol);
            if (!StringUtil.isEmpty(dbo))
            {
                nonNullKeys = true;
                // Each key value is prefixed with its position and length, so different key tuples
                // produce different strings.
                al.append(i).append(',').append(dbo.length()).append(':').append(dbo);
            }
        }
        //only register keys - we don't care if NULLs are duplicated
        if (nonNullKeys)
        {
            String key = al.toString();
            if (seenKeys.containsKey(key))//already seen this row - remove it
                rows.remove(row);
            else//new key
                pageKeys.put(key, key);
        }
    }
}
