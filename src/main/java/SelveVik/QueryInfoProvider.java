/*
 * Answers named lookups about a parsed SQL statement for scripts, rendering each requested part of
 * the statement tree as SQL text. resolve wraps the one answer in a Vector and wraps any failure
 * as an RSB-category error. resolveQueryInfo matches the key case-insensitively and picks the
 * matching piece of the tree, checking the statement's concrete type first. It returns an empty
 * string when the tree is missing, the statement type does not fit or the key is unknown.
 */
package SelveVik;

import java.util.Vector;

public class QueryInfoProvider  implements ScriptItemProvider
{
	/**
	 * Keys are compared with equalsIgnoreCase, so "query" and "QUERY" both select this entry.
	 */
	static private String queryKey = "Query";
	static private String selectColumnsKey = "SelectColumns";
	static private String tableKey = "Table";
	static private String isJoinKey = "Isjoin";
	static private String joinTableKey = "Jointable";
	static private String criteriaKey = "Criteria";
	static private String resolvedCriteriaKey = "ResolvedCriteria";
	static private String orderByKey = "Orderby";
	static private String groupByKey = "Groupby";
	static private String limitKey = "Limit";
	static private String offsetKey = "Offset";
	static private String insertSelectKey = "Insertselect";
	static private String updateSelectKey = "Updateselect";
	static private String upsertSelectKey = "Upsertselect";
	static private String deleteSelectKey = "Deleteselect";
	static private String bulkOperationColumnsKey = "Bulkoperationcolumns";
	static private String tempTableColumnsKey = "Temptablecolumns";
	static private String nullUpdatesKey = "Nullupdates";
    static private String isSchemaOnlyKey = "Isschemaonly";
	
	private SqlStatement session;
	private SqlParameterList queryResolver;	
	/**
	 * A mode of 2 makes IsSchemaOnly answer "True".
	 */
	private int mode;
	
	public QueryInfoProvider(SqlStatement session, SqlParameterList queryResolver, int mode)
	{
		this.session = session;
		this.queryResolver = queryResolver;
		this.mode = mode;
	}
	
	@Override
	public Vector resolve(String key) throws CodedException2
	{
		Vector list = null;
		
		try
		{
			String result = resolveQueryInfo(key);
			// A null answer is passed on as null rather than as an empty Vector.
			if (null == result)
			{
				return null;
			}

			list = new Vector();

			list.add(result);
		}
		catch(Exception e)
		{
			throw ErrorBuilder.wrap(e, ErrorCategory.RSB);
		}
		
		return list;
	}
	
	@Override
	public String resolve(String key, String defaultVal) throws CodedException2
    {
    	// This overload returns an empty string whatever key and default it is given.
    	String defaultForValidate = "";
    	return defaultForValidate;
    }
    
    @Override
    public String[] names()
    {
        return new String[] {queryKey, selectColumnsKey, tableKey, isJoinKey, joinTableKey, criteriaKey, orderByKey, groupByKey, limitKey, offsetKey, insertSelectKey, updateSelectKey, upsertSelectKey, deleteSelectKey, bulkOperationColumnsKey, tempTableColumnsKey, nullUpdatesKey, isSchemaOnlyKey};
    }

	@Override
	public String describe()
	{
		return "_query";
	}
	
