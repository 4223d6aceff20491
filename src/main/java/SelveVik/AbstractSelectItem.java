package SelveVik;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.List;

/**
 * Base class of a column item of a select list.
 */
public abstract class AbstractSelectItem implements SelectItem {

    public static String CONST_MARKER = "@Const@";

    // columnInfo reflects a client column info holding the data type structure
    private ColumnDescriptor columnInfo;

    private int ordinal = -1;

    private int rowIndex = -1;

    private int groupIndex = -1;

    private SqlExpression delegate;

    private TreeNode2 value;

    private AbstractNode sourceTable;

    private String name;

    private String sourceName;

    private String displayName;

    private TableSource tableInfo;

    private boolean initialized = false;

    private boolean pseudoColumn = false;

    private AbstractNode rootTable;

    private int columnOffset = -1;

    private ChildCollection context;

    /**
     * general constructor.
     *
     * @param _column
     *            column node of this item
     * @param _baseBuffer
     *            base buffer, if any.
     * @param _name
     *            text for the column name
     * @param _table
     *            table record, if any
     * @param _columnBuffer
     *            alias of the column
     * @param _childBuffer
     *            display name; the table alias is used if null
     * @param _exp
     *            parent expression
     */
    protected AbstractSelectItem(final AbstractNode _column, final AbstractNode _baseBuffer, final String _name, final TableSource _table,
            final String _columnBuffer, final String _childBuffer, SqlExpression _exp) {

        this.sourceTable = _baseBuffer;
        this.rootTable = _column;
        this.name = _name;
        this.tableInfo = _table;
        this.sourceName = _columnBuffer;
        // displayName falls back to the table alias when no name is given, and it is null when
        // there is no table either.
        this.displayName = _childBuffer == null ? (_table == null ? null : _table.getAlias()) : _childBuffer;
        this.delegate = _exp;
    }

    /**
     * @return Clone
     * @throws Exception
     *             any error.
     */
    @Override
    public SelectItem duplicate() throws Exception {
        return withOption(this.columnOffset, this.context);
    }

    @Override
    public SelectItem withOption(final int _index, final ChildCollection _anchor) throws Exception {
        // The copy keeps the value, indexes and root table of this item, but takes the offset and
        // context from the arguments. Name, alias and columnInfo come from copyInstance.
        AbstractSelectItem sc = copyInstance();
        sc.value = this.value;
        sc.rowIndex = this.rowIndex;
        sc.groupIndex = this.groupIndex;
        sc.ordinal = this.ordinal;
        sc.rootTable = this.rootTable;
        sc.columnOffset = _index;
        sc.context = _anchor;
        return sc;
    }

    protected ResultColumnInfo createRecord(final String _name, final int _type, final int _size, final QueryExecutionContext _c) throws Exception {
        // The scale slot takes the scale a number value was written with (1.5: 1), so a UNION does not round it.
        final Object data = (this.value == null) ? null : this.value.getData();
        return new ResultColumnInfo(-1, "", "", "", "", _name, getAlias(), _type, 0, _size, 0, (data instanceof BigDecimal) ? ((BigDecimal) data).scale() : 0, false, false, false, true, true, false, false,
                null, null, null);
    }

    @Override
    public boolean standsFor(final Object _block) {
        // Matching uses object identity against the root table, never equals.
        return (_block != null) && this.rootTable == _block;
    }

