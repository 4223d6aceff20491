/*
 * Produces the rows of a two-part union: the top query's rows first, then the bottom query's, with
 * each value converted to a merged column list whose types, sizes and names are reconciled pair by
 * pair. composeAndExecute runs the top query and either runs the bottom one at once or leaves it
 * for fetchRow, which starts it once the top is exhausted. For a plain UNION, a UniqueRowSet drops
 * repeated rows in appendColumns. For a recursive union, the bottom query runs with a
 * RecursiveCursor bound under the union's alias; that cursor replays the rows handed in through
 * appendRows and caps the number of levels.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * Executes a SELECT statement combining a top and a bottom query with UNION, including recursive unions.
 */
public class UnionQuery extends PushdownRelation implements DataSourceExtension {

  private ResultRowCursor topCursor;
  private ResultRowCursor bottomCursor;
  private BoundedRowSet topSchema;
  private BoundedRowSet bottomSchema;
  /**
   * Created only when the set operation is UNION; while it is null, no row is filtered out.
   */
  private UniqueRowSet distinctFilter;
  private ColumnDescriptor[] topItems;
  private ColumnDescriptor[] bottomItems;
  private ColumnDescriptor[] mergedItems;
  /**
   * Maps lower-cased display names, plus any column names no label claims, to the merged columns;
   * declareColumns hands this map to the session.
   */
  private Hashtable<String, List<ColumnDescriptor>> itemsByName = new Hashtable<>();
  /**
   * True while the bottom cursor is positioned and being read; fetchRow clears it when the bottom
   * runs out and returns null from then on.
   */
  private boolean bottomExecuted;
  private DatabaseValueConverter valueConverter;

  /**
   * Set when the bottom query is executed lazily on the first fetch after the top rows.
   */
  private boolean recursive;
  /**
   * Session and row arguments from composeAndExecute, kept so that fetchRow can start the bottom
   * query later.
   */
  private ElementList rowCache;
  private SessionApi queryContext;
  /**
   * The alias and the recursive flag are set only when the source is a NamedFlagExpression.
   */
  private String aliasName;
  private boolean recursiveUnion;
  /**
   * Set in recursive mode once the top query is exhausted, so later fetches go straight to the
   * bottom cursor.
   */
  private boolean recursionDone;
  /**
   * Non-null only for a recursive union; its presence switches getColumns, fetchRow, appendRows
   * and isNonRecursive to recursive behaviour.
   */
  private MutableResultSet recursionHandler;

  UnionQuery(TopOfChainOperator model, DataAccessModel session, CompositeSelect source, JoinType parameters,
      QueryCancelFlag stateTracker, boolean lazy, QueryExecutionContext connection) throws Exception {
    super(model, session, source.getLeftSource().getRoot(), parameters, stateTracker, lazy, connection);

    if (source.getFilter() == SetOperation.UNION) {
      distinctFilter = new UniqueRowSet(connection);
    }

    if (source instanceof NamedFlagExpression) {
      aliasName = ((NamedFlagExpression)source).getName();
      recursiveUnion = ((NamedFlagExpression)source).isFlag();
    }

    topSchema = source.getLeftSource();
    bottomSchema = source.getRightSource();
    valueConverter = connection.openCursor(false);
  }

  /**
   * Closes the result and the bottom cursor.
   */
  @Override
  protected void closeResult(ResultRowCursor result) throws Exception {
    super.closeResult(result);
    if (bottomCursor != null) {
      bottomCursor.close();
    }
  }

  private boolean hasRecursionHandler() {
    return recursionHandler != null;
  }

  private ResultRowCursor executeUnionQuery(MutableResultSet handler, BoundedRowSet request, SessionApi session,
      ElementList rows, int mode, String label) throws Exception {
    // The handler is bound under the alias before the query runs. For the top query and for a
    // deferred non-recursive bottom, the handler is null and nothing is bound.
    if (handler != null && aliasName != null) {
      SchemaSource schema = session.getContext().getSession();
      if (schema instanceof SchemaSource) {
        schema.putVariable(aliasName, handler);
      }
    }

    Exception error = null;
    ResultRowCursor cursor = null;
    PacketVisitor tracer = ExecModel.getTracer(session.getContext().getSession());

    // visitError in the finally block reports either outcome: a null error with the cursor on
    // success, or the exception with a null cursor, and the exception is still rethrown.
    try {
      tracer.visitTokenNamed(request, "*** Executing " + label + " union query " + ((mode == 2) ? "(Schema only) " : "")
          + "*** ");
      cursor = executeQuery(request, rows, mode, session);
    }
    catch (Exception ex) {
      error = ex;
      throw ex;
    }
    finally {
      tracer.visitError(error, cursor);
    }

    return cursor;
  }

