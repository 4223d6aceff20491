/*
 * Walks a result set's rows by index and reads column values through per-column converters.
 * initialize resolves each select entry to a ColumnDescriptor with a CriteriaResolver and then
 * builds converters. setContext may then build labels, so that some columns are answered from a
 * supplied ResultRow instead of from readColumn. readValue checks that a row is positioned and
 * picks the target type and scale. It then either opens a binary stream through a lazily created
 * StreamOpener or converts the raw value. readValue, openStream, clearCursor and close share the
 * open stream together with its row and column.
 */
package SelveVik;

import java.io.InputStream;
import java.util.Hashtable;
import java.sql.Types;

public abstract class AbstractRowSet extends ForwardOnlyRowSource
{
    protected ResultNode statement;
    protected TableSource schema;
    /**
     * Select-list entries taken from the statement; defineColumns resolves them in order, so index
     * i here is the same index readValue uses for columns, converters and labels.
     */
    protected CloneableList<NamedTypeBase> columns3;
    /**
     * Per-column keys into the context row; an entry stays null unless its scope holder has a
     * sqlName, and columns with a null entry are read through readColumn.
     */
    protected String[] labels;
    protected CriteriaResolver columnResolver;
    /**
     * -1 means no row is positioned, and readValue refuses to read in that state.
     */
    protected int rowIndex;
    protected boolean ready;
    /**
     * Returned by getRowCount; it stays -1 until setRowCount is called and is set back to -1 by
     * close.
     */
    private int rowCount;
    private StreamOpener binaryHandler;
    private InputStream currentStream;
    /**
     * Row and column of currentStream, -1 when none is held; openStream compares them to refuse a
     * second read of the same cell.
     */
    private int streamRow;
    private int streamColumn;
    private Object[] streamState;
    private ResultRow context;
    
    /**
     * A null statement leaves schema and columns3 null, and defineColumns then defines zero
     * columns.
     */
    protected AbstractRowSet(final DatabaseMetaDataImpl session, final ResultNode statement) {
        super(session, null);
        this.statement = statement;
        if (statement != null) {
            this.schema = statement.getRoot();
            this.columns3 = statement.createEntries();
        }
        else {
            this.schema = null;
            this.columns3 = null;
        }
        this.rowCount = -1;
        this.rowIndex = -1;
        this.streamRow = -1;
        this.streamColumn = -1;
        this.labels = null;
    }
    
    /**
     * The resolver is created only when none was given through setColumnResolver, with
     * FlexibleSchema defaulting to false; columns are defined first and converters are built after
     * them.
     */
    public void initialize(final Hashtable<String, ColumnList> hashtable) throws Exception {
        if (this.columnResolver == null) {
            this.columnResolver = new RequestRouter(this.properties, this.statement, hashtable, this.properties.getBoolean(DriverProperty.FlexibleSchema, false));
        }
        this.defineColumns(this.columns3);
        this.buildConverters();
    }
    
    public void setReady(final boolean ready) {
        this.ready = ready;
    }
    
    public void setRowCount(final int rowCount) {
        this.rowCount = rowCount;
    }
    
    public void setColumnResolver(final CriteriaResolver columnResolver) {
        this.columnResolver = columnResolver;
    }
    
    /**
     * Labels are built only on the first call, and later contexts reuse them; buildLabels reads
     * the scope holders that defineColumns attaches to each entry.
     */
    public void setContext(final ResultRow context) {
        this.context = context;
        if (this.labels == null) {
            this.buildLabels();
        }
    }
    
    public Object getBlank() {
        return null;
    }
    
    /**
     * Puts the cursor back before the first row and forgets the current stream and its cell, so
     * the next read needs a positioning call first.
     */
    public void clearCursor(final Object o) {
        this.rowIndex = -1;
        this.currentStream = null;
        this.streamRow = -1;
        this.streamColumn = -1;
        this.streamState = null;
    }
    
    @Override
    public abstract int size3();
    
    /**
     * Steps back one row: from index 1 it moves to 0 and returns true, while at 0 or -1 it leaves
     * the index as it is and returns false.
     */
    @Override
    public boolean moveToPrevious() throws Exception {
        // It steps down only from index 1 or above, so it never reaches row 0.
        if (this.rowIndex > 0) {
            --this.rowIndex;
            return true;
        }
        return false;
    }
    
