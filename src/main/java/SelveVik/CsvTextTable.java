/*
 * Serves one delimited UTF-8 text file as a table, or forwards most metadata and session calls to
 * a wrapped connection when one was given. Reads and writes use the delimiter that only rollback
 * sets, so rollback has to run first; it also fills in the file name and BOM setting from the
 * context. fetchRows picks the action from the parsed statement: CREATE writes a header row,
 * INSERT appends one row of parameter values, SELECT reads the whole file and DROP deletes it.
 * Writes go through one lazily opened buffered writer guarded by a class-wide lock and released by
 * closeConnection.
 */
package SelveVik;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Treats a delimited text file as a table.
 */
public class CsvTextTable implements ProviderConnection {
	/**
	 * Static, so every instance of this class shares one lock; opening, writing, closing and file
	 * deletion are serialized across all of them.
	 */
	static private Object LOCK=new Object();
	private Hashtable<String,ColumnIndexMap> openTables=new Hashtable<String,ColumnIndexMap>();
	/**
	 * When non-null, metadata and session calls are answered by this connection instead of the
	 * file.
	 */
	private ProviderConnection delegate=null;
	private ConnectionContext context=null;

	/**
	 * Opened on the first write and kept for later writes until closeWriter; null means no file
	 * handle is held.
	 */
	private BufferedWriter writer=null;
	/**
	 * Statement recorded by getParameterSet; once set, fetchRows reads the query from it instead
	 * of its own argument, and INSERT rows are only written after it is set.
	 */
	private StatementHandle cursor=null;
	private String fileName=null;
	/**
	 * Column separator; stays null until rollback reads it from the context.
	 */
	private String delimiter=null;
	/**
	 * Whether openWriter puts a BOM at the start of a file it creates; set by rollback.
	 */
	private boolean outputBom;

	public CsvTextTable(ProviderConnection connection) {
		delegate = connection;
	}

	public void setContext(ConnectionContext properties) {
		context = properties;
	}

	public void setFileName(String name) {
		fileName = name;
	}
	
	@Override
	public boolean isConnected() throws Exception{
		// With no delegate there is no live connection to lose, so the file always reports
		// connected.
		if (delegate != null)
			return delegate.isConnected();
		return true;
	}
	
	@Override
	public void setAutoCommit(boolean autocommit) throws Exception{
		if (delegate != null)
			delegate.setAutoCommit(autocommit);
	}
	
	@Override
	public void flushBatch() throws Exception{
		if (delegate != null)
			delegate.flushBatch();
	}
	
	@Override
	public void clearWarnings() throws Exception{}
	
	@Override
	public void resetSession() throws Exception{
		if (delegate != null)
			delegate.resetSession();
	}

	@Override
	public void abort() throws Exception{
		if (delegate != null)
			delegate.abort();
	}
	
	@Override
	public void setFetchSize(int rows) throws Exception{
		if (delegate != null)
			delegate.setFetchSize(rows);
	}

	@Override
	public CatalogEntry[] getCatalogs() throws Exception{
		if (delegate != null)
			return delegate.getCatalogs();
		// Without a delegate, empty arrays rather than null come back here and in the other
		// metadata methods, so callers can loop without a null check.
		return new CatalogEntry[0];
	}
	
	@Override
	public NameList[] getSchemas(String catalog) throws Exception{
		if (delegate != null)
			return delegate.getSchemas(catalog);
		return new NameList[0];
	}
	
	@Override
	public Table[] getTables(String catalog,String schema,String tableName,String[] types) throws Exception{
		if (delegate != null)
			return delegate.getTables(catalog,schema,tableName,types);
		return new Table[0];
	}
	
