/*
 * Pulls batches of ResultRow lists from a ResultPageCursor and exposes them as a series of row
 * cursors, one at a time, through the inherited delegate. In a batch, rows with an @isschema
 * attribute describe columns and the rows after them are data. position marks the next unread row
 * and is shared by advanceBatch and the read methods. open must run first; each poll then closes
 * the current delegate and builds the next one.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

public class MultiResultCursor extends ForwardOnlyRowSource implements Pollable
{
	private ResultPageCursor schemaSource;
	private List<ResultRow> entries;
	/**
	 * -1 until the first batch loads; after that it indexes entries and equals its size once the
	 * batch is used up.
	 */
	private int position = -1;
	private NamedHandle query;
	private ColumnList currentGroup;
	private TableSource spec;

	public MultiResultCursor(DatabaseMetaDataImpl properties, ResultPageCursor ps, NamedHandle pollerInfo)
	{
		super(properties, (ResultRowCursor)null);
		this.schemaSource = ps;
		query = pollerInfo;
	}

	public void open() throws Exception
	{
		advanceBatch();

		spec = resolveSpName(query);
		delegate = createCursor();
		if (delegate != null)
			columns = delegate.getColumns();
	}

	@Override
	public boolean poll() throws Exception
	{
		// Only one delegate is open at a time, so the finished one is closed before the next is
		// built.
		if (delegate != null)
		{
			delegate.close();
			delegate = null;
			columns = null;
		}

		// A new batch is fetched only once the current one is used up; otherwise the next cursor
		// is built from its unread rows.
		advanceBatch();

		if (this.entries == null)
			return false;

		delegate = createCursor();
		columns = delegate.getColumns();
		return true;
	}
	
	@Override
	public boolean isDone()
	{
		if (delegate != null)
		{
			if (delegate instanceof ObjectSource)
				return true;
		}
		
		return false;
	}
	
	@Override
	public boolean atEnd() throws Exception
	{
		return super.atEnd();
	}

	@Override
	public boolean moveToPrevious() throws Exception
	{
		if (delegate == null)
			return false;
		
		if (delegate.moveToPrevious())
			return true;

		// Rows still left in the current batch are left for poll to build a new cursor from.
		if (this.position < this.entries.size())
			return false;

		while(schemaSource.hasNext())
		{
			List entries = schemaSource.getColumns();

			//Count entries, loop if 0
			if (entries.size() <= 0) 
				continue;

			this.setEntries(entries);
			if (((ResultRow) entries.get(0)).getAttribute("@isschema") != null)
			{
				//The batch starts with schema rows, stop here
				return false;
			}

			// A batch of data rows reuses the column list from the last built cursor; if it yields
			// no row, the loop moves on to the next batch.
			delegate = new ResultSetBuilder(this.properties, null).createResult(this.currentGroup, this.readDataEntries(), this.spec);
			if (!delegate.moveToPrevious()) continue;
			return true;
		}

		
		// No batches are left, so the delegate is closed and cleared and later calls return false
		// at once.
		if (delegate != null)
		{
			delegate.close();
			delegate = null;
		}
		return false;
	}

	@Override
	public boolean moveToRow(int rel) throws Exception
	{
		return super.moveToRow(rel);
	}

	@Override
	public void close() throws Exception
	{
		super.close();
	}

	private void advanceBatch() throws Exception 
	{
		// With a 5-row batch, position 5 fetches the next batch, or sets entries to null when
		// hasNext is false; position 3 changes nothing.
		if (this.entries == null)
		{
			// First time we're called, load an initial batch
			this.entries = this.schemaSource.getColumns();
			position = 0;
		} 
		else if (position >= this.entries.size()) 
		{
			// We have finished processing our last batch
			if (!schemaSource.hasNext()) 
			{
				// There are no more batches, so we're done
				this.entries = null;
			} 
			else 
			{
				this.entries = schemaSource.getColumns();
				position = 0;
			}
		}
	}

	private ResultRowCursor createCursor() throws Exception{
		List<ResultRow> schemaEntries = this.readSchemaEntries();
		List<ResultRow> dataEntries  = this.readDataEntries();

		ResultSetBuilder builder = new ResultSetBuilder(this.properties, null);

		// With no schema rows, the statement supplies the columns; if it has none, a MemoryRowSet
		// with row count -1 holds the data rows.
		if (schemaEntries == null)//No schema
		{
			this.currentGroup = schemaSource.getStatement();
			if (this.currentGroup.isEmpty())
			{
				MemoryRowSet rs = new MemoryRowSet(this.properties, null, dataEntries);
				rs.setRowCount(-1);
				return rs;
			}
			else
				return builder.createResult(this.currentGroup, dataEntries, this.spec);
		}
		else
		{
			ColumnDescriptor[] columns = SchemaBuilder.buildColumns(this.properties, spec.getName(), schemaEntries);
			this.currentGroup = new ColumnList(columns);
			return builder.createLinkedResult(query.getSource(), this.currentGroup, dataEntries, this.spec);
		}
	}

	private void setEntries(List<ResultRow> entries) throws Exception
	{
		this.entries = entries;
		this.position = 0;

		if (delegate != null)
		{
			try{delegate.close();}catch(Exception ignore){}
			delegate = null;
		}
	}

	//Rows that provide schema data have isschema defined
	private List<ResultRow> readSchemaEntries()throws Exception
	{
		// Returns null when the row at position is not a schema row. Rows S(@start), S, S(@start),
		// D return the first two and leave position at 2.
		List<ResultRow> entries = null;
		while (this.position < this.entries.size())
		{
			ResultRow entry = this.entries.get(this.position);
			if (entry.getAttribute("@isschema") != null)
			{
				if (entries == null)
					entries = new ArrayList<>();
				else if ((entry.getAttribute("@start") != null) && (entries.size() > 0))
				{
					//Start a new set	
					return entries;
				}
			}
			else
				return entries;

			entries.add(entry);
			++this.position;
		}
		return entries;
	}

	private List<ResultRow> readDataEntries() throws Exception {
		List<ResultRow> entries = new ArrayList<>();

		while (this.position < this.entries.size())
		{
			ResultRow entry = this.entries.get(this.position);
			if (entry.getAttribute("@isschema") != null)
				break; //stop
			else
			{
				entries.add(entry);
			}
			++this.position;
		}
		return entries;
	}

	private static TableSource resolveSpName(NamedHandle query) throws Exception {
		SqlStatement statement = query.getSource();
		if (statement.asCall() != null)
			return statement.asCall().getRoot();
		else if (statement.asExec() != null)
			return statement.asExec().getRoot();
		else {
			// When the statement is neither a call nor an exec, the SpName property is used, and
			// DUMMY if reading or casting it throws.
			try {
				return (TableSource)query.getProperties().get("SpName");
			} catch (Exception ex) {
				// Fall back to a placeholder name.
				return TableSource.builder("DUMMY").build();
			}
		}
	}
}
