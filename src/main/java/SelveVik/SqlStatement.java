package SelveVik;

import java.util.ArrayList;

public final class SqlStatement implements Copyable
{   
	private static SqlNodeVisitor defaultContext = null;
	
	private ResultNode tree = null;
	public Exception error = null;
	private String text = null;
	private OpType kind = OpType.UNPARSED;
	
	public SqlStatement(String text, ResultNode tree, OpType kind)
	{
		this.tree = tree;
		this.text = text;
		this.kind = kind;
	}
	
	/**
	 * Order matters: the first matching instanceof wins, so a subtype must be tested before its
	 * supertype, and any other tree gives UNKNOWN.
	 */
	public SqlStatement(ResultNode tree)
	{
		this.tree = tree;
		this.text = null;
		
		if ((tree instanceof SelectIntoStatement)) kind = OpType.SELECTINTO;
		else if (tree instanceof BoundedRowSet) kind = OpType.SELECT;		
		else if (tree instanceof DeleteStatement) kind = OpType.DELETE;
		else if (tree instanceof InsertStatement) kind = OpType.INSERT;
		else if (tree instanceof UpsertStatement) kind = OpType.UPSERT;
		else if (tree instanceof UpdateStatement) kind = OpType.UPDATE;
		else if (tree instanceof MergeStatement) kind = OpType.MERGE;
		else if ((tree instanceof CacheQuery)) kind = OpType.CACHE;
		else if (tree instanceof CheckCacheStatement) kind = OpType.CHECKCACHE;
		else if (tree instanceof SyncCriteria) kind = OpType.REPLICATE;
		else if (tree instanceof QueryNode) kind = OpType.KILL;
		else if (tree instanceof SelectStatement) kind = OpType.GETDELETED;
        else if (tree instanceof NamedStatement) kind = OpType.MEMORYQUERY;
        else if (tree instanceof LoadMemoryQueryStatement) kind = OpType.LOADMEMORYQUERY;
		else if (tree instanceof ResetStatement) kind = OpType.RESET;
		else if (tree instanceof ProcedureCall) kind = OpType.EXEC;
        else if (tree instanceof CallStatement) kind = OpType.CALL;
        else if (tree instanceof CreateTableStatement) kind = OpType.CREATE;
        else if (tree instanceof ViewDefinition) kind = OpType.CREATEVIEW;
        else if (tree instanceof DropTableNode) kind = OpType.DROP;
        else if (tree instanceof CommitStatement) kind = OpType.COMMIT;
        else if (tree instanceof RollbackStatement) kind = OpType.ROLLBACK;
        else if (tree instanceof XmlUpdategramNode) kind = OpType.XML;
        else if (tree instanceof AlterTableStatement) kind = OpType.ALTERTABLE;
        else if (tree instanceof UseStatement) kind = OpType.USE;
        else if (tree instanceof CopyFromStatement) kind = OpType.COPYFROM;
		else kind = OpType.UNKNOWN;
	}
	
	public static SqlNodeVisitor getDefaultContext()
	{
		return defaultContext;
	}
	
	public ResultNode getTree()
	{
		return tree;
	}
	
	public String getText()
	{
		return text;
	}
	
	public OpType getKind()
	{
		return kind;
	}
	
	/**
	 * Boxed Boolean; CALL, EXEC and SP all count as procedures.
	 */
	public Boolean isProcedure() 
	{
		return ((kind == OpType.CALL) || (kind == OpType.EXEC) || (kind == OpType.SP));		
	}    
	
	public Exception getError()
	{
		return error;
	}

	/**
	 * Whether the statement was built from a tree in code rather than parsed from text.
	 */
	public boolean isBuilt()
	{
		return text == null;
	}
	
	/**
	 * Returns this statement cast to a SELECT statement, or null if this statement is not a SELECT.
	 */
	public BoundedRowSet asSelect()
	{
		return cast(tree, BoundedRowSet.class);
	}
	
