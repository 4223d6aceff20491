package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Result set that reads its rows chunk by chunk from a source and can keep the fetched chunks in a buffer.
 */
public class BufferedRowCursor extends ForwardOnlyRowSource
{
	/** Iterator */
	private ResultPageCursor source;

	/** Listeners */
	private List<RowCursorListener> listeners;

	/** Index of the current chunk */
	private int fetched;

	/** Number of rows in the chunks before the current one */
	private int offset;

	/** Fetch buffers */
	private FetchBuffer buffer;

	/**
	 * Starts before the first chunk with no listeners and no buffer.
	 */
	public BufferedRowCursor(DatabaseMetaDataImpl query, ResultPageCursor source, AbstractRowSet resultSet)
	{
		super(query, resultSet);
		this.source = source;
		this.fetched = 0;
		this.offset = 0;
		this.listeners = new ArrayList<RowCursorListener>();
	}

	/**
	 * Enables the row to row buffer.
	 * 
	 * @param bufferSize Size of the buffer.
	 */
	public void enableBuffer(int bufferSize) throws Exception
	{
		// A size of zero or less leaves buffering off, so earlier chunks cannot be revisited.
		if (bufferSize > 0)
		{
			((AbstractRowSet) delegate).setReady(true);

			// Setup buffer
			buffer = new FetchBuffer(bufferSize);
			// The current chunk becomes buffer entry 0, the one atEnd restores.
			buffer.add(((AbstractRowSet) delegate).getBlank());
		}
	}

	@Override
	public boolean isAfterLast() throws Exception
	{
		if (delegate.isAfterLast())
		{
			return true;
		}
		return fetchNext();
	}

	@Override
	public boolean moveToPosition(int col) throws Exception
	{
		// Column -1 means a rewind to the first row; it succeeds only if the first chunk is still
		// buffered or nothing has been fetched yet.
		if (col == -1)
		{
			if (buffer != null && buffer.size() > 0)
			{
				// Go back to the first buffered chunk
				return atEnd();
			}
			else if (fetched > 0)
			{
				// Earlier chunks are not buffered
				return false;
			}

			// Start from first row
			offset = 0;
			return delegate.moveToPosition(col);
		}
		else if (col < offset)
		{
			// Can not go back to previous rows
			throw ErrorBuilder.create(ErrorCategory.CORE,
					"Index out of range: The index must be between {0} and {1}.", Integer.valueOf(offset),
					Integer.valueOf(offset + ((ForwardOnlyRowSource) delegate).size3() - 1));
		}
		else
		{
			// Global index minus the rows of earlier chunks gives the index within the current
			// chunk; with offset 100, index 105 is row 5.
			int idx = col - offset;
			return delegate.moveToPosition(idx);
		}
	}

	@Override
	public void setListener(RowCursorListener action)
	{
		if (action != null && listeners.contains(action) == false)
		{
			listeners.add(action);
		}
	}

	@Override
	public void close() throws Exception
	{
		if (closed)
		{
			return;
		}

		// Discard buffers
		if (buffer != null)
		{
			buffer.clear();
		}

		// Remove handlers
		this.listeners.clear();

		// Reset
		this.fetched = 0;
		this.offset = 0;

		// Close iterator
		if (source != null)
		{
			try
			{
				// Advancing the source is how it is released here; a failure is logged as a
				// warning so closing still completes.
				source.advance();
			}
			catch (Exception e)
			{
				this.factory.logMessage(1, Messages.GENERAL.detail("Warning"),
						StringUtil.getMessage(e));
			}
		}

		// Close result set
		super.close();
	}

	@Override
	public int getColumnCount()
	{
		return delegate.getColumnCount();
	}

	@Override
	public ColumnDescriptor[] getColumns() throws Exception
	{
		return delegate.getColumns();
	}

	@Override
	public int getRowIndex() throws Exception
	{
		return offset + ((AbstractRowSet) delegate).getRowIndex();
	}

	@Override
	public boolean moveToRow(int rowIndex) throws Exception
	{
		if (rowIndex >= -1 && rowIndex < rowCount())
		{
			delegate.moveToPosition(rowIndex);
			return true;
		}

		return false;
	}

	@Override
	public int rowCount() throws Exception
	{
		return ((AbstractRowSet) delegate).size3();
	}

	@Override
	public void advance(int rows) throws Exception
	{
		if (buffer != null)
		{
			buffer.setBatchSize(rows);
		}
	}

	@Override
	public int remaining() throws Exception
	{
		if (buffer != null)
		{
			return buffer.getBatchSize();
		}

		return 0;
	}