	@Override
	public ColumnDescriptor[] getColumns(String catalog,String schema,String table,String column) throws Exception{
		if (delegate != null)
			return delegate.getColumns(catalog,schema,table,column);

		// Read first line, split to get the column names.
		InputStream		in=ProtectedFileIO.openInput(EncryptionSettings.DEFAULT,fileName,2);

		// The BOM must be consumed before the reader is built, or its characters would end up in
		// the first column name.
		skipBom(in);

		BufferedReader	reader=new BufferedReader(new InputStreamReader(in,"UTF-8"));
		
		try {
			String		columnNames=reader.readLine();
			String[]	columnArray=StringUtil.split(columnNames,delimiter);
			ColumnDescriptor[] columns=new ColumnDescriptor[columnArray.length];

			for(int i=0;i < columnArray.length;i++){
				// Every column becomes a VARCHAR of size 255 named by its header text, with its
				// header position as index, because the file carries no type information.
				columns[i]=new ColumnDescriptor(
					i,
					null,
					null,
					null,
					null,
					columnArray[i],
					columnArray[i],
					java.sql.Types.VARCHAR,
					12,
					255,
					0,
					0,
					false,
					false,
					false,
					false,
					false,
					false,
					false,
					null,
					null,
					null);
			}
			
			return columns;
		} finally {
			// Closing the reader also closes the underlying stream; close errors are swallowed so
			// they do not replace the result or the original exception.
			try {
				if (reader!=null)
					reader.close();
			} catch (Exception ignore) {}
		}
	}

	/**
	 * Byte sequence skipBom compares the start of a file against, and openWriter writes at the
	 * start of a new file.
	 */
	private static final byte[] UTF8_BOM={(byte)0xEF,(byte)0xBB,(byte)0xBF};

