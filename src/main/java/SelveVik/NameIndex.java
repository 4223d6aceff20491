package SelveVik;

import java.sql.Types;

/**
 * A FieldSource that reads field names from stored result set metadata.
 */
final class NameIndex extends FieldSource 
{
    private ResultRowCursor   source;
    @SuppressWarnings("unused")
    private StatementHandle             context;
    private String[]                  names;

    public NameIndex(StatementHandle context, ResultRowCursor source)
    {
        this.context = context;
        this.source = source;
        
        ColumnDescriptor[] cols = null;
        int colCount = 0;

        // If reading the columns fails, names stays an empty array and no exception escapes.
        try
        {
            cols = this.source.getColumns();
            colCount = cols.length;
        }
        catch (Exception ignore)
        {
            // no columns are read
        }

        names = new String[colCount];

        for (int i = 0; i < colCount; i++)
        {
            names[i] = cols[i].getColumnName();
        }
    }

    /**
     * Linear search of the source result set meta data to find a field by name,
     * with no exception on failure - just -1.
     */
    @Override
    public int indexOfName(String name)
    {
        if (source == null)
        {
            return -1;
        }

        try
        {
            // Columns are fetched again on every call instead of using the names array; matching
            // ignores case and the first match wins.
            ColumnDescriptor[] cols = source.getColumns();
            int colCount = cols == null ? 0 : cols.length;

            for (int i = 0; i < colCount; i++)
            {
                if (name.equalsIgnoreCase(cols[i].getColumnName()))
                {
                    return i;
                }
            }
        }
        catch (Exception e)
        {
            return -1;
        }

        return -1;
    }

    /**
     * Returns the state reported by the source; false when there is no source
     * or it fails.
     */
    @Override
    public boolean isReady()
    {
        if (source != null)
        {
            try
            {
                // The value reported is the source's isAfterLast result.
                return source.isAfterLast();
            }
            catch (Exception ignore)
            {
                // not ready on error
            }
        }
        return false;
    }

    /**
     * Reads the value at the given index as a string, or null when there is
     * no source.
     */
    @Override
    public String nameAt(int index) throws CodedException2
    {
        if (source != null)
        {
            try
            {
                // Failures are wrapped with the BULK error category; a missing source returns null
                // instead.
                return (String) source.getValueAt(index, Types.VARCHAR);
            }
            catch (Exception e)
            {
                throw ErrorBuilder.wrap(e, ErrorCategory.BULK);
            }
        }
        else
        {
            return null;
        }
    }

}
