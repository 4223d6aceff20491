package SelveVik;

import java.util.Hashtable;

/**
 * Query plan that evaluates constant criteria before the query is executed.
 */
public class CriteriaSelectPlan extends ViewQueryBase
{
	
    /**
     * Only a plain select without a compound part is prepared here; any other statement shape
     * falls back to the base preparation.
     */
    @Override
	public void validateStatement() throws Exception
    {
        // PREPARE THE QUERY PLAN.
        if (statement.getSelect() != null && !(statement.getSelect() instanceof CompositeSelect))
        {
            // A deferred context skips building the plan, but the criteria are still prepared.
            if (!this.context.isDeferred()) {
				preparePlan();
			}

            prepareCriteria();
        }
        else {
			super.validateStatement();
		}
    }

    @Override
    protected void rebuildIfNeeded() throws Exception
    {
        // REBUILD THE QUERY PLAN UNLESS THE CONTEXT DEFERS IT.
    	if (!this.context.isDeferred()) {
			// A deferred context never rebuilds here; the plan is left as it is.
			rebuildPlan();
		}
    }

    @Override
	public void prepareRootNode() throws Exception
    {
        // The base mode is resolved first, so passthrough returning early still leaves the base
        // work done.
        super.prepareRootNode();

        // NOTHING TO DO IN PASSTHROUGH MODE.
        if (this.connSettings.isQueryPassthrough())
        {
            return;
        }
        if (statement.getSelect() != null || 
        		statement.getInsert() != null ||
        		statement.getUpdate() != null ||
        		statement.getDelete() != null ||
        		statement.getUpsert() != null ||
        		statement.getExecute() != null)
        {
            // TYPE COERCE THE QUERY.
            new ExpressionTypeCoercer(this.session).rewrite(statement);

            // BUILD THE CONNECTION'S INDEX REPOSITORY.
            MetadataConnection2 conn = getMetaConnection();
            Hashtable indexes = new Hashtable();
            // Walks the chain of wrapped connections until it finds an index metadata connection;
            // with none in the chain, no indexes are gathered.
            while (conn != null && !(conn instanceof IndexMetadataConnection))
            {
                conn = conn.reconnect();
            }
            if (conn != null)
            {
                try
                {
                    // The indexes are read through a new metadata connection rather than the one
                    // found in the chain, which only decides whether lookup happens at all.
                    IndexMetadataConnection mdata = new IndexMetadataConnection(this.session, null);
                    CloneableList<QueryNode2> names = SqlTypes.collectStatements(statement.getTree());
                    if (names != null)
                    {
                        for (QueryNode2 name : names)
                        {
                            ColumnInfo2[] desc = mdata.getIndexes(
                                name.getSchema(), name.getTable(), 
                                name.getName(), (String) null);
                            if (desc != null)
                            {
                                ColumnList p = new ColumnList(desc);
                                // Keyed by table name alone, so two tables with the same name in
                                // different schemas keep only the last one read.
                                indexes.put(name.getName(), p);
                            }
                        }
                    }
                }
                catch (Exception ex) { }
            }

            // APPLY THE COLLECTED INDEXES TO THE QUERY.
            new PseudoColumnVisitor(this.session, indexes).rewrite(statement);
        }
    }

    @Override
	protected ResultCursor3 wrapResult(ResultCursor3 scroll)
        throws Exception
    {
        // The base rewrite runs first so the tracker records the final cursor.
        scroll = super.wrapResult(scroll);
        this.session.getResultTracker().track(this.limit, this.statement, scroll);
        return scroll;
    }

    @Override
	protected ResultCursor3 createResult()
        throws Exception
    {
        // GET THE LIMIT CONDITION.
        int expect = getRowLimit();

        // REUSE THE CACHED TABLE WHEN IT MATCHES THE QUERY.
        MetadataConnection2 conn = getMetaConnection();
        // The cached table is reused only when the query text matches ignoring case; a changed
        // limit or parameter with the same text still reuses it.
        if (this.cachedTable != null && this.cachedKey != null && 
    			StringUtil.equalsIgnoreCase(this.cachedTable.getContext().getQuery().getText(), 
    					this.statement.getText()))
        {
            return conn.open(this.cachedTable, this.position, expect);
        }

        // BUILD THE QUERY CONTEXT.
        NamedHandle ctx = new NamedHandle(
			this.statement, this.rootLevel,
		null, null);
        // The data metadata travels to the execution under the "DataMetadata" key.
        Hashtable metadata = new Hashtable();
        metadata.put("DataMetadata", getDataMetadata());
        ctx.setProperties(metadata);
        
        // EXECUTE THE QUERY.
        this.cachedTable = createSession(conn, ctx);
        ResultCursor3 scroll = conn.open(this.cachedTable, this.position, expect);
        return scroll;
    }

