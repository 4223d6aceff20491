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
            // Passthrough skips the table qualifier check, but the statement is still validated.
            if (!this.connSettings.isQueryPassthrough()) {
				verifyQualifiers();
			}

            super.validateStatement();
        }
        else {
			super.validateStatement();
		}
    }

    @Override
    protected void beforeBind() throws Exception
    {
        // REBUILD THE QUERY PLAN UNLESS IN PASSTHROUGH MODE.
    	if (!this.connSettings.isQueryPassthrough()) {
			// In passthrough mode the root node is left as it is.
			init();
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
            ProviderConnection conn = getMetaConnection();
            Hashtable indexes = new Hashtable();
            // Walks the chain of wrapped connections until it finds the metadata cache layer; with
            // none in the chain, no indexes are gathered.
            while (conn != null && !(conn instanceof CachedMetadataProvider))
            {
                conn = conn.getDelegate();
            }
            if (conn != null)
            {
                try
                {
                    // The column metadata of each table is read through the cache layer found.
                    CloneableList<TableSource> names = SqlTypes.collectStatements(statement.getTree());
                    if (names != null)
                    {
                        for (TableSource name : names)
                        {
                            ColumnDescriptor[] desc = conn.getColumns(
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
	protected ResultRowCursor wrapResult(ResultRowCursor scroll)
        throws Exception
    {
        // The base rewrite runs first so the last result records the final cursor.
        scroll = super.wrapResult(scroll);
        this.session.getResultState().setContext(this.rootNode, this.statement, scroll);
        return scroll;
    }

    @Override
	protected ResultRowCursor createResult()
        throws Exception
    {
        // GET THE LIMIT CONDITION.
        int expect = getFlags();

        // REUSE THE CACHED TABLE WHEN IT MATCHES THE QUERY.
        ProviderConnection conn = getMetaConnection();
        // The cached table is reused only when the query text matches ignoring case; a changed
        // limit or parameter with the same text still reuses it.
        if (this.prepared != null && this.colParams != null && 
    			StringUtil.equalsIgnoreCase(this.prepared.getStatistics().getQuery().getText(), 
    					this.statement.getText()))
        {
            return conn.fetchRows(this.prepared, this.params, expect);
        }

        // BUILD THE QUERY CONTEXT.
        NamedHandle ctx = new NamedHandle(
			this.statement, this.rootLevel,
		null, null);
        // The data metadata travels to the execution under the "DataMetadata" key.
        Hashtable metadata = new Hashtable();
        metadata.put("DataMetadata", getMetadataSource());
        ctx.setProperties(metadata);
        
        // EXECUTE THE QUERY.
        this.prepared = createSession(conn, ctx);
        ResultRowCursor scroll = conn.fetchRows(this.prepared, this.params, expect);
        return scroll;
    }

    @Override
	public boolean rewriteQuery()
        throws Exception
    {
        boolean modified = false;

        // SAVE THE ORIGINAL REQUEST.
        TableSource oldRequest = statement.getTree().getFrom();

        // VALIDATE THE QUERY.
        validateSyntax();

        // EXPAND ASTERISK COLUMNS WHEN ENABLED.
        boolean fixColumns = (this.rootNode != null && 
    			!StringUtil.isNullOrEmpty(
    					this.rootNode.getName()) && 
    			!this.rootNode.hasValue() &&
    			this.session.getBoolean(
    				DriverProperty.ExpandAsteriskColumn, false) &&
    			!this.connSettings.isQueryPassthrough());
        // Expansion needs a named root table that is not a table function, the session property
        // turned on, and no passthrough mode.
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
                // The schema-only flag marks a query that returns no rows, so a constant false
                // condition short-circuits execution.
                if (!value.asBoolean(true))
                {
                    // THE CONDITION MATCHES NO RECORDS.
                	this.flags |= CommandTypes.SCHEMA_ONLY;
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
        	this.flags |= CommandTypes.SCHEMA_ONLY;
        }

        // RETURN TRUE IF THE STATEMENT WAS MODIFIED.
        if (oldRequest !=  statement.getTree().getFrom())
        {
            modified = true;
            this.init();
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
            // TABLE FUNCTIONS ARE NOT EVALUATED AHEAD.
            if ( child.getTable() != null && child.getTable().hasValue())
            {
                // A table function (ExecSp...) may change per call, so its criteria are left for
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
