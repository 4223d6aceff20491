/*
 * Executes one relation of a join and returns a ResultRowCursor, which the typed hooks then read
 * for columns, counts and row values; the Object-typed overrides only cast and delegate to them.
 * executeNested enters composeAndExecute, which picks a query tree from the relation's condition,
 * parent or nested query and hands it to executeQuery for select, composite select or composite
 * node trees, and to executeRelation otherwise. executeRelation returns early through an empty
 * default reader, derived values, a variable cursor, a metadata-only cursor, sliced execution or
 * re-entry before it fetches rows from a provider connection. The rowsReturned flag is shared by
 * markReplaced, fetchCount and appendColumns.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Runs one relation of a join by pushing its query down, and adapts ResultRowCursor to the base
 * class's untyped cursor hooks.
 */
public class PushdownRelation extends QueryTableBase
{
  /**
   * Connection for ordinary fetches and for mocked queries pushed directly; left-semi joins fetch
   * through the statistics connection of executionContext instead.
   */
  private TopOfChainOperator bindingSource;
  private DataAccessModel executionContext;
  /**
   * Set by markReplaced and by a successful fetchCount; appendColumns appends values only while it
   * is set, and clears it otherwise.
   */
  private boolean rowsReturned = false;
  private boolean isLeftSemi;
  /**
   * Read once from the UseRSBTime driver property, default false; isSupported returns it and
   * appendColumns passes it to every NullableIntValue it builds.
   */
  private boolean useRsbTime;

  PushdownRelation(TopOfChainOperator bindingSource, DataAccessModel executionContext,
      TableSource relation, JoinType joinType, QueryCancelFlag cancelFlag,
      boolean hasPriorResult, QueryExecutionContext connection)
  {
    super(relation,joinType,cancelFlag,hasPriorResult,connection);

    this.bindingSource = bindingSource;
    this.executionContext = executionContext;

    // Left-semi joins open their cursors with this flag and fetch through the statistics
    // connection in executeRelation.
    isLeftSemi = (joinType == JoinType.LEFT_SEMI);
    useRsbTime = executionContext.getMetaData().
        getBoolean(DriverProperty.UseRSBTime, false);
  }

  /**
   * The planner reports the OFFSET it wrote into the pushed queries (-1 when none); rows it
   * already skipped are not skipped a second time here.
   */
  private void applyState(int pushedOffset)
  {
    // Only a positive offset calls clearFirstRow; -1 and 0 leave the base class state as it is.
    if(pushedOffset > 0)
      clearFirstRow();
  }

  protected ColumnDescriptor[] getColumns(ResultRowCursor cursor, SessionApi scope) throws Exception
  {
    return cursor.getColumns();
  }

  protected void closeResult(ResultRowCursor cursor) throws Exception
  {
    if(cursor != null)
      cursor.close();
  }