	@Override
	public boolean atEnd() throws Exception
	{
		// Rewinding works only while chunk 0 has not been trimmed out of the buffer.
		if (buffer != null && buffer.getPosition() == 0)
		{
			// Restore the first buffered chunk
			Object row = buffer.get(0);
			((AbstractRowSet) delegate).clearCursor(row);

			// Reset to first row
			this.fetched = 0;
			this.offset = 0;

			return true;
		}

		return false;
	}

	@Override
	public boolean hasNext() throws Exception
	{
		return fetchNext();
	}

	@Override
	public boolean isClosed()
	{
		// Always reports closed, whatever the state.
		return true;
	}

	public ResultPageCursor getSource()
	{
		return source;
	}

	/**
	 * Fetches the next chunk. This first reads from the buffer and if this fails it reads from the source.
	 */
	private boolean fetchNext() throws Exception
	{
		// The counter is increased before reading so it names the chunk now being loaded.
		this.fetched++;

		AbstractRowSet rs = (AbstractRowSet) delegate;

		// A buffered chunk is reused before the source is read again.
		if (buffer != null && this.fetched < buffer.size())
		{
			// Add elapsed number of rows
			this.offset += rs.size3();

			// Read chunk from buffer
			rs.clearCursor(buffer.get(fetched));
			return delegate.isAfterLast();
		}

		// Read in next chunk
		Object row = readRow();
		if (row != null)
		{
			// Add elapsed number of rows and load the new chunk
			this.offset += rs.size3();
			rs.discard(row);
			// A chunk with no rows is skipped by recursing to the next one.
			if (!rs.isAfterLast())
			{
				// Read another chunk
				return fetchNext();
			}
			else
			{
				// Buffer chunk?
				if (buffer != null)
				{
					// Each new non-empty chunk is kept so it can be replayed after a rewind.
					buffer.add(((AbstractRowSet) delegate).getBlank());
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Reads the next chunk.
	 * 
	 * @return the data or <i>null</i> if there is no more data
	 */
	private Object readRow() throws Exception
	{
		if (source == null)
		{
			return null;
		}

		try
		{
			if (source.hasNext() == false)
			{
				// Finished
				return null;
			}

			// Notify listeners
			for (int i = 0; i < listeners.size(); i++)
			{
				listeners.get(i).accept(this);
			}

			// Handles supply their own row object; other sources supply their columns.
			return (source instanceof ResultSetHandle) ? ((ResultSetHandle) source).getCurrentPage()
					: source.getColumns();
		}
		catch (Exception e)
		{
			// Log error
			if (factory != null)
			{
				factory.logThrowable(0, Messages.SQL_RESSET, e);
			}

			// Rethrow exception
			throw ErrorBuilder.createFromException(e, ErrorCategory.CORE);
		}
	}

	/**
	 * Buffer for fetched rows.
	 */
	class FetchBuffer
	{
		/** List of rows */
		private List<Object> rows;

		/** Batch size */
		private int batchSize;

		/** Current position */
		private int position;

		/**
		 * Creates a new buffer.
		 * 
		 * @param bufferSize Size of the buffer.
		 */
		public FetchBuffer(int bufferSize)
		{
			this.batchSize = bufferSize;
			this.rows = new ArrayList<Object>();
			this.position = 0;
		}

		/**
		 * The current position in the buffer.
		 */
		public int getPosition()
		{
			return this.position;
		}

		/**
		 * Sets the batch size.
		 */
		public void setBatchSize(int batchSize)
		{
			this.batchSize = batchSize;

			// Trim buffer
			trimBuffer();
		}

		/**
		 * The batch size.
		 */
		public int getBatchSize()
		{
			return this.batchSize;
		}

		/**
		 * Adds a row to the buffer.
		 */
		public void add(Object row)
		{
			rows.add(row);

			// Trim buffer
			trimBuffer();
		}

		/**
		 * Gets a given row by index.
		 */
		public Object get(int i)
		{
			return rows.get(i);
		}

		/**
		 * Number of rows held.
		 */
		public int size()
		{
			return this.rows.size();
		}

		/**
		 * Advances the position so that at most batchSize rows lie after it.
		 */
		private void trimBuffer()
		{
			// A batch size of zero or less disables trimming, so every chunk stays reachable.
			if (batchSize <= 0)
			{
				return;
			}

			// Moves the position so that at most batchSize entries lie after it; with 5 entries
			// and batch size 2 the position becomes 3.
			for (int row = this.position; row < size() - batchSize; row++)
			{
				this.position = row + 1;
			}
		}

		/**
		 * Clears the buffer.
		 */
		public void clear()
		{
			this.rows.clear();
			this.position = 0;
		}
	}
}
