package SelveVik;

/**
 * Insert statement handling for UPSERT, choosing a batch strategy.
 */
public class BulkUpsertOperation extends InsertStatement3
{
    @Override
	public void prepareRootNode()
        throws Exception
    {
        if ( this.connection.isBypassed() )
            return;

        this.beforeBind();

        if ( this.rewriteQuery() )
            this.tableName = this.normalizeTableName();

        if ( !this.connection.getSettings().isEnabled() && this.validateTable )
            this.checkTableCapabilities();

        this.executionMode = this.resolveBatchMode();
    }

    @Override
	protected int chooseBatchStrategy( MetadataSource4 parserFactory, ResultNode statement )
        throws Exception
    {
        if ( statement instanceof UpsertStatement )
        {
            UpsertStatement dms = (UpsertStatement)statement;
            // Zero or one row needs no batching and uses strategy 0. General mode wins over bulk.
            // Otherwise the table option picks 1 or 2.
            if ( dms.getRows().size() <= 1 )
                return 0;

            else if ( StringUtil.equalsIgnoreCase2( "General", this.connection.getProperty( DriverProperty.BatchOperationMode ) ) )
                return 3;
            else if ( this.isBulkInsert() )
                return 1;
            else
                return 2;
        }

        return 0;
    }

    @Override
	public void validateStatement()
        throws Exception
    {
        super.validateStatement();

        if ( this.upsertMode )
        {
            // UPSERT from a SELECT is rejected with error 8.
            if ( insertStatement.getSelect() != null )
                this.raiseError( 8, "UPSERT" );
        }
    }

    /**
     * Return true if bulk upsert is enabled for the table and the batch mode is not General.
     */
    @Override
	protected boolean isBulkInsert()
    {
        // Bulk mode needs the table's BULK_UPSERT option and a batch mode other than General.
        return StringUtil.acquireLock( this.connection.getTableOption( this.insertStatement.getTableName() ), "BULK_UPSERT" )
                    && ( !StringUtil.equalsIgnoreCase2( "General", this.connection.getProperty( DriverProperty.BatchOperationMode ) ) );
    }

    @Override
	protected boolean isBatchMode()
    {
        // True only when the insert has a select with a query.
        return ( this.insertStatement == null )
                            || ( this.insertStatement.getSelect() == null )
                            || ( this.insertStatement.getSelect().getQuery() == null )
                            ? false
                            : true;
    }

    @Override
	protected QueryNode2 getBatchSource()
    {
        if ( ( this.insertStatement == null )
                            || ( this.insertStatement.getSelect() == null )
                            || ( this.insertStatement.getSelect().getQuery() == null ) )
            return null;

        return this.insertStatement.getSelect().getQuery().getRoot();
    }

    @Override
	protected String buildInsertSql( CloneableList<NamedTypeBase> keyColumns, ColumnInfo2[] descByQueryIndex )
        throws Exception
    {
        UpsertStatement dms = new UpsertStatement( null );
        dms.setTable( this.tableName );
        dms.setColumns( keyColumns );

        BoundedRowSet dq = new SelectQuery( null );
        // The target flag depends on whether the table name is numeric.
        dq.setTarget( SqlTypes.isNumericName( this.tableName ) );
        dq.setColumns( keyColumns );
        dms.setSource( dq );

        DatabaseDriver sqlr = DatabaseDriver.createDefault();
        sqlr.append( dms );
        return sqlr.toSql();
    }

}