  protected ResultRowCursor composeAndExecute(SessionApi scope, TableSource relation,
      ColumnDescriptor[] leftColumns, ElementList leftValues, int visibility) throws Exception
  {
    // The tracer receives the chosen message before execution and visitError after it, whether
    // execution succeeds or throws.
    PacketVisitor tracer = ExecModel.getTracer(scope.getContext().getHandle());
    String message = "Composing individual query to push";
    // flag becomes 1 only for a parent relation whose name starts with the reserved prefix; then
    // no tree is opened and the relation goes to executeRelation.
    int flag = 0;

    ResultNode nestedQuery = null;
    // A relation with a condition (pivot or unpivot) is opened and bound with resolved column
    // names; a parent relation is opened unless its name has the reserved prefix; any other
    // relation uses its own nested query unless it has a value.
    if (relation.getCondition() != null)
    {
      PlannedStatements src = scope.openCursor(isLeftSemi, false, relation);

      nestedQuery = src.getStatements()[0].getTree();
      // resolveColumnNames may run a schema-only copy of the relation to list its columns; its
      // result, which may be null, is passed as the column names to bind.
      nestedQuery = scope.bind((BoundedRowSet)nestedQuery,
          relation, resolveColumnNames(nestedQuery.createEntries(), relation, scope,
              leftColumns, leftValues));

      if(nestedQuery != null)
        message = "*** Construct and execute internal " + (
            relation.getCondition().getSchema() == PivotType.PIVOT ?
            "pivot" : "unpivot") + " query ***\n\t" + nestedQuery;
    }
    else if(relation.getParent() != null)
    {
      String name = relation.getName();
      if (StringUtils.isEmpty(name) || !name.startsWith("mj1234567890"))
      {
        PlannedStatements src = scope.openCursor(isLeftSemi, false, relation);

        nestedQuery = src.getStatements()[0].getTree();
      }
      else
        flag = 1;

      message = flag != 0 ? "*** Pushing join ***" : "*** Executing nested join ***";
    }
    else
    {
      // A relation with a value leaves nestedQuery null, so it is run by executeRelation.
      if (relation.hasValue())
        message = "*** Executing TVF-query ***";
      else
      {
        nestedQuery = relation.getNestedQuery();
        if (nestedQuery != null)
        {
          if (nestedQuery instanceof NamedFlagExpression)
          {
            boolean isRecursive = ((NamedFlagExpression)nestedQuery).
                isFlag();
            String name = ((NamedFlagExpression)nestedQuery).getName();

            message = "*** Executing " + (isRecursive ? "recursive " : "union ") +
                "CTE query of name '" + name + "' ***\n\t" + nestedQuery;
          }
          else
            message = "*** Executing sub-query ***\n\t" + nestedQuery;

          // visibility 2 requests schema-only execution
          if(visibility != 2)
          {
            // The relation is marked visited before the schema-only test, and both steps are
            // skipped when the caller already asked for visibility 2.
            scope.markVisited(relation);

            // if this is schema only query, we want children also to be executed in schema only mode
            if (scope.isSchemaOnly(relation))
            {
              visibility = 2;
              message = ("*** Executing sub-query (schema-only parent query detected) ***\n\t" +
                 nestedQuery);
            }
          }
        }
      }
    }

    ResultRowCursor cursor = null;
    Exception current = null;
    try
    {
      if (nestedQuery == null)
        tracer.visitText(message);
      else
        tracer.visitTokenNamed(nestedQuery, message);

      // Only select, composite select and composite node trees go to executeQuery with the left
      // row values; any other tree, or none, runs as a relation and the tree is used only for
      // tracing.
      if((nestedQuery == null) || !(nestedQuery instanceof SelectQuery ||
          nestedQuery instanceof CompositeSelect || nestedQuery instanceof CompositeNode))
        cursor = executeRelation(relation, scope, visibility);
      else
        cursor = executeQuery(
          nestedQuery, leftValues, visibility, scope);
    }
    catch(Exception e)
    {
      // The exception is kept so that visitError in finally reports it; on success current stays
      // null and the cursor is reported instead.
      current = e;
      throw e;
    }
    finally
    {
      tracer.visitError(current, cursor);
    }
    return cursor;
  }

  private String[] resolveColumnNames(CloneableList<NamedTypeBase> nestedItems, TableSource relation,
      SessionApi scope, ColumnDescriptor[] leftColumns, ElementList leftValues) throws Exception
  {
    // Column names are needed for every pivot, and for an unpivot only when its select list has a
    // star or NotNullCriteria entry; otherwise null is returned and nothing is executed.
    boolean requiresExpand = (relation.getCondition().getSchema() == PivotType.PIVOT);

    if(!requiresExpand)
    {
      for (NamedTypeBase nestedItem : nestedItems)
      {
        if ((nestedItem instanceof NotNullCriteria) ||
            StringUtils.equalsIgnoreCase(nestedItem.getLocalName(), "*"))
        {
          requiresExpand = true;
          break;
        }
      }
    }

    ColumnDescriptor[] columns = null;
    if(requiresExpand)
    {
      // A plain relation takes its columns from provider metadata; any other relation is copied
      // without its condition and run schema-only (visibility 2), so composeAndExecute cannot take
      // the condition branch for the copy and recurse here again.
      if(StringUtils.isPlain(relation))
        columns = executionContext.getMetaData().getColumns(
          relation.getSchema(), relation.getTable(), relation.getName());
      else
      {
        TableSource newRelation = TableSource.builderOf(
            relation.getSchema(), relation.getTable(), relation.getName())
            .setAlias(relation.getAlias())
            .setFilter(relation.getFilter())
            .setParent(relation.getParent())
            .setNestedQuery(relation.getNestedQuery())
            .setValue(relation.getValue())
            .setAppliedFunction(relation.getAppliedFunction())
            .setCondition(null)
            .build();
        ResultRowCursor cursor = composeAndExecute(scope, newRelation, leftColumns,
            leftValues, 2);

        columns = cursor.getColumns();
      }
    }

    if(columns == null)
      return null;

    String[] result = new String[columns.length];
    HashSet all = new HashSet();
    for(int x=0; x < columns.length; x++)
    {
      ColumnDescriptor col = columns[x];
      // A non-empty label wins over the column name.
      String colName = StringUtils.isEmpty(col.getLabel()) ?
          col.getColumnName() : col.getLabel();
      String lower = colName.toLowerCase();

      // Names are compared in lower case, so "Amount" and "AMOUNT" together raise an
      // ambiguous-column error named after the condition.
      if(all.contains(lower))
        SelectBinder.throwAmbiguousColumn(colName,
            TableSource.builder(relation.getCondition().getName()).build());
      else
        all.add(lower);

      result[x] = colName;
    }
    return result;
  }