  /**
   * Executes the top query and, unless it is deferred, the bottom query.
   */
  @Override
  protected ResultRowCursor composeAndExecute(SessionApi session, TableSource domain, ColumnDescriptor[] columns,
      ElementList rows, int mode) throws Exception {
    rowCache = rows;
    queryContext = session;
    topCursor = executeUnionQuery(null, topSchema, session, rows, mode, "top");

    // When both queries read from the same root, run the bottom query in schema-only mode.
    if (CommandTypes.isSchemaQueryType(mode)) {
      TableSource topRoot = topSchema.getRoot();
      TableSource bottomRoot = bottomSchema.getRoot();
      if (StringUtils.equalsIgnoreCase(topRoot.getName(), bottomRoot.getName())) {
        // Mode 2 is the schema-only mode named in the trace label.
        mode = 2;
      }
    }
    // Defer the bottom query; it is executed while fetching.
    else if (!RowModes.isManualPaging(mode) && session.getContext().getQueryOptions().isDeferred()) {
      // The bottom query still runs now in schema-only mode so that getColumns can read its
      // columns; fetchRow runs it again in full once the top rows are used up.
      recursive = true;
      mode = 2;
    }

    // A recursive union starts no bottom cursor here. Its bottom columns are copied from the top,
    // and fetchRow runs the query with the handler bound. MaximumRecursion falls back to 100 when
    // the property does not parse.
    if (recursiveUnion) {
      recursive = true;
      int maxRecursion = StringUtil.parseIntOrDefault(String.valueOf(queryContext.getContext().getProperties().get("MaximumRecursion")), 100);
      setRecursionHandler(new RecursiveCursor(maxRecursion));
    }
    else {
      bottomCursor = executeUnionQuery(null, bottomSchema, session, rows, mode, "bottom");
    }

    return topCursor;
  }

  /**
   * Analyzes top and bottom columns and creates resulting target list.
   */
  @Override
  protected ColumnDescriptor[] getColumns(ResultRowCursor result, SessionApi session) throws Exception {
    topItems = topCursor.getColumns();
    bottomItems = hasRecursionHandler() ? topItems : bottomCursor.getColumns();
    mergedItems = mergeColumns();
    if (hasRecursionHandler()) {
      // The handler reports the top columns, so rows replayed through it are read against the top
      // column types.
      recursionHandler.setColumns(topItems);
    }

    return mergedItems;
  }

