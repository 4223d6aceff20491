/*
 * Base class for expression nodes that run a sub-select and cache its value. Subclasses build
 * copies, validate the returned cursor and turn it into a value. evaluate goes through
 * runSubQuery, which builds the cursor, fetches rows through the enclosing DataAccessModel and
 * checks the result. An invalid result closes the cursor and throws with the statement's SQL text.
 * The value is cached until resolve clears it, and every evaluate(ElementList) call drops it when
 * caching is off.
 */
package SelveVik;

import java.util.List;

public abstract class SubQueryNode extends AliasedTable {
  private SourceWrapper source;
  private DataAccessModel session;
  private QueryExecutionContext context;
  private TreeNode2 cachedValue;
  private String alias;
  private boolean cacheEnabled;
  private boolean negated;
  private ResultNode statementTree;
  
  abstract protected AbstractSelectItem createExecutor(SourceWrapper plan, String alias, SqlExpression columnRef, boolean negated, DataAccessModel ds, QueryExecutionContext ctx) throws Exception;
  abstract protected boolean validateResult(ResultRowCursor reader) throws Exception;
  abstract protected TreeNode2 buildResult(ResultRowCursor reader) throws Exception;
  
  /**
   * Fallback column info typed VARCHAR and labelled with the alias names, used when computeInfo
   * fails or returns null.
   */
  private ResultColumnInfo defaultInfo(int n, int profile) {
	    return new ResultColumnInfo(n,"","",getAliasName(),getAliasName(),alias,alias,profile,0,2000,0,0,false,false,false,true,true,false,false,null,null,null);
	  }
  /** The sub-select this node runs. */
  protected SourceWrapper getSource() {
    return source;
  }
  /** The statement of the sub-select last run (set by runSubQuery). */
  protected ResultNode getQuery() {
    return statementTree;
  }
  protected ResultColumnInfo createInfo(int position, ColumnDescriptor desc) {
    return ResultColumnInfo.fromBase(position,getAliasName(),getAliasName(),alias,alias,desc);
  }
  protected ResultColumnInfo computeInfo(int position, int level) throws Exception {
	    return defaultInfo(position,java.sql.Types.VARCHAR);
	  }
  
  protected SchemaSource createSubQueryCursor(BoundedRowSet predicate, TreeWalker iter) throws Exception {
    return session.createRequest(context.getSession(),new SqlStatement(predicate),null,iter);
  }
  protected boolean needsRecompute(boolean mustClose) {
    return false;
  }
  SubQueryNode(SourceWrapper plan, String name, SqlExpression columnRef, boolean negated, boolean cache, DataAccessModel ds, QueryExecutionContext ctx) {
    super(plan,columnRef,name,name);
    source = plan;

    // walk up to the nearest enclosing database session
    ProviderConnection inner = ds.getStatistics();
    // A failing reconnect stops the walk silently. If no DataAccessModel is reached, the given ds
    // is used as the session.
    try { 
      while (inner != null && !(inner instanceof DataAccessModel))
        inner = inner.reconnect(); 
    } catch (Exception ignore) { 
    }
    session = (inner instanceof DataAccessModel) ? (DataAccessModel)inner : ds;
    
    context = ctx;
    alias = name;
    cacheEnabled = cache;
    this.negated = negated;
  }
  protected ResultRowCursor runSubQuery(boolean negated, int readFlags) throws Exception {
    SchemaSource sub = buildCursor();
    // The statement is recorded before fetching, so getQuery and the error text below describe
    // this run.
    statementTree = sub.getStatistics().getSource().getTree();
    ExecModel.getTracer(context.getSession()).visitTextNode(
    		"Preparing to execute correlated or scalar sub-query:\n\t" + statementTree, OutputCategory.INFO);
    
    ResultRowCursor result = session.fetchRows(sub,readFlags,false);
    // valid stays false when validateResult throws, so the finally block closes the cursor on both
    // failure paths.
    boolean valid = false;
    try {
      valid = checkResult(result);
    } finally {
      if (!valid && result != null)
        result.close();
    }
    if (!valid) {
      String s = DatabaseDriver.createDefault().toSql(statementTree);
      throw SqlExceptions.create(new ErrorDetails("Sub-query result is wrong or not supported: " + s));
    }
    return result;
  }
  