  private ResultRowCursor resolveMetadataOnly(ProviderContext dsc, TableSource relation,
      SqlStatement[] slices, PacketVisitor tracer) throws Exception
  {
    // Returns null, meaning the query runs normally, unless the relation is plain, has no value
    // and the first slice selects only named columns; then one metadata lookup answers the
    // schema-only request without running the query.
    if(!StringUtils.isPlain(relation))
      return null;
    if(relation.getValue() != null)
      return null;
    else
    {
      CloneableList<NamedTypeBase> nestedItems = slices[0].getTree().
          createEntries();
      for (NamedTypeBase n : nestedItems)
      {
        if(!(n instanceof NamedColumn))
          return null;
      }
      // The warning shows the tree only when there is a single slice.
      tracer.visitText(slices.length > 1 ? "Sliced pushed query replaced with metadata request" :
          ("Pushed query replaced with metadata request:\n\t" +
              slices[0].getTree()), OutputCategory.WARNING);
      ColumnDescriptor[] columns = dsc.getColumns(relation.getSchema(), relation.getTable(), relation.getName());
      return newMetadataCursor(relation.getAlias(), nestedItems,
          columns);
    }
  }

  private ResultRowCursor executeRelation(TableSource relation, SessionApi scope,
      int visibility) throws Exception
  {
    SchemaSource reqContext;
    // An empty-value relation returns the default reader when no row listed under its alias is
    // open; with at least one open row it takes the normal path.
    if(DummyReader.isEmptyValue(relation))
    {
      boolean firstRow = false;

      for(SelectItem row : scope.getRows(relation.getAlias()))
      {
        if(row.isOpen())
        {
          firstRow = true;
          break;
        }
      }

      if(!firstRow)
        return DummyReader.createDefault();
    }

    // Derived values are served from the relation's own value, with nothing pushed.
    if(DerivedValues.isDerivedValues(relation))
      return ResultSetCursor.create(relation.getValue());

    reqContext = scope.getContext().getHandle();
    // A schema source handle may hold a result set variable under the relation's name, which is
    // returned as it is.
    if(reqContext instanceof SchemaSource)
    {
      MutableResultSet cur = (reqContext)
          .getVariable(relation.getName());

      if(cur != null)
        return cur;
    }

    ProviderContext dsc = executionContext.getMetaData();
    PlannedStatements src = null;

    src = scope.openCursor(isLeftSemi, false, relation);

    // getCount is taken as the OFFSET written into the pushed queries.
    applyState(src.getCount());
    SqlStatement[] slices = src.getStatements();
    PacketVisitor tracer = ExecModel.getTracer(scope.getContext().getHandle());

    // A relation expected to yield an empty result is forced to schema-only, and the warning
    // records the first slice.
    if (scope.isSchemaOnly(relation))
    {
      visibility = 2;

      tracer.visitText("Pushed query assigned with CCmdBehavior.SCHEMA_ONLY " +
        "because the empty resultset is expected:\n\t" + slices[0].getTree(),
          OutputCategory.WARNING);
    }

    if(visibility == 2)
    {
      // A null from resolveMetadataOnly falls through to real execution, even in schema-only mode.
      ResultRowCursor ret = resolveMetadataOnly(dsc, relation, slices, tracer);
      if(ret != null)
        return ret;
    }

    // Re-entry into the execution model is chosen when the relation recurses, when the planner has
    // more statements, or when the statement cache holds a vertical slicing mode for it.
    boolean isRecursion = (scope.hasRecursion(relation) ||
        src.hasMore());
    if(!isRecursion)
    {
      Object slicingDimension = scope.getContext().getStatementCache().
          getCondition(relation);
      isRecursion = (slicingDimension instanceof SlicingMode) &&
          ((SlicingMode)slicingDimension).isVertical();
    }


    // More than one slice, or an alias the context reserves, runs through SlicedResultSet; if that
    // reports no columns, a metadata cursor built from provider columns and the first slice's
    // select list is returned instead.
    if(slices.length > 1 || scope.getContext().isReservedName(relation.getAlias()))
    {
      ResultRowCursor sliced = new SlicedResultSet(scope, slices, relation, isLeftSemi,
          bindingSource, executionContext, visibility, isRecursion);

      if(sliced.getColumns() == null)
      {
        ColumnDescriptor[] columns = dsc.getColumns(relation.getSchema(), relation.getTable(), relation.getName());
        return newMetadataCursor(relation.getAlias(), slices[0].getTree().createEntries(),
            columns);
      }
      return sliced;
    }

    // Vertical slicing is skipped in schema-only mode; a table slicing mode wraps the first slice
    // in a row-values node over its rows, any other slicing mode uses a node group with its limit,
    // and the relation's limit is copied onto the slice root.
    if(visibility != 2)
    {
      Object slicingDimension = scope.getContext().getStatementCache().
          getCondition(relation);
      if((slicingDimension instanceof SlicingMode) && ((SlicingMode)slicingDimension).isVertical())
      {
        CompositeNode ref = (slicingDimension instanceof TableSlicingMode) ?
          new RowValuesNode(((TableSlicingMode)slicingDimension).getRows(),
                relation) : new NodeGroup(((SlicingMode)slicingDimension).getLimit());
        ref.addChild((BoundedRowSet)slices[0].getTree());
        scope.getContext().getHandle().setLimit(slices[0].
            getTree().getRoot(), scope.getContext().getHandle().
            getLimit(relation));
        tracer.visitText("Slicing the pushed query vertically: " + slices[0].getTree(),
              OutputCategory.INFO);
        // A null from executeSlice is only traced, and execution goes on with the unsliced query.
        ResultRowCursor ret = executeSlice(ref, visibility, scope, isRecursion);
        if(ret != null)
          return ret;
        else
          tracer.visitText("Slicing the pushed query vertically did not " +
              "succeed: " + slices[0].getTree(), OutputCategory.WARNING);
      }
    }

    // reqContext is replaced by the request for the first slice, which every later step uses.
    reqContext = executionContext.createRequest(scope.
        getContext().getHandle(), slices[0], null, scope.getContext().getSchema());

    ResultNode select = slices[0].getTree();
    String message = (select == null ? slices[0].getText(): select.toString());
    tracer.visitText("Composed query to push " + (isRecursion ?
        "(re-entering ExecModel for evaluation) " : "") +
        (visibility == 2 ? "(schema only) " : "")
        + ": \n" + message, OutputCategory.INFO);

    executionContext.closeStatement(reqContext);
    // The model gives no result for an input it cannot re-enter (a metadata connection); the
    // query is then pushed as it is and the rest is evaluated here.
    ResultRowCursor reentered = isRecursion ? executionContext.readResult(reqContext,
        reqContext.getParameters(), visibility) : null;
    if(reentered != null)
      return reentered;

    // Left-semi joins fetch through the statistics connection, all others through bindingSource.
    ProviderConnection cxn = isLeftSemi ? executionContext.
        getStatistics() : bindingSource;

    tracer.visitNode(reqContext);
    // For a relation with a value, an aggregate name turns on auto-commit for the request;
    // otherwise, unless passthrough is on or the request is closed, a native query runs through
    // its own dispatcher and any name missing from ServerSideFunctions is rejected with error
    // 393220.
    if(relation.hasValue())
    {
      boolean isFunction = (dsc.getBooleanProperty("QueryPassthrough",
              false) || reqContext.isClosed());
      if(SqlTypes.isAggregateName(relation.getName()))
        reqContext.setAutoCommit(true);
      else if(!isFunction)
      {
        if(NativeQueryDispatcher.isNativeQuery(relation))
        {
          TopLevelExecutor tmp = new TopLevelExecutor(dsc,
              new NativeQueryDispatcher(dsc, dsc.getConnection()));
          return tmp.fetchRows(reqContext, reqContext.
              getParameters(), visibility);
        }

        String[] functions = dsc.getStringArray(DriverProperty.ServerSideFunctions,
            (String[])null);
        boolean isServerFunction = false;

        // Names are compared ignoring case and the loop stops at the first match; a null property
        // skips the loop, so every table-valued function is then rejected.
        for(int x=0; functions != null && x < functions.length && !isServerFunction;
            x++)
          isServerFunction = StringUtils.equalsIgnoreCase(relation.getName(),
              functions[x]);

        if(!isServerFunction)
          throw SqlExceptions.toSqlException(new ErrorDetails(
              393220,
            "Table value function [" + relation.getName() + "] is not supported"));
      }
    }
    // For a dummy name, the cursor from pushUpdate is returned when there is one; a null lets the
    // fetch below run.
    if(SqlTypes.isDummyName(relation.getName()))
    {
      ResultRowCursor cur = executionContext.pushUpdate(reqContext,
          reqContext.getParameters(), visibility);
      if(cur != null)
        return cur;
    }
    // A shared result set already resolved for this request is returned without fetching; an
    // unresolved one is resolved with the fetched cursor, and the command this yields replaces
    // that cursor unless it is null.
    DeferredValue target = ExecModel.findSharedResultSet(reqContext, tracer);
    if(target != null)
    {
      if(target.isResolved())
        return target.fetchResult();
    }

    ResultRowCursor cur = cxn.fetchRows(reqContext,
        reqContext.getParameters(), visibility);
    if(target == null)
      return cur;
    else
    {
      ParameterizedCommand cmd = target.resolve(cur);
      return cmd == null ? cur : cmd;
    }
  }