  private ColumnDescriptor[] mergeColumns() throws Exception {
    // Columns are paired by position, so the counts must match; for example, 3 top items against 2
    // bottom items fail with code 393217.
    if (topItems.length != bottomItems.length) {
      throw SqlExceptions.create(new ErrorDetails(393217,
          String.format("Queries combined using a UNION must have an equal number of items in their target lists. Top"
              + " query items: %s. Bottom query items: %s", topItems.length, bottomItems.length)));
    }

    Hashtable hashtable = new Hashtable();
    List list = new ArrayList();
    for (int i = 0; i < topItems.length; i++) {
      // Order the pair so that the type ranking first is used for the merged column.
      ColumnDescriptor topItem = topItems[i];
      ColumnDescriptor lower;
      ColumnDescriptor higher;

      if (TypeConstants.typeChecker.compare(topItems[i].getColumnType(), bottomItems[i].getColumnType()) <= 0) {
        lower = topItems[i];
        higher = bottomItems[i];
      }
      else {
        higher = topItems[i];
        lower = bottomItems[i];
      }

      if (!TypeConstants.typeChecker.isCompatible(lower.getColumnType(), higher.getColumnType())) {
        throw SqlExceptions.create(new ErrorDetails(393217,
            "Incompatible data types in UNION query: " + SchemaTypeUtils.typeName(topItems[i].getColumnType())
                + " and " + SchemaTypeUtils.typeName(bottomItems[i].getColumnType())));
      }

      // Size, precision and scale start from the lower-ranked side; the two sides' values are
      // combined with minNonNegative only when both types are identical.
      int k = lower.getColumnSize();
      int l = lower.getPrecision();
      int m = lower.getScale();

      if (lower.getColumnType() == higher.getColumnType()) {
        k = minNonNegative(k, higher.getColumnSize());
        l = minNonNegative(l, higher.getPrecision());
        m = minNonNegative(m, higher.getScale());
      }

      // k (the column size, which stands for the display size), l and m go where ResultColumnInfo's
      // row-transfer form puts column size, precision and scale.
      // The ordinal is the column's place in the union's row (the planner binds ORDER BY items by it).
      ColumnDescriptor merged = new ResultColumnInfo(i, topItem.getCatalogName(), topItem.getSchemaName(), topItem.getTableName(),
          topItem.getBaseColumnName(), topItem.getColumnName(), topItem.getColumnLabel(),
          lower.getColumnType(), 0, k, l, m, topItem.isDbGenerated(),
          topItem.isOwnedByDb(), topItem.isHidden(), topItem.isNullable(), topItem.isReadonly(), topItem.isPrimaryKey(),
          topItem.isAutoIncrement(), topItem.getRemarks(), topItem.getDefaultValue(),
          NameValueUtil.toPairs((StringLookup)topItem));

      // The display name is the label, or the column name when the label is empty; both are
      // lower-cased, so name lookups ignore case.
      String columnName = merged.getColumnName();
      String displayName = merged.getColumnLabel();
      if (StringUtils.isEmpty(displayName)) {
        displayName = columnName;
      }
      String lowerDisplay = displayName.toLowerCase();
      String lowerName = columnName.toLowerCase();
      // A label goes straight into itemsByName, where one key may hold several columns. A
      // differing column name goes to a side table, where the first column under a name wins.
      addColumnByName(itemsByName, lowerDisplay, merged, true);
      if (!StringUtils.equalsIgnoreCase(lowerName, lowerDisplay)) {
        addColumnByName(hashtable, lowerName, merged, false);
      }

      list.add(merged);
    }

    // Column names are merged in only where no label already uses the same key, so labels take
    // precedence; a column labelled total whose name is amount resolves under both keys, unless
    // some label is amount.
    for (String s : (Set<String>)hashtable.keySet()) {
      if (!itemsByName.containsKey(s)) {
        ((Hashtable)itemsByName).put(s, hashtable.get(s));
      }
    }

    return (ColumnDescriptor[])list.toArray(new ColumnDescriptor[list.size()]);
  }

  /**
   * Returns i1 when i is non-negative and either i1 is larger or i1 is negative, otherwise i: (10,
   * 20) gives 20, (20, 10) gives 20, (5, -1) gives -1 and (-1, 5) gives -1.
   */
  private int minNonNegative(int i, int i1) {
    return ((i >= 0) && ((i < i1) || (i1 < 0))) ? i1 : i;
  }

  /**
   * With checkDuplicates, the list under a key gains each column whose name and label differ,
   * ignoring case, from those already listed; without it, an existing key is left untouched.
   */
  private void addColumnByName(Hashtable<String, List<ColumnDescriptor>> hashtable, String name, ColumnDescriptor column,
      boolean checkDuplicates) {
    List list;
    if (hashtable.containsKey(name)) {
      if (!checkDuplicates) {
        return;
      }
      list = (List)hashtable.get(name);
      for (ColumnDescriptor existing : (List<ColumnDescriptor>)list) {
        if (StringUtils.equalsIgnoreCase(existing.getColumnName(), column.getColumnName())
            && StringUtils.equalsIgnoreCase(existing.getColumnLabel(), column.getColumnLabel())) {
          return;
        }
      }
    }
    else {
      list = new ArrayList();
      hashtable.put(name, list);
    }

    list.add(column);
  }

  @Override
  protected void declareColumns(TableSource domain, SessionApi session, ColumnDescriptor[] columns) throws Exception {
    // The domain is passed as a one-element list, together with the name map and the merged
    // columns.
    List list = new ArrayList();
    list.add(domain);
    session.prepare(domain, list, itemsByName, columns, 0);
  }

  /**
   * Positions the bottom cursor at its starting index; fetchRow reads the bottom only while
   * bottomExecuted is set.
   */
  private void executeBottom() throws Exception {
    bottomCursor.moveToPosition(DecomposedQueryCursor.initialIndex);
    bottomExecuted = true;
  }