	/**
	 * Returns this statement cast to a SELECT INTO statement, or null if this statement is not a SELECT INTO.
	 */
	public SelectIntoStatement asSelectInto()
	{
		return cast(tree, SelectIntoStatement.class);
	}
	
	public CreateSchemaStatement asCreateSchema()
	{
		return cast(tree, CreateSchemaStatement.class);
	}
	
	public CreateSchemaStatement2 asDropSchema()
	{
		return cast(tree, CreateSchemaStatement2.class);
	}
	
	/**
	 * Returns this statement cast to a CREATE statement, or null if this statement is not a CREATE.
	 */
	public CreateTableStatement asCreate()
	{
		return cast(tree, CreateTableStatement.class);
	}

	public ViewDefinition asCreateView()
	{
		return cast(tree, ViewDefinition.class);
	}

	public CommitStatement asCommit()
	{
		return cast(tree, CommitStatement.class);
	}

	public RollbackStatement asRollback()
	{
		return cast(tree, RollbackStatement.class);
	}

	/**
	 * Returns this statement cast to a DROP statement, or null if this statement is not a DROP.
	 */
	public DropTableNode asDrop()
	{
		return cast(tree, DropTableNode.class);
	}

	/**
	 * Returns this statement cast to a DELETE statement, or null if this statement is not a DELETE.
	 */
	public DeleteStatement asDelete()
	{
		return cast(tree, DeleteStatement.class);
	}

	/**
	 * Returns this statement cast to an INSERT statement, or null if this statement is not an INSERT.
	 */
	public InsertStatement asInsert()
	{
		return cast(tree, InsertStatement.class);
	}
	
	
	/**
	 * Returns this statement cast to an UPSERT statement, or null if this statement is not an UPSERT.
	 */
	public UpsertStatement asUpsert()
	{
		return cast(tree, UpsertStatement.class);
	}

	/**
	 * Returns this statement cast to an UPDATE statement, or null if this statement is not an UPDATE.
	 */
	public UpdateStatement asUpdate()
	{
		return cast(tree, UpdateStatement.class);
	}
    
    /**
     * Returns this statement cast to a MERGE statement, or null if this statement is not a MERGE.
     */
    public MergeStatement asMerge()
    {
        return cast(tree, MergeStatement.class);
    }

	/**
	 * Returns this statement cast to a CACHE statement, or null if this statement is not a CACHE.
	 */
	public CacheQuery asCache()
	{
		return cast(tree, CacheQuery.class);
	}
	
	/**
	 * Returns this statement cast to a REPLICATE statement, or null if this statement is not a REPLICATE.
	 */
	public SyncCriteria asReplicate()
	{
		return cast(tree, SyncCriteria.class);
	}
	
	/**
	 * Returns this statement cast to a KILL statement, or null if this statement is not a KILL.
	 */
	public QueryNode asKill()
	{
		return cast(tree, QueryNode.class);
	}

	/**
	 * Returns this statement cast to a GETDELETED statement, or null if this statement is not a GETDELETED.
	 */
	public SelectStatement asGetDeleted()
	{
		return cast(tree, SelectStatement.class);
	}	
	
	/**
	 * Returns this statement cast to a RESET statement, or null if this statement is not a RESET.
	 */
	public ResetStatement asReset()
	{
		return cast(tree, ResetStatement.class);
	}
	
	/**
	 * Returns this statement cast to an EXEC (EXECUTE) statement, or null if this statement is not an EXEC(UTE).
	 */
	public ProcedureCall asExec()
	{
		return cast(tree, ProcedureCall.class);
	}
    
    /**
     * Returns this statement cast to a CALL statement, or null if this statement is not a CALL
     */
    public CallStatement asCall()
    {
        return cast(tree, CallStatement.class);
    }