  private ResultRowCursor newMetadataCursor(String targetName, CloneableList<NamedTypeBase> nestedItems,
      ColumnDescriptor[] cols)
  {
    return new MetadataCursor(targetName, nestedItems, cols);
  }

  private ResultRowCursor executeSlice(CompositeNode joinTree, int visibility,
      SessionApi scope, boolean contextNotNull) throws Exception
  {
    SchemaSource reqContext = executionContext.createRequest(
        scope.getContext().getHandle(), new SqlStatement(joinTree), null, null);
    // the sliced tree is evaluated by the execution model itself (direct recursion)
    return executionContext.fetchRows(reqContext, visibility, true);
  }

  private TreeWalker lookupWalker(ResultNode source, SessionApi session)
    throws Exception
  {
    // Both lookups return null when the session has no walker for the tree; this one binds the
    // walker to the session context, and the one below binds it to the left row values.
    TreeWalker walker = session.walker((BoundedRowSet)source);

    if(walker != null)
      walker.accept(session.getContext());

    return walker;
  }

  private TreeWalker lookupWalkerWithValues(ResultNode source, SessionApi session, ElementList values)
    throws Exception
  {
    TreeWalker walker = session.walker((BoundedRowSet)source);

    if(walker != null)
      walker.setValues(values);

    return walker;
  }