  @Override
  protected void markReplaced(ResultRowCursor result) throws Exception {
    super.markReplaced(result);
    // A deferred or recursive bottom has no full cursor yet, so fetchRow positions it later. The
    // distinct filter is emptied so that a replaced result does not reject rows seen before.
    if (!recursive) {
      executeBottom();
    }
    if (distinctFilter != null) {
      distinctFilter.clear();
    }
  }

  private ElementList fetchRow(ResultRowCursor result, ElementList row) throws Exception {
    // Top phase: rows come from the parent's fetch, and each value is converted from its top
    // column to the merged column; a row slot is replaced only when conversion returned a
    // different object.
    if (!recursionDone) {
      ElementList fetched = super.appendColumns(result, row);
      if (fetched != null) {
        for (int i = 0; i < result.getColumnCount(); i++) {
          Object obj1 = result.getObject(i);
          Object obj2 = convertValue(topItems[i], mergedItems[i], obj1);

          if (obj1 != obj2) {
            row.set(i, new NullableIntValue(obj2, mergedItems[i].getColumnType(), isSupported()));
          }
        }

        return fetched;
      }

      // In a recursive union the top is read only once; reset makes the handler take the rows
      // queued so far as its first level.
      if (hasRecursionHandler()) {
        recursionDone = true;
        recursionHandler.reset();
      }
    }

    // A bottom that is neither positioned nor deferred has already been read to its end, so the
    // union is finished.
    if (!bottomExecuted) {
      if (!recursive) {
        return null;
      }
      // The context's isolation level is passed as the mode. Clearing recursive afterwards keeps
      // the bottom query from running a second time.
      int mode = queryContext.getContext().getIsolationLevel();
      bottomCursor = executeUnionQuery(recursionHandler, bottomSchema, queryContext, rowCache, mode,
          hasRecursionHandler() ? "recursive" : "bottom");
      executeBottom();
      recursive = false;
    }

    onIterationReset();

    // isAfterLast advances the bottom cursor and reports whether a row is current (RecursiveCursor
    // polls its queue here). Bottom values are converted to the merged types and appended to the
    // row.
    if (bottomCursor.isAfterLast()) {
      int count = bottomCursor.getColumnCount();

      for (int i = 0; i < count; i++) {
        Object obj1 = bottomCursor.getObject(i);
        Object obj2 = convertValue(bottomItems[i], mergedItems[i], obj1);

        row.insert(new NullableIntValue(obj2, mergedItems[i].getColumnType(), isSupported()));
      }

      return row;
    }

    // After this, the next call returns null through the not-positioned branch.
    bottomExecuted = false;

    return null;
  }

  /**
   * Hook called before each read from the bottom cursor; it does nothing here.
   */
  protected void onIterationReset() {
  }

  /**
   * Fetches the next row, skipping rows rejected by the distinct filter.
   *
   * @return the fetched row or null if no data.
   */
  @Override
  protected ElementList appendColumns(ResultRowCursor result, ElementList rows) throws Exception {
    ElementList fetched;

    do {
      // fetchRow writes into the passed list, so the list is cleared before each attempt,
      // including retries after a duplicate row.
      rows.clear();
      fetched = fetchRow(result, rows);

      // If distinct filter was not created or next row was not fetched - simply return current fetched row
      if (fetched == null || distinctFilter == null) {
        return fetched;
      }
    }
    while (!distinctFilter.addRowData(fetched));

    return fetched;
  }

  public void setRecursionHandler(MutableResultSet handler) {
    this.recursionHandler = handler;
  }

  /**
   * Cursor that queues rows for the recursive bottom query.
   */
  class RecursiveCursor implements MutableResultSet, ResultRowCursor {
    private ElementList currentRow;
    private RowQueue rowQueue = new RowQueue();
    private ColumnDescriptor[] columns;
    /**
     * recursionCount counts finished levels, pendingRows counts rows queued since the current
     * level began, and rowsLeftInLevel counts the polls left in the current level.
     */
    private int recursionCount = 0;
    private int pendingRows;
    private int rowsLeftInLevel;
    private boolean recursionPending;
    private int maxRecursion;

    public RecursiveCursor(int maxRecursion) {
      this.maxRecursion = maxRecursion;
    }