    @Override
	public boolean rewriteQuery()
        throws Exception
    {
        boolean modified = false;

        // SAVE THE ORIGINAL REQUEST.
        QueryNode2 oldRequest = statement.getTree().getFrom();

        // VALIDATE THE QUERY.
        checkQuery(statement);

        // EXPAND ASTERISK COLUMNS WHEN ENABLED.
        boolean fixColumns = (this.limit != null && 
    			!StringUtil.isNullOrEmpty(
    					this.limit.getText()) && 
    			!this.limit.isReadOnly() &&
    			this.session.getBoolean(
    				DriverProperty.ExpandAsteriskColumn, false) &&
    			!this.connSettings.isQueryPassthrough());
        // Expansion needs a non-empty, writable limit, the session property turned on, and no
        // passthrough mode.
        if (fixColumns)
        {
            SqlStatement rewritten = ColumnRewriter.rewriteWithContext(statement, this);
            if (!rewritten.equals(statement))
            {
                // CHANGE THE CURRENT QUERY TO THE REWRITTEN QUERY.
                modified = true;
                setQuery(rewritten);
            }
        }

        // PRE-EVALUATE THE CONSTANT CONDITION.
        boolean isCaseSensitive = 
        	StringUtil.equalsIgnoreCase("CaseSensitive", 
				this.connection.getProperty("QueryEngineMode"));
        // Case-sensitive comparison is used only when the "QueryEngineMode" property is
        // "CaseSensitive", ignoring case.
        if (canEvaluateCriteria(isCaseSensitive))
        {
            // EVALUATE THE CRITERIA.
            TypedValue value = SqlTypes.getValue(
            	statement.getSelect().getCriteria(), 
                isCaseSensitive);
            // A non-boolean result leaves the criteria and state untouched.
            if (value.getValueType() == ValueType.BOOLEAN)
            {
                // State 2 marks a query that returns no rows, so a constant false condition
                // short-circuits execution.
                if (!value.asBoolean(true))
                {
                    // THE CONDITION MATCHES NO RECORDS.
                	queryState = 2;
                }
                else
                {
                    // REMOVE THE COMPARISON BECAUSE IT IS ALWAYS TRUE.
                	 statement.getSelect().setCriteria((AbstractUpdateCommand)null);
                    // The query is set again after its criteria are dropped so the change takes
                    // effect through the setter.
                    setQuery(statement);
                    modified = true;
                }
            }
        }

        // A ZERO ROW LIMIT RETURNS NO RECORDS.
        if ( statement.getSelect() != null &&  statement.getSelect().getUpperIndex() == 0)
        {
        	// A maximum row count of zero gives the same empty-result state as a false condition.
        	queryState = 2;
        }

        // RETURN TRUE IF THE STATEMENT WAS MODIFIED.
        if (oldRequest !=  statement.getTree().getFrom())
        {
            modified = true;
            this.rebuildPlan();
        }
        // The non-short-circuit or makes sure the base normalization always runs.
        return modified | super.rewriteQuery();
    }

    @Override
	public boolean isSupported()
    {
        // Order matters: passthrough and the session property both allow queries without tables
        // before the select itself is checked.
        boolean supported = this.session.getBoolean(
    		DriverProperty.SupportNoTableQuery, false);
        if (this.connSettings.isQueryPassthrough())
        {
            return true;
        }
        if (supported)
        {
            return supported;
        }
        if ( statement.getSelect() == null)
        {
            return true;
        }
        // A select with no table is reported unsupported here, while a select on a dummy table is
        // also unsupported.
        if ( statement.getSelect().getTable() == null)
        {
            return false;
        }
        return !SqlTypes.isBlankOrDummy(statement.getSelect().getTable().getName());
    }

    /**
     * Indicates whether or not the criteria can be evaluated immediately.
     * @param caseSensitive Indicates whether the columns names must match case.
     * @return True if the criteria can be evaluated.
     */
    private boolean canEvaluateCriteria(boolean caseSensitive)
    {
        // THE PROPERTY CAN DISALLOW EVALUATION.
        if (!this.session.getBoolean(
    		DriverProperty.AllowEvaluateCriteria, true))
        {
            // Evaluation is allowed by default when the property is not set.
            return false;
        }

        // ONLY QUERIES WITH CRITERIA CAN BE EVALUATED.
        BoundedRowSet child =  statement.getSelect();
        if (child != null && child.getCriteria() != null)
        {
            // DYNAMIC TABLE FUNCTIONS ARE NOT EVALUATED AHEAD.
            if ( child.getTable() != null && child.getTable().getFunction() != null && 
    				child.getTable().getFunction().isDynamic())
            {
                // A dynamic table function may change per call, so its criteria are left for
                // execution.
                return false;
            }

            // CHECK THE CHILD CRITERIA IN THE CONDITION.
            if (SqlTypes.hasValue(child.getCriteria(), caseSensitive))
            {
                return true;
            }
        }

        return false;
    }
    
}
