/*
 * Query result that serves column values as text, either from buffered rows or from a cursor
 * positioned on the current row. getString treats row index -1 as the current cursor row and
 * routes other indexes to the buffered rows. Buffered values go through MysqlTypes.toTextValue,
 * and streamed date and time columns are formatted with fixed patterns. close releases the cursor
 * and clears all state.
 */
package SelveVik;

import java.util.Date;
import java.util.Vector;
import java.sql.Types;

/**
 * Holds either a row Vector (buffered) or a ResultRowCursor (stream mode, rows null).
 */
class MysqlQueryResult extends AbstractMarker
{
	private ColumnDefinition[] columns;
	private Vector rows;
	/**
	 * Only stored and returned by this class, and set through setCached.
	 */
	private boolean cached;
	private String name;
	private boolean raw = false;

	private ResultRowCursor cursor = null;

	public MysqlQueryResult(String name, ColumnDefinition[] columns)
	{
		this.name = name;
		this.columns = columns;
		this.rows = new Vector();
		this.cached = false;
	}

	public MysqlQueryResult(String name, ColumnDefinition[] columns, ResultRow row)
	{
		this.name = name;
		this.columns = columns;
		this.rows = new Vector();
		this.rows.add(row);
		this.cached = false;
	}

	public MysqlQueryResult(String name, ColumnDefinition[] columns, Vector rows)
	{
		this.name = name;
		this.columns = columns;
		this.rows = rows;
		this.cached = false;
	}

	/**
	 * Stream-mode constructor that also records the raw flag and leaves the name null.
	 */
	public MysqlQueryResult(boolean raw, ColumnDefinition[] columns, ResultRowCursor cursor)
	{
		this.name = null;
		this.raw = raw;
		this.columns = columns;
		this.rows = null;
		this.cursor = cursor;
		this.cached = false;
	}

	public MysqlQueryResult(String name, ColumnDefinition[] columns, ResultRowCursor cursor)
	{
		this.name = name;
		this.columns = columns;
		this.rows = null;
		this.cursor = cursor;
		this.cached = false;
	}

	public ResultRowCursor getCursor() {
		return this.cursor;
	}

	/**
	 * Exceptions from closing the cursor are ignored. Afterwards columns is null, so
	 * getColumnCount and getColumn throw NullPointerException.
	 */
	public void close() {
		if (this.cursor != null)
			try {
				this.cursor.close();
			}
			catch (Exception e)
			{
			}
		this.columns = null;
		this.rows = null;
		this.cursor = null;
	}

	public boolean isStreamMode() {
		// Needs both no buffered rows and a cursor, so a closed result is never in stream mode.
		return (this.rows == null) && (this.cursor != null);
	}

	public boolean next()
			throws Exception
	{
		// Does not move the cursor. It is true only in stream mode when the cursor reports being
		// past the last row.
		return (isStreamMode()) && (this.cursor.isAfterLast());
	}

	public String getName() {
		return this.name;
	}

	public boolean isRaw() {
		return this.raw;
	}

	public boolean isCached() {
		return this.cached;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public int getColumnCount() {
		return this.columns.length;
	}

	public int getRowCount() {
		// Stream-mode and closed results report 0 buffered rows.
		if (this.rows == null)
			return 0;
		return this.rows.size();
	}

	public Object getObject(int index) throws Exception {
		// Reads the cursor's current row directly, without checking stream mode.
		return this.cursor.getObject(index);
	}

	public ColumnDefinition getColumn(int index) {
		return this.columns[index];
	}

	public String getString(int rowIndex, int columnIndex)
			throws MySqlProtocolException
	{
		// -1 selects the cursor's current row. Any other index reads a buffered row with type
		// conversion.
		if (rowIndex == -1) {
			return getStreamString(columnIndex);
		}
		return getRowString(rowIndex, columnIndex, true);
	}

	private String getStreamString(int columnIndex)
			throws MySqlProtocolException
	{
		// Reading the current row needs stream mode, otherwise this throws code 3.
		if (!isStreamMode())
			throw new MySqlProtocolException(3, MessageCatalog.formatMessage("The stream mode is expected."));
		if ((columnIndex >= -1) && (columnIndex < getColumnCount()))
		{
			try
			{
				ColumnDefinition column = this.columns[columnIndex];
				int type = column.getType();
				String text;
				switch (type)
				{
					// date and time types are formatted from the raw value
					case 7:
					case 10:
					case 11:
					case 12:
						return formatDate(type, getStreamValue(this.cursor, columnIndex));
					default:
						// Non-date columns are fetched as VARCHAR text and then converted by
						// column type.
						text = MysqlTypes.toTextValue(column.getType(), getStreamText(this.cursor, columnIndex));
						break;
				}
				return text;
			}
			catch (Exception e)
			{
				// Cursor and conversion failures are rethrown as code 3 with the cause's message.
				throw new MySqlProtocolException(3, StringUtil.getMessage(e));
			}
		}
		throw new MySqlProtocolException(3, MessageCatalog.formatMessage("The index '{0}' is out of range.", Integer.valueOf(columnIndex)));
	}

	private String getRowString(int rowIndex, int columnIndex, boolean convert)
			throws MySqlProtocolException
	{
		if ((rowIndex >= -1) && (rowIndex < getRowCount()))
		{
			if ((columnIndex >= -1) && (columnIndex < getColumnCount()))
			{
				ResultRow row = (ResultRow)this.rows.get(rowIndex);
				ColumnDefinition column = this.columns[columnIndex];

				if ((row != null) && (column != null))
				{
					try
					{
						// Buffered rows are looked up by column name, not by position. A
						// CodedException2 from the lookup yields null.
						String str = row.getValue(column.getName());

						return (convert) ? MysqlTypes.toTextValue(column.getType(), str) : str;
					}
					catch (CodedException2 e)
					{
						return null;
					}
				}
				// A null row or column gives null rather than an error.
				return null;
			}

			throw new MySqlProtocolException(3, MessageCatalog.formatMessage("The index '{0}' is out of range.", Integer.valueOf(columnIndex)));
		}

		throw new MySqlProtocolException(3, MessageCatalog.formatMessage("The index '{0}' is out of range.", Integer.valueOf(rowIndex)));
	}

	private static Object getStreamValue(ResultRowCursor cursor, int index)
			throws Exception
	{
		return cursor.getObject(index);
	}

	private static String getStreamText(ResultRowCursor cursor, int index)
			throws Exception
	{
		return (String)cursor.getValueAt(index, Types.VARCHAR);
	}

	/**
	 * Accepts a DateTime or java.util.Date and returns null for anything else. Type 10 gets
	 * "yyyy-MM-dd", type 11 gets "HH:mm:ss", and the other date types get both combined.
	 */
	private static String formatDate(int type, Object value)
	{
		DateTime date;
		if (value == null) {
			return null;
		}
		if ((value instanceof DateTime))
			date = (DateTime)value;
		else {
			if ((value instanceof Date))
				date = new DateTime((Date)value);
			else
				return null;
		}
		switch (type)
		{
			case 10:
				return DatabaseValueConverter.instance.toTextWith(date, "yyyy-MM-dd");
			case 11:
				return DatabaseValueConverter.instance.toTextWith(date, "HH:mm:ss");
		}

		return DatabaseValueConverter.instance.toTextWith(date, "yyyy-MM-dd HH:mm:ss");
	}
}