    /**
     * The first poll after reset only loads rowsLeftInLevel from pendingRows. Later polls
     * decrement it; at zero, one level is counted and the rows queued in the meantime become the
     * next level. With maxRecursion 100, the level that brings the count to 100 throws.
     */
    private void advanceRecursion() throws Exception {
      if (recursionPending) {
        rowsLeftInLevel = pendingRows;
        pendingRows = 0;
        recursionPending = false;
        return;
      }
      rowsLeftInLevel--;

      if (rowsLeftInLevel > 0) {
        return;
      }
      recursionCount++;
      if (recursionCount >= maxRecursion) {
        throw SqlExceptions.create(new ErrorDetails(
            "The maximum recursion " + maxRecursion + " has been exhausted before statement completion."));
      }
      rowsLeftInLevel = pendingRows;
      pendingRows = 0;
    }

    @Override
    public void setColumns(ColumnDescriptor[] columns) {
      this.columns = columns;
    }

    /**
     * Each batch of rows is queued and counted as pending for the next level.
     */
    @Override
    public void setRows(List<ElementList> rows) {
      for (ElementList row : rows) {
        rowQueue.add(row);
      }
      pendingRows += rows.size();
    }

    @Override
    public void reset() {
      recursionPending = true;
    }

    @Override
    public boolean hasMore() {
      // True when rows remain queued.
      return rowQueue.size() > 0;
    }

    @Override
    public boolean moveToPrevious() throws Exception {
      return false;
    }

    /**
     * Polls the next queued row and makes it current; true means a row is available, false that
     * the queue was empty.
     */
    @Override
    public boolean isAfterLast() throws Exception {
      currentRow = null;
      if (rowQueue.size() > 0) {
        currentRow = rowQueue.poll();
        advanceRecursion();
      }

      return currentRow != null;
    }

    /**
     * Ignores the index: it clears the current row and reports whether any row is queued.
     */
    @Override
    public boolean moveToPosition(int i) throws Exception {
      currentRow = null;
      return rowQueue.size() > 0;
    }

    @Override
    public void close() throws Exception {
    }

    @Override
    public ColumnDescriptor[] getColumns() throws Exception {
      return columns;
    }

    @Override
    public Object getObject(int i) throws Exception {
      return currentRow == null ? null : currentRow.elementAt(i).getData();
    }

    @Override
    public Object getValueAt(int row, int column) throws Exception {
      return getObject(row);
    }

    @Override
    public int getColumnCount() {
      return columns.length;
    }

    @Override
    public int getRowCount() throws Exception {
      return rowQueue.size();
    }

    @Override
    public void setListener(RowCursorListener listener) {
    }

    class RowQueue {
      private Queue<ElementList> rows = new LinkedList<>();

      private RowQueue() {
      }

      public int size() {
        return rows.size();
      }

      public void add(ElementList row) {
        rows.add(row);
      }

      public ElementList poll() {
        return rows.poll();
      }
    }
  }

  @Override
  protected void attachListener(ResultRowCursor result, RowCursorListener listener) {
    // The listener is also attached to the bottom cursor when that cursor already exists.
    result.setListener(listener);
    if (bottomCursor != null) {
      bottomCursor.setListener(listener);
    }
  }

  @Override
  protected boolean appendRows(List<ElementList> rows) throws Exception {
    // In recursive mode, each batch of produced rows is fed to the handler for the next level.
    // Work remains while the batch is non-empty, the parent still buffers rows, or the handler has
    // rows queued.
    if (hasRecursionHandler() && rows != null) {
      recursionHandler.setRows(rows);
      return rows.size() > 0 || hasBufferedRows() || recursionHandler.hasMore();
    }

    return true;
  }

  @Override
  protected boolean isNonRecursive() {
    return !hasRecursionHandler();
  }

  /**
   * The Object overloads cast their argument and delegate to the cursor-typed versions.
   */
  @Override
  protected void markReplaced(Object o) throws Exception {
    markReplaced((ResultRowCursor)o);
  }

  @Override
  protected Object executeNested(SessionApi session, TableSource domain, ColumnDescriptor[] columns, ElementList rows, int mode)
      throws Exception {
    return composeAndExecute(session, domain, columns, rows, mode);
  }

  @Override
  protected void closeResult(Object o) throws Exception {
    closeResult((ResultRowCursor)o);
  }

  /**
   * A value whose source and target are the same descriptor object passes through unchanged;
   * otherwise it is rendered as text and converted to the target column's type and scale.
   */
  private Object convertValue(ColumnDescriptor source, ColumnDescriptor target, Object value) throws Exception {
    if (source == target) {
      return value;
    }
    else {
      return valueConverter.convert((Object)valueConverter.toText(value), target.getColumnType(), target.getScale());
    }
  }
}
