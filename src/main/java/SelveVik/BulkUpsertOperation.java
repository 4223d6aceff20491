/*
 * Prepares, validates and renders UPSERT statements for batched execution. prepareRootNode runs
 * the bind preparation, may replace the root node after a rewrite, may check table capabilities,
 * and stores the batch mode from resolveBatchMode. chooseBatchStrategy returns a numeric strategy
 * based on the row count, the BatchOperationMode session setting and isBulkInsert. buildInsertSql
 * renders an UPSERT whose rows are selected from a temporary copy of the target table, limited to
 * the given key columns.
 */
package SelveVik;

/**
 * Insert statement handling for UPSERT, choosing a batch strategy.
 */
public class BulkUpsertOperation extends InsertCommand
{
    @Override
	public void prepareRootNode()
        throws Exception
    {
        // With query passthrough every later step is skipped, so executionMode keeps whatever
        // value it already had.
        if ( this.connSettings.isQueryPassthrough() )
            return;

        this.beforeBind();

        // The root node is re-read only when rewriteQuery reports a rewrite, so the capability
        // check, batch mode and buildInsertSql all see the rewritten table.
        if ( this.rewriteQuery() )
            this.rootNode = this.getRootNode();

        if ( !this.connSettings.isRealDb() && this.checkViews )
            this.checkTableCapabilities();

        // Resolved last, after any rewrite has settled the statement.
        this.executionMode = this.resolveBatchMode();
    }

    @Override
	protected int chooseBatchStrategy( SchemaLookup parserFactory, ResultNode statement )
        throws Exception
    {
        // Any statement other than an UpsertStatement gets strategy 0.
        if ( statement instanceof UpsertStatement )
        {
            UpsertStatement dms = (UpsertStatement)statement;
            // Zero or one row gives 0. With three rows, mode "General" gives 3, while any other
            // mode with BULK_UPSERT listed gives 1 and otherwise 2. General is tested first, so by
            // the time isBulkInsert is reached its own mode test always passes.
            if ( dms.getRows().size() <= 1 )
                return 0;

            else if ( StringUtil.equalsIgnoreCase( "General", this.session.getStringSetting( DriverProperty.BatchOperationMode ) ) )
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

        // The UPSERT permission is checked only when cacheEnabled is set, and only after the base
        // validation has passed.
        if ( this.cacheEnabled )
        {
            // An UPSERT needs the UPSERT permission (8).
            if ( this.statement.asUpsert() != null )
                this.checkPermission( 8, "UPSERT" );
        }
    }

    /**
     * Return true if bulk upsert is enabled for the table and the batch mode is not General.
     */
    @Override
	protected boolean isBulkInsert()
    {
        return StringUtil.containsLike( this.session.resolveBulkOperations( this.statement.getTree() ), "BULK_UPSERT" )
                    && ( !StringUtil.equalsIgnoreCase( "General", this.session.getStringSetting( DriverProperty.BatchOperationMode ) ) );
    }

    @Override
	protected boolean isBatchMode()
    {
        // True only when the upsert has a select with a table.
        return ( this.statement.asUpsert() == null )
                            || ( this.statement.asUpsert().getSource() == null )
                            || ( this.statement.asUpsert().getSource().getRoot() == null )
                            ? false
                            : true;
    }

    @Override
	protected TableSource getBatchSource()
    {
        // This is the same null chain as isBatchMode, so a missing statement, source or root gives
        // null instead of an exception.
        if ( ( this.statement.asUpsert() == null )
                            || ( this.statement.asUpsert().getSource() == null )
                            || ( this.statement.asUpsert().getSource().getRoot() == null ) )
            return null;

        return this.statement.asUpsert().getSource().getRoot();
    }

    @Override
	protected String buildInsertSql( CloneableList<NamedTypeBase> keyColumns, ColumnDescriptor[] descByQueryIndex )
        throws Exception
    {
        UpsertStatement dms = new UpsertStatement( null );
        dms.setTable( this.rootNode );
        dms.attachEntries( keyColumns );

        BoundedRowSet dq = new SelectQuery( null );
        // The rows come from the temporary copy of the target.
        dq.setTable( SqlTypes.createTempCopy( this.rootNode ) );
        dq.setColumns( keyColumns );
        dms.setSource( dq );

        // The SQL comes from a default driver rather than one tied to this session.
        DatabaseDriver sqlr = DatabaseDriver.createDefault();
        return sqlr.toSql( dms );
    }

}