    /**
     * Advances to the next row when one remains: with size3 of 3 it moves from -1 to 0, 1 and 2,
     * then returns false and leaves the index at 2. When a factory is set, each call logs the
     * 1-based position before the move and the total at level 6.
     */
    @Override
    public boolean isAfterLast() throws Exception {
        final int size3 = this.size3();
        if (this.factory != null) {
            this.factory.logMessage(6, Messages.SQL_RESSET, "QueryRS.Cursor: {0} of {1}", this.rowIndex + 1, size3);
        }
        if (this.rowIndex < size3 - 1) {
            ++this.rowIndex;
            return true;
        }
        return false;
    }
    
    /**
     * Accepts -1 (before the first row) through size3 - 1; with size3 of 3, moveToPosition(3)
     * throws, and moveToPosition(-1) makes later reads fail until the cursor is moved again.
     */
    @Override
    public boolean moveToPosition(final int n) throws Exception {
        final int size3 = this.size3();
        if (n >= -1 && n < size3) {
            this.rowIndex = n;
            return true;
        }
        throw ErrorBuilder.create(ErrorCategory.CORE, "Index out of range: The index must be between 1 and {0}.", 0, size3);
    }
    
    /**
     * Drops references and closes any held stream before the superclass closes; afterwards
     * readValue fails because rowIndex is -1.
     */
    @Override
    public void close() throws Exception {
        this.statement = null;
        this.schema = null;
        this.columns3 = null;
        this.rowCount = -1;
        this.rowIndex = -1;
        this.context = null;
        this.columnResolver = null;
        this.closeStream();
        super.close();
    }
    
    /**
     * -99 tells readValue to use the column's own data type, and -1 tells it to use the default
     * scale.
     */
    @Override
    public Object getObject(final int n) throws Exception {
        return this.readValue(n, -99, -1);
    }
    
    /**
     * n2 is the requested target type; the scale still comes from the column's default.
     */
    @Override
    public Object getValueAt(final int n, final int n2) throws Exception {
        return this.readValue(n, n2, -1);
    }
    
    @Override
    public int getRowCount() throws Exception {
        return this.rowCount;
    }
    
    @Override
    public int getRowIndex() throws Exception {
        return this.rowIndex;
    }
    
    abstract void discard(final Object p0) throws Exception;
    
    /**
     * Subclasses return the raw value of column p0 in the current row, which readValue then
     * converts.
     */
    protected abstract Object readColumn(final int p0) throws Exception;
    
    /**
     * Only entries whose scope holder has a non-empty sqlName, which buildColumnInfo takes from
     * the extension extra, get a label: the expression's column name. The others stay null.
     */
    private void buildLabels() {
        this.labels = new String[this.columns3.size()];
        for (int i = 0; i < this.columns3.size(); ++i) {
            final ExpressionHolder holder = this.columns3.get(i).getScope();
            if (!StringUtil.isEmpty(holder.sqlName)) {
                this.labels[i] = holder.getExpression().getColumnName();
            }
        }
    }
    
    /**
     * Replaces the columns array. For each entry it resolves the entry against schema, builds a
     * ResultColumnInfo at the same index and attaches a scope holder. A null list defines no
     * columns. An entry the resolver cannot match fails the whole call, and the error names the
     * entry's namespace when it is required and its local name otherwise.
     */
    public void defineColumns(final CloneableList<NamedTypeBase> list) throws Exception {
        final int n = (list == null) ? 0 : list.size();
        this.columns = new ColumnDescriptor[n];
        for (int i = 0; i < n; ++i) {
            final NamedTypeBase item = list.get(i);
            final ColumnDescriptor resolved = this.columnResolver.resolveCriteria(this.schema, item);
            if (resolved == null) {
                throw ErrorBuilder.create(ErrorCategory.CORE, "The column '{0}' was not found.", new Object[] { item.isRequired() ? item.getNamespace() : item.getLocalName() });
            }
            String s = resolved.getTable();
            String s2;
            // With no table, both the table and the alias stay null.
            if (StringUtil.isEmpty(s)) {
                s = null;
                s2 = null;
            }
            else {
                // The alias comes from the entry's own source node, else from the statement root;
                // when both are null, the table name serves as the alias.
                TableSource queryNode2 = item.getSourceNode();
                if (queryNode2 == null) {
                    queryNode2 = this.statement.getRoot();
                }
                s2 = ((queryNode2 == null) ? s : queryNode2.getAlias());
            }
            final ColumnDescriptor column = ResultColumnInfo.fromBase(i, s, s2, resolved.getColumnName(), item.getNamespace(), resolved);
            this.columns[i] = column;
            item.setScope(this.buildColumnInfo(item, column));
        }
    }
    
