package SelveVik;

class UpsertCommand extends UpdateCommand
{
    @Override
    public void validateStatement()
        throws Exception
    {
        super.validateStatement();
            
        // The UPSERT permission, for a MERGE statement
        if (cacheEnabled && statement.asMerge() != null)
            checkPermission(8, "UPSERT");
    }

    @Override
    public void buildLookup()
        throws Exception
    {
        // Build select statement
        if (!statement.isBuilt())
        {
            buildSelect();
            
            // If table is HEAP
            if (isHeapTable())
                // Use the ROWID for the lookup
                lookupKey = getRowId();
        }
    }
    
    /**
     * Returns <code>false</code> because WHERE clause is permitted
     * 
     * @return <code>false</code>
     */
    @Override
    protected boolean isWhereForbidden()
    {
        // Unlike plain inserts here, a WHERE clause is allowed.
        return (false);
    }
    
}