    /**
     * Returns this statement cast to a memory query statement
     */
    public NamedStatement asMemoryQuery()
    {
        return cast(tree, NamedStatement.class);
    }

    public NamedObjectStatement asCheckedStatement()
    {
        return cast(tree, NamedObjectStatement.class);
    }

    /**
     * Returns this statement cast to a LOAD MEMORY QUERY statement
     */
    public LoadMemoryQueryStatement asLoadMemoryQuery()
    {
        return cast(tree, LoadMemoryQueryStatement.class);
    }

    /**
     * Returns this statement cast to a XML statement
     */
    public XmlUpdategramNode asXml()
    {
        return cast(tree, XmlUpdategramNode.class);
    }

    /**
     * Returns this statement cast to a ALTER TABLE statement
     */
    public AlterTableStatement asAlterTable()
    {
        return cast(tree, AlterTableStatement.class);
    }

    public ViewStatement asPrepare()
    {
        return cast(tree, ViewStatement.class);
    }

    /**
     * Returns this statement cast to a CHECK CACHE statement
     */
    public CheckCacheStatement asCheckCache()
    {
        return cast(tree, CheckCacheStatement.class);
    }

    public UseStatement asUse()
    {
        return cast(tree, UseStatement.class);
    }

    public ShowStatement asShow()
    {
        return cast(tree, ShowStatement.class);
    }

    // Other names the callers use for the members above.

    public static SqlStatement fromText(String sql) { return parse(sql); }

    public ResultNode getBody() { return tree; }

    public ResultNode getCommand() { return tree; }

    public ResultNode getParsedQuery() { return tree; }

    public String getQueryText() { return text; }

    public String getSql() { return text; }

    public OpType getType() { return kind; }

    public OpType getStatementType() { return kind; }

    public OpType getOperationType() { return kind; }

    public OpType getOpType() { return kind; }

    public BoundedRowSet getSelect() { return asSelect(); }

    public InsertStatement getInsert() { return asInsert(); }

    public UpdateStatement getUpdate() { return asUpdate(); }

    public UpsertStatement getUpsert() { return asUpsert(); }

    public DeleteStatement getDelete() { return asDelete(); }

    public ViewDefinition getCreateView() { return asCreateView(); }

    public ViewStatement getAlterView() { return asPrepare(); }

    public DropTableNode getDropStatement() { return asDrop(); }

    public DropTableNode getDropClause() { return asDrop(); }

    public UseStatement getUse() { return asUse(); }

    public ProcedureCall getExecute() { return asExec(); }

    /**
     * The tree is cloned when present; the text, kind and error reference are shared with the
     * copy.
     */
    @Override
    public Object clone()
    {
        SqlStatement copy = new SqlStatement(text, tree == null ? null : (ResultNode) tree.clone(), kind);
        copy.error = error;
        return copy;
    }

    /**
     * Gives null when the item is null or of another type, so the as* methods never throw on a
     * mismatch.
     */
    public static <T> T cast(Object item, Class<T> type)
    {
        return type.isInstance(item) ? (T) item : null;
    }

    /**
     * Only an error described as "Fatal error on normalization" is rethrown; any other failure is
     * logged as a warning and the statement stays as it was.
     */
    public static void normalize(SqlStatement sql, ConnectionView source, NormalizeOptions options) throws Exception
    {
        try
        {
            sql.applyNormalization(options, source);
            // Here source is used without a null check, unlike in the catch blocks.
            ConnectionLogger log = source.getConnectionLogger();
            if (log != null)
            {
                log.logMessage(2, Messages.SQL, ErrorChainFactory.format("Normalized query: [{0}]", new Object[]{sql.getTree().toString()}));
            }
        }
        catch (CodedException2 e)
        {
            if (StringUtil.equalsIgnoreCase("Fatal error on normalization", SqlExceptions.getExceptionMessage(null, e)))
                throw e;

            if (source != null)
            {
                ConnectionLogger log = source.getConnectionLogger();
                if (log != null)
                    log.logMessage(2, Messages.SQL, ErrorChainFactory.format("Warning: {0}", new Object[]{StringUtil.getMessage(e)}));
            }
        }
        catch (Exception e)
        {
            if (source != null)
            {
                ConnectionLogger log = source.getConnectionLogger();
                if (log != null)
                    log.logMessage(2, Messages.SQL, ErrorChainFactory.format("Warning: {0}", new Object[]{StringUtil.getMessage(e)}));
            }
        }
    }