    /**
     * Sets the holder's label in steps, and each later rule overrides the earlier ones. It starts
     * with the resolved column name, or empty. Next comes the internalcolumnname extra under
     * UseInternalName for tables that are not known system tables. Then any entry that is not a
     * NamedColumn gets the lowercased namespace, and so do required entries under
     * SourceResolvesAliases. Example: a non-NamedColumn entry with namespace Total gets the label
     * total, whatever the column is called.
     */
    private ExpressionHolder buildColumnInfo(final NamedTypeBase item, final ColumnDescriptor info) {
        final ExpressionHolder holder = new ExpressionHolder(info);
        holder.label = holder.getExpression().getColumnName();
        String s = item.getNamespace();
        if (StringUtil.isEmpty(holder.label)) {
            holder.label = "";
        }
        if (StringUtil.isEmpty(s)) {
            s = "";
        }
        final String lowerCase = s.toLowerCase();
        // A non-empty extension extra becomes sqlName, which later makes buildLabels read this
        // column from the context row.
        final String extra = holder.getExpression().getExtra("extension");
        if (!StringUtil.isEmpty(extra)) {
            holder.sqlName = extra;
        }
        // An expression without a table falls back to the schema's name for the system-table test
        // below.
        String table = holder.getExpression().getTable();
        if (StringUtil.isEmpty(table) && this.schema != null) {
            table = this.schema.getName();
        }
        if (this.properties != null && !StringUtil.isEmpty(table) && this.properties.getBoolean(DriverProperty.UseInternalName, false)) {
            if (!SchemaTypeUtils.isKnownSystemTable(table)) {
                final String extra2 = info.getExtra("internalcolumnname");
                if (!StringUtil.isEmpty(extra2)) {
                    holder.label = extra2;
                }
            }
        }
        if (!(item instanceof NamedColumn)) {
            holder.label = lowerCase;
        }
        if (this.properties.getBoolean(DriverProperty.SourceResolvesAliases, false) && this.schema != null) {
            if (!SchemaTypeUtils.isKnownSystemTable(this.schema.getName())) {
                if (item.isRequired()) {
                    holder.label = lowerCase;
                }
            }
        }
        return holder;
    }
    