    private String resolveQueryInfo(String key) throws Exception
    {
        // Two renderers: ResolvedCriteria uses the copy, which has resolveValues turned on, and
        // every other key uses the plain one. The option is set on the copy, not on dialect.
        DatabaseDriver dialect = DatabaseDriver.createDefault();
        DatabaseDriver resolvedDialect = dialect.copy();
        DatabaseInfo options = resolvedDialect.getOptions();
        options.setResolveValues(true);// used for ResolvedCriteria
        resolvedDialect.setOptions(options);
        ResultNode root = session.getTree();
        // Without a parsed tree every key, including Query, yields an empty string.
        if (root == null)
        {
        	return "";
        }
        
        if (StringUtil.equalsIgnoreCase(queryKey, key))
        {
            if (session != null)
            {
                // Query returns the statement text as written rather than re-rendered SQL.
                return session.getText();
            }
            else
            {
                return "";
            }
        }
        else if (StringUtil.equalsIgnoreCase(selectColumnsKey, key))
        {
            CloneableList<NamedTypeBase> columns = root.createEntries();
        	return dialect.getGeneratedSql(columns);
        }
        else if (StringUtil.equalsIgnoreCase(tableKey, key))
        {
        	return dialect.getSqlFromQueryNode(root.getRoot());
        }
        else if (StringUtil.equalsIgnoreCase(isJoinKey, key))
        {
        	// IsJoin reflects whether the root table source has a filter, as "True" or "False".
        	return root.getRoot().hasFilter() ? "True" : "False";
        }
        else if (StringUtil.equalsIgnoreCase(joinTableKey, key))
        {
        	TableSource table = root.getRoot();
        	// JoinTable renders that filter's condition, or an empty string when there is none.
        	if (table.hasFilter() && table.getFilter() != null)
        	{
        		AbstractUpdateCommand joinCondition = table.getFilter().getCondition(); 
        		return dialect.getSqlFromCondition(joinCondition);
        	}
        	else
        	{
        		return "";
        	}
        }
        else if (StringUtil.equalsIgnoreCase(criteriaKey, key))
        {
        	// Criteria renders the condition from getFallback on the tree root with plain values,
        	// whereas ResolvedCriteria renders the same condition with resolved values.
        	AbstractUpdateCommand critoria = root.getFallback(); 
        	return dialect.getSqlFromCondition(critoria);
        }
        else if (StringUtil.equalsIgnoreCase(resolvedCriteriaKey, key))
        {
        	AbstractUpdateCommand resolvedCriteria = root.getFallback(); 
        	return resolvedDialect.getSqlFromCondition(resolvedCriteria);
        }
        else if (StringUtil.equalsIgnoreCase(orderByKey, key))
        {
            // OrderBy and GroupBy exist only on a SelectQuery root; any other statement gives an
            // empty string.
            if (root instanceof SelectQuery)
            {
            	CloneableList<ResultColumn> orderBy = ((SelectQuery)root).getRows(); 
            	return dialect.getSqlFromResultColumns(orderBy);
            }
            else
            {
            	return "";
            }
        }
        else if (StringUtil.equalsIgnoreCase(groupByKey, key))
        {
            if (root instanceof SelectQuery)
            {
            	CloneableList<AbstractNode> groupBy = ((SelectQuery)root).newColumns();
            	return dialect.getSqlFromNodes(groupBy);
            }
            else
            {
            	return "";
            }
        }
        else if (StringUtil.equalsIgnoreCase(limitKey, key))
        {
            // Limit renders the upper bound and Offset the lower bound, and only for a
            // BoundedRowSet root.
            if (root instanceof BoundedRowSet)
            {
                BoundedRowSet selectQuery = (BoundedRowSet) root;
                AbstractNode qurb = selectQuery.getUpperBound();
                return dialect.getSqlFromNode(qurb);
            }
            else
            {
                return "";
            }
        }
        else if (StringUtil.equalsIgnoreCase(offsetKey, key))
        {
            if (root instanceof BoundedRowSet)
            {
                BoundedRowSet selectQuery = (BoundedRowSet) root;
                AbstractNode qurb = selectQuery.getLowerBound();
                return dialect.getSqlFromNode(qurb);
            }
            else
            {
                return "";
            }
        }
        else if (StringUtil.equalsIgnoreCase(insertSelectKey, key))
        {
            // Each of the four *Select keys renders the whole statement, and only when its type
            // matches and it carries a select or where subquery.
            if (root instanceof InsertStatement && ((InsertStatement)root).getSelectQuery() != null)
            {
                return dialect.getSqlFromStatement(root);
            }
            else
            {
                return "";
            }
        }
        else if (StringUtil.equalsIgnoreCase(updateSelectKey, key))
        {
            if (root instanceof UpdateStatement && ((UpdateStatement)root).getSelectSource() != null)
            {
            	return dialect.getSqlFromStatement(root);
            }
            else
            {
                return "";
            }
        }
        else if (StringUtil.equalsIgnoreCase(upsertSelectKey, key))
        {
            if (root instanceof UpsertStatement && ((UpsertStatement)root).getSelectQuery() != null)
            {
                return dialect.getSqlFromStatement(root);
            }
            else
            {
                return "";
            }
        }
        else if (StringUtil.equalsIgnoreCase(deleteSelectKey, key))
        {
            if (root instanceof DeleteStatement && ((DeleteStatement)root).getWhereQuery() != null)
            {
                return dialect.getSqlFromStatement(root);
            }
            else
            {
                return "";
            }
        }
        else if (StringUtil.equalsIgnoreCase(bulkOperationColumnsKey, key))
        {
            // BulkOperationColumns takes the statement's own columns for insert, update and
            // upsert, but the where query's columns for delete.
            if (root instanceof InsertStatement && ((InsertStatement)root).getSelectQuery() != null)
            {
            	CloneableList<NamedTypeBase> headers = root.createEntries();
            	return dialect.getGeneratedSql(headers);
            }
            else if (root instanceof UpdateStatement && ((UpdateStatement)root).getSelectSource() != null)
            {
            	CloneableList<NamedTypeBase> headers = root.createEntries();
            	return dialect.getGeneratedSql(headers);
            }
            else if (root instanceof UpsertStatement && ((UpsertStatement)root).getSelectQuery() != null)
            {
            	CloneableList<NamedTypeBase> headers = root.createEntries();
            	return dialect.getGeneratedSql(headers);
            }
            else if (root instanceof DeleteStatement && ((DeleteStatement)root).getWhereQuery() != null)
            {
            	CloneableList<NamedTypeBase> headers = ((DeleteStatement)root).getWhereQuery().createEntries();
            	return dialect.getGeneratedSql(headers);
            }

            return "";
        }
        else if (StringUtil.equalsIgnoreCase(tempTableColumnsKey, key))
        {
        	CloneableList<NamedTypeBase> headers;
            // TempTableColumns always takes the columns of the subquery, never those of the outer
            // statement.
            if (root instanceof InsertStatement && ((InsertStatement)root).getSelectQuery() != null)
            {
               	headers = ((InsertStatement)root).getSelectQuery().createEntries();
            	return dialect.getGeneratedSql(headers);
            }
            else if (root instanceof DeleteStatement && ((DeleteStatement)root).getWhereQuery() != null)
            {
               	headers = ((DeleteStatement)root).getWhereQuery().createEntries();
            	return dialect.getGeneratedSql(headers);
            }
            else if (root instanceof UpdateStatement && ((UpdateStatement)root).getSelectSource() != null)
            {
               	headers = ((UpdateStatement)root).getSelectSource().createEntries();
            	return dialect.getGeneratedSql(headers);
            }
            else if (root instanceof UpsertStatement && ((UpsertStatement)root).getSelectQuery() != null)
            {
               	headers = ((UpsertStatement)root).getSelectQuery().createEntries();
            	return dialect.getGeneratedSql(headers);
            }
            else
            {
                return "";
            }
        }
        else if (StringUtil.equalsIgnoreCase(nullUpdatesKey, key))
        {
        	// NullUpdates is derived by EmptyItemNames from the whole tree.
        	return new EmptyItemNames().joinMissingNames(root);
        }
        else if (StringUtil.equalsIgnoreCase(isSchemaOnlyKey, key))
        {
        	return mode == 2 ? "True" : "False";
        }
        else
        {
        	return "";
        }
    }
}