  /**
   * A relation run again for every left row (built with caching off, as the statement's own main
   * select is) is evaluated by this execution model itself, with the walker's outer values.
   */
  protected boolean isNative()
  {
    return isNoCache();
  }

  protected boolean isSupported()
  {
    // Follows the UseRSBTime driver property read in the constructor.
    return useRsbTime;
  }

  protected ResultRowCursor executeQuery(ResultNode select, ElementList leftValues,
    int visibility, SessionApi scope) throws Exception
  {
    TreeWalker walker = null;
    // The request wraps the tree with no parameters or schema; sameTxn becomes the last argument
    // of the final fetchRows call.
    SchemaSource req = executionContext.createRequest(scope.getContext().getHandle(),
        new SqlStatement(select), null, null);
    boolean sameTxn = false;

    // In native mode the walker, carrying the left values when they are given, becomes the request
    // cursor and the final fetchRows gets true.
    if(isNative())
    {
      walker = (leftValues == null) ? lookupWalker(select, scope) : lookupWalkerWithValues(
          select, scope, leftValues);

      if(walker != null)
        req.setCursor(walker);

      sameTxn = true;
    }
    else
    {
      // Otherwise only a NameFilterScope tree changes the flag: with isNone and a pushable select
      // list it goes straight to bindingSource at visibility 0, bypassing the execution model;
      // otherwise the flag is true unless isFull.
      if(select instanceof NameFilterScope)
      {
        if(((NameFilterScope)select).isNone() &&
            canPushDirectly(select))
        {
          PacketVisitor tracer = ExecModel.getTracer(req);
          tracer.visitText("Part of the mocked query pushed " +
            "directly to provider: " + select, OutputCategory.INFO);
          tracer.visitNode(req);
          return bindingSource.fetchRows(req, req.getParameters(), 0);
        }
        else
          sameTxn = !((NameFilterScope)select).isFull();
      }
    }

    return executionContext.fetchRows(req, visibility, sameTxn);
  }