	/**
	 * Marks the stream, reads as many bytes as the BOM and rewinds to the mark on the first
	 * mismatch, so a file without it loses no data; on a full match the bytes stay consumed. The
	 * stream must support mark and reset.
	 */
	private static void skipBom(InputStream in) throws IOException{
		in.mark(UTF8_BOM.length);
		byte[] bom=new byte[UTF8_BOM.length];
		in.read(bom);

		for(int i=0;i < UTF8_BOM.length;i++){
			if (bom[i] != UTF8_BOM[i]){
				// Wasn't the UTF8 BOM marker, reset the stream.
				in.reset();
				break;
			}
		}
	}

	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String catalog,String schema,String table) throws Exception{
		if (delegate != null)
			return delegate.getPrimaryKeys(catalog,schema,table);
		return new PrimaryKeyInfo[0];
	}
	
	@Override
	public ForeignKeyInfo[] getForeignKeys(String catalog,String schema,String table,int unique) throws Exception{
		if (delegate != null)
			return delegate.getForeignKeys(catalog,schema,table,unique);
		return new ForeignKeyInfo[0];
	}
	
	@Override
	public ColumnInfo[] getIndexes(String catalog,String schema,String procedure) throws Exception{
		if (delegate != null)
			return delegate.getIndexes(catalog,schema,procedure);
		return new ColumnInfo[0];
	}
	
	@Override
	public RoutineMetadata[] getProcedures(String catalog,String schema,String procedure) throws Exception{
		if (delegate != null)
			return delegate.getProcedures(catalog,schema,procedure);
		return new RoutineMetadata[0];
	}
	
	@Override
	public ProcedureColumn[] getProcedureParameters(String catalog,String schema,String table) throws Exception{
		if (delegate != null)
			return delegate.getProcedureParameters(catalog,schema,table);
		return new ProcedureColumn[0];
	}
	
	@Override
	public RoutineMetadata[] getFunctions(String catalog,String schema,String table) throws Exception{
		if (delegate != null)
			return delegate.getFunctions(catalog,schema,table);
		return new RoutineMetadata[0];
	}
	
	@Override
	public ProcedureColumn[] getFunctionParameters(String parentCatalog,String parentSchema,String parentTable) throws Exception{
		if (delegate != null)
			return delegate.getFunctionParameters(parentCatalog,parentSchema,parentTable);
		return new ProcedureColumn[0];
	}
	
	@Override
	public StatementHandle prepareStatement(NamedHandle statement) throws Exception{
		StatementHandle result=null;
		
		// A delegate may return null; a QueryStatement built from the context is then used, the
		// same as when no delegate exists.
		if (delegate != null)
			result=delegate.prepareStatement(statement);
		if (result == null)
			result=new QueryStatement(context,statement);
		
		return result;
	}

	@Override
	public ColumnAndParameterSet getParameterSet(StatementHandle statement) throws Exception{
		if (delegate != null)
			return delegate.getParameterSet(statement);

		// Recording the statement here is what enables inserts in fetchRows; no parameter metadata
		// is offered, hence the null.
		cursor=statement;

		return null;
	}

	@Override
	public ResultRowCursor fetchRows(StatementHandle statement,SqlParameterList parameters,int maxRows) throws Exception{
		// The recorded cursor, when present, takes priority, so the query comes from the last
		// statement passed to getParameterSet.
		NamedHandle query = statement.getStatistics();
		SqlStatement queryNode = (cursor == null) ?
			query.getSource() :
			cursor.getStatistics().getSource();

		// One branch runs by statement kind; a SELECT on sys_sqlinfo, an INSERT before any cursor
		// is recorded, and any other kind fall through to the empty result below.
		if (queryNode.asCreate() != null){
			createTable(queryNode.asCreate());
		}else if (queryNode.asInsert() != null){
			// Rows are appended only after getParameterSet has recorded a statement.
			if (cursor != null) insertRows(parameters);
		}else if ((queryNode.asSelect() != null) && (!StringUtil.equalsIgnoreCase(queryNode.asSelect().getTableName(),"sys_sqlinfo"))){
			return readRowsFromFile();
		}else if (queryNode.asDrop() != null){
			// DROP removes the backing file if it exists.
			deleteFile(fileName);
		}

		// Non-SELECT actions answer with an empty result set built with a fetch limit of 1.
		return new ResultSetBuilder(context.getProxy(),null).fetchLimit(1).getResultSet();
	}

	/**
	 * Nothing is flushed here; buffered rows reach the file when the buffer fills or
	 * closeConnection closes the writer.
	 */
	@Override
	public void commit() throws Exception{
	}
	
	/**
	 * Despite its name this loads the file settings: the file name falls back to the filename
	 * setting, then _connection, only while still empty, and the delimiter accepts tab, semicolon
	 * or comma in any case, or a literal string, defaulting to a comma; for example TAB gives a
	 * tab character.
	 */
	@Override
	public void rollback() throws Exception{
		if (StringUtil.isEmpty(fileName)) fileName=context.getSetting("filename");
		if (StringUtil.isEmpty(fileName)) fileName=context.getSetting("_connection");

		outputBom=context.getBoolean("OutputBom",true);

		String setting=context.getSetting("delimiter");
		if (StringUtil.isEmpty(setting)) setting=",";
		if (setting.equalsIgnoreCase("tab")) setting="\t";
		if (setting.equalsIgnoreCase("semicolon")) setting=";";
		if (setting.equalsIgnoreCase("comma")) setting=",";
		delimiter=setting;
	}
	
	/**
	 * Only the shared writer is closed; the delegate is not touched.
	 */
	@Override
	public void closeConnection() throws Exception{
		closeWriter();
	}
	
	/**
	 * Hands back the wrapped connection, which is null when none was given.
	 */
	@Override
	public ProviderConnection reconnect() throws Exception{
		return delegate;
	}
	
	@Override
	public void releaseStatement(StatementHandle statement) throws Exception{
	}

	private void createTable(CreateTableStatement statement) throws Exception{
		// An existing file is never rewritten. With IF NOT EXISTS set this returns quietly;
		// otherwise it throws.
		if (StringUtil.exists(fileName)){
			if (!statement.isIfNotExists()) throw ErrorBuilder.create(ErrorCategory.DATA_SOURCE,"csv",new Object[]{"Table already exists"});
			return;
		}
		
		// The header row lists the declared column names in order, so columns id and name give a
		// one-row header of those two names.
		CloneableList<?> columns=statement.getColumns();
		Vector<String> headerTemp=new Vector<String>();
		
		for(int i=0;i < columns.size();i++){
			headerTemp.add(((DdlColumnDefinition)columns.get(i)).name);
		}
		
		Vector<Vector<?>> dataTemp=new Vector<Vector<?>>();
		dataTemp.add(headerTemp);

		String text=StringUtil.toCsv(dataTemp,delimiter,false);
		// The header goes through the shared writer, so openWriter creates the file and adds the
		// BOM if enabled.
		writeText(text,false);
	}
	
	//Insert and append new rows to the file
	private int insertRows(SqlParameterList parameters) throws Exception{
		// One row is built from the parameter values in order; null parameters give an empty row.
		int valuesSize=(parameters == null ? 0 : parameters.size());
		Vector<Vector<?>> dataTemp=new Vector<Vector<?>>();
		Vector<Object> rowTemp=new Vector<Object>();
		for(int i=0;i < valuesSize;i++){
			rowTemp.add(parameters.get(i).getValue());
		}
		dataTemp.add(rowTemp);

		String text=StringUtil.toCsv(dataTemp,delimiter,false);
		writeText(text,false);
		// Reports one row written.
		return 1;
	}

	private ResultRowCursor readRowsFromFile() throws Exception{
		InputStream		in=ProtectedFileIO.openInput(EncryptionSettings.DEFAULT,fileName,2);

		skipBom(in);

		BufferedReader	reader=new BufferedReader(new InputStreamReader(in,"UTF-8"));
		
		try {
			String		columnNames=reader.readLine();
			String[]	columnArray=StringUtil.split(columnNames,delimiter);
			// Column metadata is built as in getColumns: VARCHAR, size 255, named by header text.
			ResultColumnInfo[] columns=new ResultColumnInfo[columnArray.length];

			for(int i=0;i < columnArray.length;i++){
				columns[i]=new ResultColumnInfo(
					i,
					null,
					null,
					null,
					null,
					columnArray[i],
					columnArray[i],
					java.sql.Types.VARCHAR,
					12,
					255,
					0,
					0,
					false,
					false,
					false,
					false,
					false,
					false,
					false,
					null,
					null,
					null);
			}
			
			// The rest of the file after the header is fed in 4096-char chunks to a CsvWriter
			// using the same delimiter, which splits it into records held by the collector.
			SectionCollector	collector=new SectionCollector();
			CsvWriter			csvWriter=new CsvWriter(collector,delimiter,TrimSettings.Flag.FALSE);
			char[]				charBuffer=new char[4096];
			int					read;

			while((read=reader.read(charBuffer,0,charBuffer.length)) != -1){
				csvWriter.writeChars(charBuffer,0,read);
			}

			Vector<Vector>	rows=collector.getCompletedSections();

			csvWriter.endRecord();

			// Each collected row becomes a result row against the header columns.
			return new ResultSetBuilder(context.getProxy(),null).fetchRows(columns,rows).getResultSet();
		} finally {
			try {
				if (reader!=null)
					reader.close();
			} catch (Exception ignore) {}
		}
	}
	
	/**
	 * Holds the shared lock so a delete cannot interleave with a write under the same lock.
	 */
	private void deleteFile(String odsName) throws Exception{
		synchronized(LOCK){
			if (StringUtil.exists(odsName)) StringUtil.deleteFile(odsName);
		}
	}

	/**
	 * Called from writeText while it already holds LOCK; Java locks are re-entrant, so the nested
	 * synchronized block does not block.
	 */
	private void openWriter(String fileName,boolean outputBom) throws Exception{
		synchronized(LOCK){
			if (writer==null){
				// Existence is checked before the stream opens, and the BOM goes only into a file
				// that did not exist, so reopening an existing file adds no second BOM.
				boolean				exists=StringUtil.exists(fileName);
				OutputStream		out=ProtectedFileIO.openOutput(EncryptionSettings.DEFAULT,fileName,2,true);
				if ((outputBom) && (!exists)){
					out.write(UTF8_BOM);
				}
				// Output is always UTF-8, matching the readers.
				OutputStreamWriter	osw=new OutputStreamWriter(out,"UTF-8");
				writer=new BufferedWriter(osw);
			}
		}
	}

	/**
	 * Opens the writer on demand; a null text only makes sure the writer is open.
	 */
	private void writeText(String text,boolean flush) throws Exception{
		synchronized(LOCK){
			if (writer==null) openWriter(fileName,outputBom);
			if (text!=null){
				writer.write(text);
				if (flush) writer.flush();
			}
		}
	}

	private void closeWriter() throws Exception{
		synchronized(LOCK){
			if (writer!=null) writer.close();
			// Resetting to null makes the next write open the file again.
			writer=null;
		}
	}
}