	/**
	 * The tree is replaced before the normalizer error is checked, so the new tree is kept even
	 * when the call then throws.
	 */
	public void applyNormalization(NormalizeOptions options, ConnectionView context) throws Exception
	{ 
		Normalizer decorator = new Normalizer(); 
		tree = decorator.normalize(options, tree, context);
		 
		if (decorator.getError() != null)
			throw decorator.getError();                       
    }
	
	/**
	 * Parses the sql and returns the parsetree.
	 */
	public static SqlStatement parse(String sql)
	{
		return SqlStatement.parse(sql, defaultContext);
	}
	
	/**
	 * Parses the sql and returns the parsetree.
	 */
	public static SqlStatement parse(String sql, SqlNodeVisitor context)
	{
        SqlStatement temp = RoutineParser.parse(sql, context);
        if (temp != null) return temp;

		SqlTokenReader scanner = null;
		if (context != null)
			scanner = new SqlTokenReader(sql, context.getDefaultOptions());
		else
			scanner = new SqlTokenReader(sql);
		
		return RoutineParser.parse(scanner, context);
	}
	
	/**
	 * Parses all of the statements in the sql string using the default context. 
	 */
	public static SqlStatement[] parseAll(String sql) throws Exception
	{
		return SqlStatement.parseAll(sql, defaultContext);
	}

	/**
	 * Parses all of the statements in the sql string using the passed in context.
	 * 
	 */
	public static SqlStatement[] parseAll(String sql, SqlNodeVisitor context) throws Exception
	{
		ArrayList al = new ArrayList(); 
		
		SqlStatement temp = RoutineParser.parse(sql, context);
		boolean somethingFailed = false;
				
		if (temp == null)
		{
			SqlTokenReader scanner = null;
			if (context != null)
				scanner = new SqlTokenReader(sql, context.getDefaultOptions());
			else
				scanner = new SqlTokenReader(sql);
			
			while (!scanner.isAtEnd())
			{
				// Delimiters between statements are skipped, so "a;;b" gives two statements.
				if (scanner.peekToken().isDelimiter())
				{
					if (!scanner.isAtEnd())
						scanner.nextToken();
					else
						break;
				}
				else
				{					
					temp = RoutineParser.parse(scanner, context);
					if (temp.getError() != null)
					{                                                
						somethingFailed = true;
                        break;
					}

					al.add(temp);
				}
			}
			
			// Text that holds only delimiters or nothing raises an "Empty statement." syntax
			// error.
			if (al.size() == 0 && !somethingFailed)
				throw scanner.syntaxError(ErrorChainFactory.format("Empty statement."));
		}
		else
			al.add(temp);
		
		if(!somethingFailed) // all statements OK ? return array
			return (SqlStatement[]) al.toArray(new SqlStatement[0]);
		else if(al.size()>0) // return the whole text as one unparsed statement
		{
			SqlTokenReader textScanner = null;
			if (context != null)
				textScanner = new SqlTokenReader(sql, context.getDefaultOptions());
			else
				textScanner = new SqlTokenReader(sql);
			ResultNode textNode = new RawTextStatement(textScanner, context);
			SqlStatement textEr = new SqlStatement(sql, textNode, OpType.UNPARSED);
			return new SqlStatement[]{ textEr } ; 
		}
		else
			return new SqlStatement[]{ temp } ; 
	}
	
}