  private boolean canPushDirectly(ResultNode select)
  {
    // Returns false when a NullableCondition entry's source has a dummy-named root or when a
    // function call carries extra options; any other list, an empty one included, can be pushed.
    for(NamedTypeBase n : select.createEntries())
    {
      if(n instanceof NullableCondition)
      {
        ResultNode q = ((SourceWrapper)n.
            getOwnerType()).getSource();

        if(q.getRoot() != null && SqlTypes.isDummyName(q.getRoot().getName()))
          return false;
      }

      if((n instanceof FunctionCallExpr) &&
          ((FunctionCallExpr)n).getExtraOptions() != null)
        return false;
    }
    return true;
  }

  protected void markReplaced(ResultRowCursor cursor) throws Exception
  {
    // Moves to the decomposed cursor's initial index and sets rowsReturned, so the next
    // appendColumns call appends this row's values.
    cursor.moveToPosition(DecomposedQueryCursor.initialIndex);

    rowsReturned = true;
  }

  protected ElementList appendColumns(ResultRowCursor cursor, ElementList leftValues) throws Exception
  {
    // Values are appended only when rowsReturned is set and the cursor reports isAfterLast; then
    // each column value is inserted in column order, typed by its descriptor. Otherwise the flag
    // is cleared and null is returned, so one failed check drops any earlier mark.
    if((cursor != null) && rowsReturned && cursor.isAfterLast())
    {
      ColumnDescriptor[] columns = cursor.getColumns();

      for(int x=0; x < columns.length; x++)
        leftValues.insert(new NullableIntValue(
            cursor.getObject(x), columns[x].
              getDataType(),
                useRsbTime));

      return leftValues;
    }

    rowsReturned = false;
    return null;
  }

  protected int getFetchedCount(ResultRowCursor cursor) throws Exception
  {
    // The cursor must be a Cursor3; the row count is returned only if moving to row -1 succeeds,
    // and -1 otherwise.
    Cursor3 nullableIntCursor = (Cursor3)cursor;

    if(nullableIntCursor.moveToRow(-1))
      return nullableIntCursor.rowCount();
    else
      return -1;
  }

  protected int fetchCount(ResultRowCursor cursor) throws Exception
  {
    Cursor3 nullableIntCursor = (Cursor3)cursor;

    // Unlike getFetchedCount, this also requires rows to remain, and it sets rowsReturned on
    // success.
    if(nullableIntCursor.remaining() != 0 &&
      nullableIntCursor.moveToRow(-1))
    {
      rowsReturned = true;
      return nullableIntCursor.rowCount();
    }
    else
      return -1;
  }

  protected void attachListener(ResultRowCursor cursor,
    RowCursorListener listener)
  {
    cursor.setListener(listener);
  }

  /**
   * The Object overrides below cast to ResultRowCursor and delegate, so any other cursor type
   * fails with ClassCastException.
   */
  @Override
  protected void attachListener(Object cursor, RowCursorListener listener)
  {
    attachListener((ResultRowCursor)cursor, listener);
  }

