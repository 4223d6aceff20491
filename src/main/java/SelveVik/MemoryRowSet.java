/*
 * Serves rows held in memory through the AbstractRowSet cursor, treating each row as an
 * RssItemWrapper. buildLabels maps every declared column to a ColumnSlot: a non-negative index
 * reads that position of the row's value vector, and a negative one reads the row's item through
 * the slot's valueType. initialize must run before readColumn because it builds the slots. discard
 * swaps in new rows and rebuilds the slots, and getBlank and clearCursor save and restore rows and
 * slots together.
 */
package SelveVik;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class MemoryRowSet extends AbstractRowSet
{
	private ColumnSlot[] columnSlots;
	private List<ResultRow> rows;
	private Object nullMarker;
	private boolean rawNames;
	private boolean useAlias;
	private boolean qualifiedNames;
	
	public MemoryRowSet(final DatabaseMetaDataImpl connection, final ResultNode command, final List<ResultRow> rows) {
		super(connection, command);
		this.rows = rows;
		this.rawNames = false;
		this.useAlias = true;
		this.qualifiedNames = false;
	}
	
	@Override
	public void initialize(final Hashtable<String, ColumnList> symbols) throws Exception {
		super.initialize(symbols);
		this.buildLabels();
	}
	
	@Override
	void discard(final Object buffer) throws Exception {
		// Unchecked cast: the buffer must be a list of ResultRow. The slots are rebuilt because
		// the key map comes from the first new row, and the position goes back to -1.
		this.rows = (List<ResultRow>)buffer;
		this.columnSlots = null;
		this.buildLabels();
		this.moveToPosition(-1);
	}
	
	public void setNullMarker(final Object nullMarker) {
		this.nullMarker = nullMarker;
	}
	
	public void setQualifiedNames(final boolean value) {
		this.qualifiedNames = value;
	}
	
	public void setRawNames(final boolean value) {
		this.rawNames = value;
	}
	
	public void setUseAlias(final boolean value) {
		this.useAlias = value;
	}
	
	@Override
	public int size3() {
		if (this.rows == null) {
			return 0;
		}
		return this.rows.size();
	}
	
	@Override
	public Object getBlank() {
		final SavedState state = new SavedState();
		state.columnSlots = this.columnSlots;
		state.rows = this.rows;
		return state;
	}
	
	@Override
	public void clearCursor(final Object clear) {
		final SavedState saved = (SavedState)clear;
		this.columnSlots = saved.columnSlots;
		this.rows = saved.rows;
		super.clearCursor(clear);
	}
	
	@Override
	public boolean moveToPrevious() throws Exception {
		// Null rows, as after close, answer false without asking the base cursor.
		return this.rows != null && super.moveToPrevious();
	}
	
	@Override
	public boolean isAfterLast() throws Exception {
		return this.rows != null && super.isAfterLast();
	}
	
	@Override
	public void close() throws Exception {
		if (!this.closed) {
			this.columnSlots = null;
			this.rows = null;
			super.close();
		}
	}
	
	@Override
	protected Object readColumn(final int index) throws Exception {
		final ColumnSlot slot = this.columnSlots[index];
		final int other = slot.index;
		String svalue = null;
		final ResultRow row = this.rows.get(this.rowIndex);
		if (row == null) {
			return null;
		}
		// A positional slot past the end of the value vector leaves the value null.
		if (other > -1) {
			final Vector values = ((RssItemWrapper)row).getValues();
			if (values.size() > other) {
				svalue = (String)values.get(other);
			}
		}
		else if (!row.isEmpty()) {
			final Attribute item = ((RssItemWrapper)row).getItem();
			svalue = item.getValue(slot.valueType, true);
		}
		// With nullMarker 'N/A', a cell whose text is 'N/A' reads as null.
		if (this.nullMarker != null && this.nullMarker.equals(svalue)) {
			return null;
		}
		return svalue;
	}
	
	private void buildLabels() throws Exception {
		HashMap<String, Integer> map = null;
		// Only the first row's key map is used, and only if it has one; its positions are then
		// applied to every row.
		if (this.rows != null && this.rows.size() > 0 && ((RssItemWrapper)this.rows.get(0)).hasKeyMap()) {
			map = ((RssItemWrapper)this.rows.get(0)).getKeyMap();
		}
		if (this.columns3 == null) {
			this.columnSlots = new ColumnSlot[0];
			return;
		}
		this.columnSlots = new ColumnSlot[this.columns3.size()];
		for (int i = 0; i < this.columns3.size(); ++i) {
			final ColumnSlot slot = new ColumnSlot();
			final NamedTypeBase item = this.columns3.get(i);
			final ExpressionHolder source = item.getScope();
			if (!StringUtil.isEmpty(source.sqlName)) {
				// Columns with an SQL name skip the key map and read from the item by their label.
				slot.index = -2;
				slot.valueType = NameUtil.parseItemRef(source.label);
			}
			else if (map == null || source.label == null) {
				slot.index = -1;
				String key = null;
				if (this.qualifiedNames) {
					String table = source.getExpression().getTableName();
					if (table == null && this.schema != null) {
						table = this.schema.getName();
					}
					key = table + "." + source.label;
				}
				else {
					key = source.label;
				}
				if (key != null) {
					key = StringUtil.toSafeName(key, true);
					// If the toSafeName result of the key parses to no reference, the column's
					// label is overwritten with its own toSafeName form and that is parsed
					// instead, which changes the shared column.
					if (source != null && (slot.valueType = NameUtil.parseItemRef(key)) == null) {
						source.label = StringUtil.toSafeName(source.label);
						slot.valueType = NameUtil.parseItemRef(source.label);
					}
				}
			}
			else {
				String key = null;
				// With qualifiedNames set and rawNames off, the key is table.label, where the
				// table is the alias when useAlias is set and the table name otherwise. Otherwise
				// the key is the label alone. Either way it passes through toLowerCaseInvariant. A
				// miss tries the label exactly as written, and a second miss leaves index -1.
				if (!this.rawNames && this.qualifiedNames) {
					String table = this.useAlias ? source.getExpression().getAlias() : source.getExpression().getTableName();
					if (StringUtil.isEmpty(table)) {
						key = StringUtil.toLowerCaseInvariant(source.label);
					}
					else {
						key = StringUtil.toLowerCaseInvariant(table + "." + source.label);
					}
				}
				else {
					key = StringUtil.toLowerCaseInvariant(source.label);
				}
				Object mapped = null;
				if (map.containsKey(key)) {
					mapped = map.get(key);
				}
				else if (map.containsKey(source.label)) {
					mapped = map.get(source.label);
				}
				if (mapped != null) {
					slot.index = (Integer)mapped;
				}
				else {
					slot.index = -1;
				}
			}
			this.columnSlots[i] = slot;
		}
	}
	
	class SavedState
	{
		public List<ResultRow> rows;
		public ColumnSlot[] columnSlots;
	}
	
	class ColumnSlot
	{
		public int index;
		public ParamMapping valueType;
	}
}