    /**
     * n is the column index, n2 the target type (-99 for the column's own type) and n3 the scale
     * (-1 for the column's default).
     */
    private Object readValue(final int n, int n2, int n3) throws Exception {
        // Reading is refused until moveToPrevious, isAfterLast or a positioning call has set a row.
        if (this.rowIndex == -1) {
            throw ErrorBuilder.create(ErrorCategory.CORE, "You must iterate through the result set and check for the next row before reading from it.");
        }
        final ColumnDescriptor info = this.columns[n];
        // Example: getObject on a DECIMAL column with scale 2 gets n2 = DECIMAL here and, in the
        // switch below, n3 = 2.
        if (n2 == -99) {
            n2 = info.getDataType();
        }
        // Types 2 and 3 take their default third argument from the column's getScale value when
        // none was given.
        switch (info.getDataType()) {
            case Types.NUMERIC:
            case Types.DECIMAL: {
                if (n3 == -1) {
                    n3 = info.getScale();
                    break;
                }
                break;
            }
        }
        // A labelled column returns the context row's value as stored, with no conversion and no
        // error handling.
        if (this.labels != null) {
            final String s = this.labels[n];
            if (!StringUtil.isEmpty(s)) {
                return this.context.get(s);
            }
        }
        final Object column = this.readColumn(n);
        // Some reads return an InputStream instead of a converted value. This happens for a binary
        // request on a BINARY or VARBINARY column whose size is 3, when a handler is configured
        // and the raw value is a String. Every other case falls through to conversion.
        if ((n2 == Types.BINARY || n2 == Types.VARBINARY || n2 == Types.LONGVARBINARY) && (info.getDataType() == Types.BINARY || info.getDataType() == Types.VARBINARY)) {
            if (info.getSize() == 3) {
                final StreamOpener binaryHandler = this.getBinaryHandler();
                if (binaryHandler != null) {
                    if (column instanceof String) {
                        return this.openStream(binaryHandler, info, n, (String)column);
                    }
                }
            }
        }
        try {
            // When a column's IsUnsigned extra parses as true, two kinds of request are replaced
            // by the type ErrorCodeMapper.toGeneric returns: one for the column's own type, and
            // one that TypeCodes.precedes puts before that generic type.
            if (StringUtil.parseBooleanStrict(info.getExtra("IsUnsigned"), false)) {
                final int generic = ErrorCodeMapper.toGeneric(info.getDataType());
                if (n2 == info.getDataType() || TypeCodes.precedes(n2, generic)) {
                    n2 = generic;
                }
            }
            return this.converters[n].convert(column, n2, n3);
        }
        catch (Exception ex) {
            // The message leaves out the raw value and the original exception when
            // hideCustomerData is set.
            final StringBuilder sb = new StringBuilder();
            if (this.hideCustomerData) {
                sb.append("Error obtaining value for column '" + info.getColumnName() + "'. ");
            }
            else {
                sb.append("Error obtaining value '" + column + "' for column '" + info.getColumnName() + "'. ");
            }
            sb.append("Failed to convert  to datatype: '" + SchemaTypeUtils.typeName(n2) + "'. ");
            sb.append("The original datatype of the column is: '" + SchemaTypeUtils.typeName(info.getDataType()) + "'.");
            if (!this.hideCustomerData) {
                sb.append(" Original Exception: " + StringUtil.getMessage(ex));
            }
            // For target types that isAllowedType accepts, the failure is logged at level 0 and
            // the read yields null instead of throwing.
            if (this.isAllowedType(n2)) {
                if (this.factory != null) {
                    this.factory.logMessage(0, Messages.SQL_RESSET, sb.toString());
                }
                return null;
            }
            if (this.hideCustomerData) {
                throw ErrorBuilder.create(ErrorCategory.CORE, sb.toString());
            }
            throw ErrorBuilder.createFromException(ErrorCategory.CORE, ex, sb.toString(), new Object[0]);
        }
    }
    
    // A binary stream can be read only once per row and column.
    private Object openStream(final StreamOpener streamOpener, final ColumnDescriptor info, final int n, final String s) throws Exception {
        // A second read of the same cell while its stream is held fails, and a read of another
        // cell closes the old stream first.
        if (this.currentStream != null) {
            if (this.streamRow == this.getRowIndex() && this.streamColumn == n) {
                throw ErrorBuilder.create(ErrorCategory.CORE, "The data has been accessed and is not available for this column or parameter.");
            }
            this.closeStream();
        }
        InputStream stream = null;
        // The handler receives a one-entry row whose Value is the raw string from the column.
        final ResultRow values = RowFactory.createWriter();
        values.put("Value", s);
        // Only a DatabaseMetaDataImpl properties object gets a stream; otherwise null is returned,
        // yet the cell is still recorded as read.
        if (this.properties instanceof DatabaseMetaDataImpl) {
            stream = streamOpener.openStream(this.properties, info, values);
        }
        this.streamRow = this.getRowIndex();
        this.streamColumn = n;
        this.currentStream = stream;
        return stream;
    }
    
    /**
     * Errors from close are ignored, so the stream reference and the position fields are reset in
     * every case.
     */
    private void closeStream() {
        if (this.currentStream != null) {
            try {
                this.currentStream.close();
            }
            catch (Exception ex) {}
            finally {
                this.currentStream = null;
            }
        }
        this.streamRow = -1;
        this.streamColumn = -1;
        this.streamState = null;
    }
    
    /**
     * Creates the handler once from the Class stored under BinaryDataOperation and caches it; with
     * no such property it returns null and looks again on the next call.
     */
    private StreamOpener getBinaryHandler() throws Exception {
        if (this.binaryHandler == null) {
            final Object handlerClass = this.properties.get(DriverProperty.BinaryDataOperation);
            if (handlerClass != null) {
                this.binaryHandler = (StreamOpener)((Class)handlerClass).newInstance();
            }
        }
        return this.binaryHandler;
    }
}