  @Override
  protected int fetchCount(Object cursor) throws Exception
  {
    return fetchCount((ResultRowCursor)cursor);
  }

  @Override
  protected int getFetchedCount(Object cursor) throws Exception
  {
    return getFetchedCount((ResultRowCursor)cursor);
  }

  @Override
  protected ElementList appendColumns(Object cursor, ElementList leftValues) throws Exception
  {
    return appendColumns((ResultRowCursor)cursor, leftValues);
  }

  @Override
  protected void markReplaced(Object cursor) throws Exception
  {
    markReplaced((ResultRowCursor)cursor);
  }

  @Override
  protected Object executeNested(SessionApi scope, TableSource relation,
    ColumnDescriptor[] leftColumns, ElementList leftValues, int visibility) throws Exception
  {
    return composeAndExecute(scope, relation,
        leftColumns, leftValues, visibility);
  }

  @Override
  protected void closeResult(Object cursor) throws Exception
  {
    closeResult((ResultRowCursor)cursor);
  }

  @Override
  protected ColumnDescriptor[] getColumns(Object cursor, SessionApi scope) throws Exception
  {
    return getColumns((ResultRowCursor)cursor, scope);
  }

  /**
   * A cursor with columns and no rows: every move returns false, every value is null and the row
   * count is 0.
   */
  class MetadataCursor implements ResultRowCursor
  {
    private ColumnDescriptor[] columns;

    public MetadataCursor(String tableName, CloneableList<NamedTypeBase> nestedItems,
      ColumnDescriptor[] cols)
    {
      columns = cols;

      // A null column array gives an empty cursor; otherwise each select item is matched in order
      // against the columns that are not pseudo columns.
      if(cols == null)
         columns = new ColumnDescriptor[0];
      else
      {
        List<ResultColumnInfo> n = new ArrayList<>();
        int index = 0;

        for(int x=0; x < nestedItems.size(); x++)
        {
          NamedTypeBase nestedItem = nestedItems.get(x);
          for(int y=0; y < cols.length; y++)
          {
            ColumnDescriptor col = cols[y];

            if(StringUtils.equalsIgnoreCase(col.getAttribute("IsPseudoColumn"), "true"))
              continue;

            // A named item takes the first column with the same name, ignoring case, under the
            // item's namespace, and stops; a star or NotNullCriteria item adds each column under
            // its own name. Items with no match add nothing.
            if(StringUtils.equalsIgnoreCase(col.getColumnName(),
                nestedItem.getLocalName()))
            {
              n.add(ResultColumnInfo.fromBase(index++, col.getTable(),
                  tableName, col.getColumnName(), nestedItem.getNamespace(), col));
              break;
            }
            else if(nestedItem instanceof NotNullCriteria ||
              StringUtils.equalsIgnoreCase("*", nestedItem.getLocalName()))
            {
              n.add(ResultColumnInfo.fromBase(index++, col.getTable(),
                  tableName, col.getColumnName(), col.getColumnName(), col));
            }
          }
        }

        // The matched list replaces the provider columns only when it is shorter; an equal or
        // longer list is dropped and all provider columns, pseudo ones included, are kept. For
        // example, 5 columns and items a and b give 2 entries, which replace them.
        if(n.size() < columns.length)
          columns = n.toArray(new ColumnDescriptor[n.size()]);
      }
    }

    @Override
    public boolean moveToPrevious() throws Exception
    {
      return false;
    }

    @Override
    public boolean isAfterLast() throws Exception
    {
      return false;
    }

    @Override
    public boolean moveToPosition(int column) throws Exception
    {
      return false;
    }

    @Override
    public void close() throws Exception
    {
    }

    @Override
    public ColumnDescriptor[] getColumns() throws Exception
    {
      return columns;
    }

    @Override
    public Object getObject(int column) throws Exception
    {
      return null;
    }

		@Override
		public Object getValueAt(int row, int column) throws Exception
		{
			return null;
		}

		@Override
		public int getColumnCount()
		{
			return columns.length;
		}

		@Override
		public int getRowCount() throws Exception
		{
			return 0;
		}

		@Override
		public void setListener(RowCursorListener c)
    {
    }
  }
}