    @Override
    public boolean standsForAny(final List<Object> _buffers) {
        if (_buffers == null) {
            return false;
        }
        for (Object b: _buffers) {
            if (standsFor(b)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isActive() {
        return RoutineParser.isNamedValue(this.sourceTable);
    }

    /**
     * @return AbstractNode
     */
    @Override
    public AbstractNode getSecondaryBuffer() {
        return this.rootTable;
    }

    /** The alias store reaches the expression this item stands for, as in WindowOrderBy. */
    @Override
    public void setAlias(final ItemStore store) {
        if (this.delegate != null) {
            this.delegate.setAlias(store);
        }
    }

    @Override
    public void handle(final SqlExpression _exp) {
        this.delegate = _exp;
    }

    protected void setName(final String _name) {
        this.name = _name;
    }

    /**
     * @param _table
     *            set
     *            the record
     */
    @Override
    public void setRecord(final TableSource _table) {
        this.tableInfo = _table;
        // The display name is replaced only by a non-empty alias; otherwise the previous name
        // stays.
        if ((_table != null) && (_table.getAlias() != null) && (_table.getAlias().length() > 0)) {
            this.displayName = _table.getAlias();
        }
    }

    /**
     * @see SqlExpression#getText() .
     *
     * @return name
     */
    @Override
    public String getText() {
        return this.name;
    }

    /**
     * @return RecordInfo
     */
    @Override
    public TableSource getRecord() {
        return this.tableInfo;
    }

    /**
     * @return alias
     */
    @Override
    public String getAlias() {
        return this.sourceName;
    }

    /**
     * @see SqlExpression#getName() .
     *
     * @return name
     */
    @Override
    public String getName() {
        return this.displayName;
    }

    /**
     * @see SqlExpression#isConstant() .
     *
     * @return boolean
     */
    @Override
    public boolean isConstant() {
        return ((getParent() != null) && getParent().isConstant());
    }

    /**
     * @see SqlExpression#isNested() .
     *
     * @return boolean
     */
    @Override
    public boolean isNested() {
        return ((getParent() != null) && getParent().isNested());
    }

    /**
     * @see SqlExpression#isDistinct() .
     *
     * @return boolean
     */
    @Override
    public boolean isDistinct() {
        return ((getParent() != null) && getParent().isDistinct());
    }

    /**
     * @see SqlExpression#isAggregate() .
     *
     * @return boolean
     */
    @Override
    public boolean isAggregate() {
        // An item counts as aggregate here exactly when it has a source table.
        return (this.sourceTable != null);
    }

    /**
     * @see SqlExpression#hasPartition() .
     *
     * @return boolean
     */
    @Override
    public boolean hasPartition() {
        return ((getParent() != null) && getParent().hasPartition());
    }

    /**
     * @see SqlExpression#hasOrderBy() .
     *
     * @return order by
     */
    @Override
    public boolean hasOrderBy() {
        return ((getParent() != null) && getParent().hasOrderBy());
    }

    /**
     * @see SqlExpression#hasFrame() .
     *
     * @return boolean
     */
    @Override
    public boolean hasFrame() {
        return ((getParent() != null) && getParent().hasFrame());
    }

    /**
     * @see SqlExpression#isInWindowFunction() .
     *
     * @return boolean
     */
    @Override
    public boolean isInWindowFunction() {
        return ((getParent() != null) && getParent().isInWindowFunction());
    }

    /**
     * Does nothing for a column.
     *
     * @param _hook
     *            ignored
     */
    @Override
    public void attach(final AbstractNode _hook) {
    }

    /**
     * The data of a column is set in accept or evaluate only.
     *
     * @see SqlExpression#setData(Object) .
     *
     * @param _value
     *            ignored; the routine does nothing on a column expression.
     */
    @Override
    public void setData(final Object _value) {
    }

    /**
     * @see SqlExpression#isWindowed() .
     *
     * @return boolean
     */
    @Override
    public boolean isWindowed() {
        return ((getParent() != null) && getParent().isWindowed());
    }

    /**
     * @see SqlExpression#getParent() .
     *
     * @return parent
     */
    @Override
    public SqlExpression getParent() {
        return this.delegate;
    }

    /**
     * @see TreeNode2#getData() .
     *
     * @return Object
     */
    @Override
    public Object getData() {
        // This throws NullPointerException if value is still null, that is, before accept or
        // evaluate has set it.
        return this.value.getData();
    }

    /**
     * @see TreeNode2#setOwner(Object) .
     *
     *
     * @param _value
     *            Owner
     */
    @Override
    public void setOwner(final Object _value) {
        if (this.value != null) {
            this.value.setOwner(_value);
        }
    }

    /**
     * @param _context
     *            Context
     *
     * @throws Exception
     *             any error.
     */
    @Override
    public void accept(final QueryExecutionContext _context) throws Exception {
        // accept runs once only. Later calls return at once, even with a different context.
        if (this.initialized) {
            return;
        }
        String valueText = null;

        // Only aggregate items get a value and columnInfo here. Plain columns get them later from
        // evaluate and applyUpdate.
        if (isAggregate()) {
            boolean isClosed = _context.isClosed();
            if (isActive()) {
                SqlParameter ctl = _context.prepareStatement(((NamedValueRef) this.sourceTable).getLabel());
                this.value = new StatusCode(ctl.getValue(), ctl.formatUs(), ctl.getSqlType(), isClosed);
                valueText = this.value.toString();
                this.columnInfo = createRecord(ctl.getName(), ctl.getSqlType(), valueText.length(), _context);
            } else {
                TypedValue columnValue = this.sourceTable.getValue();
                // A null value is shown as "<null>", and that text's length (6) becomes the column
                // size.
                valueText = columnValue.asString("<null>");
                this.value = buildValue(columnValue, valueText, _context);
                String alias = getAlias();
                // An empty alias falls back to the value's text as the column name.
                if ((alias == null) || (alias.length() == 0)) {
                    alias = valueText;
                }
                this.columnInfo = createRecord(alias, columnValue.getSqlType(), valueText.length(), _context);
            }
        }

        // pseudoColumn is never cleared here, only set, either by an earlier setEnabled or by the
        // column property.
        this.pseudoColumn = this.pseudoColumn || ((this.columnInfo != null) && StringUtil.equalsIgnoreCase(this.columnInfo.getProperty("IsPseudoColumn"), "true"));
        this.initialized = true;
    }

    /**
     * Wraps a typed value in a StatusCode according to its value type. A null BOOLEAN or DATETIME
     * keeps a null payload, while ValueType.NULL uses the shared NULL_VALUE.
     */
    public static TreeNode2 buildValue(TypedValue columnValue, String tx, QueryExecutionContext c) throws Exception {
        TreeNode2 value;
        ValueType vt = columnValue.getValueType();
        int type = columnValue.getSqlType();

        if (vt == ValueType.BOOLEAN) {
            value = new StatusCode(
                    columnValue.getValue() == null ? null : columnValue.asBoolean(false),
                    tx,
                    type,
                    false);
        } else if (vt == ValueType.DATETIME) {
            Object node_a = columnValue.getValue();
            if (node_a instanceof DateTime || node_a instanceof TimeValue) {
                value = new StatusCode(node_a, tx, type, c.isClosed());
            } else {
                // A TIME or DATE value that is not already a date object is converted from its
                // string form through a cursor. Other date types are converted directly.
                DateTime valueo = (node_a == null ? null
                        : (type == Types.TIME || type == Types.DATE
                        ? ((DateTime) c.openCursor(true).convert((Object) columnValue.asString((String) null), type, 0))
                        : columnValue.asNode((DateTime) null)));
                value = new StatusCode(valueo, tx, type, c.isClosed());
            }
        } else if (vt == ValueType.NUMBER) {
            Object numberValue = columnValue.getValue();
            // a number given as string is converted to a number
            if (numberValue instanceof String) {
                // A number held as a string is converted, with 0.0 as the fallback.
                numberValue = columnValue.asObject(new BigDecimal("0.0"));
            }
            value = new StatusCode(numberValue, tx, type, false);
        } else if (vt == ValueType.NULL) {
            value = StatusCode.NULL_VALUE;
        } else if (vt == ValueType.STRING) {
            value = new StatusCode(columnValue.asString((String) null), tx, type, false);
        } else {
            value = new StatusCode(columnValue.getValue(), tx, type, false);
        }
        return value;
    }

    /**
     * @param _row
     *            Row
     *
     * @return Value
     * @throws Exception
     *             any error.
     */
    @Override
    public TreeNode2 evaluate(final ElementList _row) throws Exception {
        // A pseudo column without an ordinal yields NULL. An aggregate returns the value it got in
        // accept, and other columns read their ordinal from the row.
        if (isOpen() && (this.ordinal < 0)) {
            return StatusCode.NULL_VALUE;
        }
        if (!isAggregate()) {
            if (this.ordinal < 0) {
                return StatusCode.NULL_VALUE;
            }
            this.value = _row.elementAt(this.ordinal);
        }
        return this.value;
    }

    /**
     * @param _row
     *            Row
     *
     * @return A value
     * @throws Exception
     *             any error.
     */
    @Override
    public TreeNode2 evaluateAll(final ElementList _row) throws Exception {
        // A negative index, null row or short row gives null rather than an exception.
        if ((this.rowIndex < 0) || (_row == null) || (_row.size() <= this.rowIndex)) {
            return null;
        }
        return _row.elementAt(this.rowIndex);
    }

    /**
     * @param _node
     *            Node
     * @param _context
     *            context
     *
     * @return compare_with
     */
    @Override
    public int compareWith(final TreeNode2 _node, final QueryExecutionContext _context) {
        // A null side sorts before a non-null one, and two nulls are equal. MIN_VALUE+1 is used so
        // that the result can be negated without overflow.
        return (this.value == null ? ((_node == null) ? 0 : Integer.MIN_VALUE + 1)
                : (_node == null ? Integer.MAX_VALUE : this.value.compareWith(_node, _context)));
    }

    /**
     * @param _ordinal
     *            ordinal
     */
    @Override
    public void setState(final int _ordinal) {
        this.ordinal = _ordinal;
    }

    /**
     * @return ordinal
     */
    @Override
    public int getStatus() {
        return this.ordinal;
    }

    /**
     * set row index.
     *
     * @param _index
     *            index
     */
    @Override
    public void setStart(final int _index) {
        this.rowIndex = _index;
    }

    /**
     * returns row index.
     *
     * @return indx
     */
    @Override
    public int getStart() {
        return this.rowIndex;
    }

    /**
     * set group index, on the parent if there is one.
     *
     * @param _index
     *            Index
     */
    @Override
    public void setEnd(final int _index) {
        // The group index goes to the parent when there is one, so getEnd on this item stays
        // unchanged in that case.
        if (getParent() != null) {
            getParent().setEnd(_index);
        } else {
            this.groupIndex = _index;
        }
    }

    /**
     * get group index.
     *
     * @return idx
     */
    @Override
    public int getEnd() {
        return this.groupIndex;
    }

    /**
     * forward call to the underlying tree node, if any.
     *
     * @return boolean
     */
    @Override
    public boolean isLeaf() {
        return ((this.value == null) || this.value.isLeaf());
    }

    /**
     * forward call to the underlying tree node, if any.
     *
     * @return depth
     */
    @Override
    public int getDepth() {
        return (this.value == null ? TypeConstants.DEFAULT.type.getDepth() : this.value.getDepth());
    }

    /**
     * forward call to the underlying tree node, if any.
     *
     * @return the declared type
     */
    @Override
    public int getDeclaredType() {
        // -99 marks that there is no value yet.
        return (this.value == null ? -99 : this.value.getDeclaredType());
    }

    /**
     * does nothing, because a column has no child objects.
     *
     * @param _old
     *            old child
     * @param _new
     *            new child.
     */
    @Override
    public void replaceChild(final FlagHolder _old, final FlagHolder _new) {
    }

    /**
     * always returns null, indicating there are no children.
     *
     * @return List
     */
    @Override
    public List<FlagHolder> getChildren() {
        return null;
    }

    /**
     * @param _exp
     *            Expression
     * @param _context
     *            Context
     *
     * @return sameObject
     * @throws Exception
     *             any error.
     */
    @Override
    public boolean matchesStructure(final SqlExpression _exp, final QueryExecutionContext _context) throws Exception {
        if (_exp instanceof SelectItem) {
            SelectItem c = (SelectItem) _exp;
            // Two active items are equal when their labels match, ignoring case. A mix of active
            // and inactive is never equal.
            if (isActive() || c.isActive()) {
                if (isActive() && c.isActive()) {
                    NamedValueRef pv = (NamedValueRef) getBuffer();
                    NamedValueRef cv = (NamedValueRef) c.getBuffer();
                    return StringUtil.equalsIgnoreCase(pv.getLabel(), cv.getLabel());
                }
                return false;
            } else if (isAggregate() ^ c.isAggregate()) {
                return false;
            } else if (isAggregate())
            {
                // values are set in accept, so both sides are accepted before comparing them
                accept(_context);
                c.accept(_context);
                return compareWith(c, _context) == 0;
            } else if (!StringUtil.equalsIgnoreCase(getText(), c.getText())
                    || !StringUtil.equalsIgnoreCase(getRecord().getAlias(), c.getRecord().getAlias())) {
                return false;
            }
        } else if (!StringUtil.equalsIgnoreCase(toSql(), _exp.toSql())) {
            return false;
        }

        return AbstractNamedExpr.sameChildren(this, _exp, _context);
    }

    /**
     * @see SqlExpression#getResult() .
     *
     * @return null
     */
    @Override
    public TreeNode2 getResult() {
        return null;
    }

    /**
     * @see SqlExpression#toSql() .
     *
     * @return name
     */
    @Override
    public String toSql() {
        return getText();
    }

    /**
     * @return source
     */
    @Override
    public AbstractNode getBuffer() {
        return this.sourceTable;
    }

    /**
     * @see SqlExpression#getChildArray() .
     *
     * @return Array
     */
    @Override
    public SqlExpression[] getChildArray() {
        return new SqlExpression[] { this };
    }

    /**
     * @param _depth
     *            depth
     * @param _type
     *            type
     *
     * @return column_specs
     */
    @Override
    public ResultColumnInfo getRange(final int _depth, final int _type) {
        // Before accept or applyUpdate has run there is no columnInfo. The error names the column
        // with the table alias or name as a prefix.
        if (this.columnInfo == null) {
            String name = this.tableInfo == null ? this.name : (this.tableInfo.hasAliasDifferentFromName() ? this.tableInfo.getAlias() : this.tableInfo.getName()) + '.' + this.name;
            throw new RuntimeException("Object with name " + name + " is not existing ");
        }
        return ResultColumnInfo.fromBase(_depth, this.columnInfo.getTable(), this.columnInfo.getTableAlias(), this.columnInfo.getColumnName(), this.columnInfo.getColumnLabel(), this.columnInfo);
    }

    /**
     * @param _index
     *            Index
     * @param _info
     *            Col info.
     */
    @Override
    public void applyUpdate(final int _index, final ColumnDescriptor _info) {
        // A "*" column takes its name and alias from the resolved column label.
        if (StringUtil.equalsIgnoreCase(getText(), "*")) {
            this.name = _info.getColumnLabel();
            this.sourceName = _info.getColumnLabel();
        }

        this.ordinal = _index;
        String name = getName();
        String table;
        String column;

        // Nested-query columns take their table and column from the resolved info rather than from
        // this item's record.
        if (((this instanceof SelectBinder.NestedQuery) || !StringUtil.isEmpty(name) && name.startsWith("NESTED_QUERY_mq1234567890"))) {
            this.name = _info.getColumnName();
            table = _info.getTable();
            column = _info.getTableAlias();
        } else {
            table = getRecord().getName();
            column = getName();
        }

        this.columnInfo = ResultColumnInfo.fromBase(_info.getOrdinal(), table, column, toSql(), getAlias(), _info);

    }

    /**
     * @return true for a pseudo column
     */
    @Override
    public boolean isOpen() {
        return this.pseudoColumn;
    }

    @Override
    public void setEnabled(final boolean _enabled) {
        this.pseudoColumn = _enabled;
    }

    /**
     * @return false
     */
    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public int getOptionCount() {
        return this.columnOffset;
    }

    protected void setColumnOffset(final int _index) {
        this.columnOffset = _index;
    }

    /**
     * @return context
     */
    @Override
    public ChildCollection getOptions() {
        return this.context;
    }

    /**
     * Copy impl.
     *
     * @return Copy
     * @throws Exception
     *             any error.
     */
    protected abstract AbstractSelectItem copyInstance() throws Exception;
}
// EOF