  protected QueryExecutionContext getContext() {
	  return context;
  }
  
  protected TreeNode2 evaluate(boolean negated) throws Exception {
    // needsRecompute returns false in this class, so a cached value is reused until resolve or
    // evaluate(ElementList) clears it.
    if (cachedValue != null && !needsRecompute(negated))
      return cachedValue;
    
    // Cleared first so that a failed run leaves no stale value behind.
    cachedValue = null;
    ResultRowCursor results = null;
    try {
      results = runSubQuery(negated, context.getIsolationLevel());
      cachedValue = toResult(results);

      return cachedValue;
    }
    finally {
      // When keepsResult is true the cursor stays open for the subclass. It is false here, so the
      // cursor is closed.
      if (results != null && !keepsResult())
        results.close();
    }
  }
  @Override
  public void accept(QueryExecutionContext reader) throws Exception {
	  
  }
  public boolean keepsResult() {
    return false;
  }
  @Override
  protected AbstractSelectItem copyInstance() throws Exception {
    return createExecutor(source,alias,getParent(),negated,session,context);
  }
  
  @Override
  public void replaceChild(FlagHolder atom, FlagHolder newAtom) {
  }

  @Override
  public int compareWith(TreeNode2 exp, QueryExecutionContext ctx) {
	  try{
		  // Returns 0 only when the other node wraps the very same source object, compared by
		  // reference; every other case, including an exception, gives -1.
		  if (!(exp instanceof SubQueryNode))
			  return -1;
		  if(getSource()==((SubQueryNode)exp).getSource())
			  return 0;
		    return -1;
	  }
	  catch(Exception e){
		  return -1;
	  }
  }

  
  @Override
  public List<FlagHolder> getChildren() {
    // Returns null rather than an empty list, so callers must check for it.
    return null;
  }
  @Override
  public boolean isAggregate() {
    return true;
  }

  @Override
  public void resolve() throws Exception {
    cachedValue = null;
  }
  @Override
  public int getDeclaredType() {
    // Returns -99 until a value has been cached.
    return (cachedValue != null) ? cachedValue.getDeclaredType() : -99;
  }
  @Override
  public boolean isNested() {
    // && binds tighter than ||, so a negated node counts as nested on its own.
    return getParent() != null && getParent().isNested() || negated;
  }
  
  @Override
  public TreeNode2 evaluate(ElementList witness) throws Exception {
    // With caching off, every call runs the sub-query again.
    if (!cacheEnabled)
      cachedValue = null;
    
    return evaluate(false);
  }
  @Override
  public TreeNode2 evaluateAll(ElementList path) throws Exception {
    return evaluate(path);
  }

  @Override
  public ResultColumnInfo getRange(int coord, int height) {
	    ResultColumnInfo info = null; 
	    // Exceptions from computeInfo are ignored and the VARCHAR default is used.
	    try { 
	      info = computeInfo(coord,height);
	    } catch (Exception e) { 
	    }
	    if (info == null)
	      info = defaultInfo(coord,java.sql.Types.VARCHAR);
	    
	    return info;
	  }
  private SchemaSource buildCursor() throws Exception {
	    // Each of these wrappers rethrows any exception unchanged.
	    try {
	      return createSubQueryCursor(source.getSource(),null);
	    } catch (Exception ex) {
	      throw ex;
	    }
	  }
  private boolean checkResult(ResultRowCursor reader) throws Exception {
	    try {
	      return validateResult(reader);
	    } catch (Exception ex) {
	      throw ex;
	    }
	  }
  private TreeNode2 toResult(ResultRowCursor reader) throws Exception {
	    try {
	      return buildResult(reader);
	    } catch (Exception ex) {
	      throw ex;
	    }
	  }
}
