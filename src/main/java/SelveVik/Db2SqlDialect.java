/*
 * Adapts generic SQL parsing and printing to DB2 syntax for ALTER TABLE column actions and column
 * definitions. visitLimit parses ADD, ALTER ... SET DATA TYPE, DROP and RENAME COLUMN into command
 * objects, and printLimit turns those commands back into text. Both rely on visitTable and
 * printTable for a single column definition. Column names are resolved through NameResolver and
 * quoted by typeMapper before printing, and anything not handled here falls through to
 * SqlNodeVisitor.
 */
package SelveVik;

public class Db2SqlDialect extends SqlNodeVisitor {
  	private DatabaseInfo typeMapper = DatabaseInfo.DEFAULT;
  
  	/**
  	 * Type names passed to DdlSupport.parseDataType when a column's type is read.
  	 */
  	private static final String[] dataTypeNames = new String[] {
    	"SMALLINT", "INTEGER", "INT", "BIGINT", "DECIMAL", "DEC", "NUMERIC", "NUM", "FLOAT", "REAL", 
    	"DOUBLE", "DECFLOAT", "CHARACTER", "CHAR", "VARCHAR", "CHARACTER VARYING", "CHAR VARYING", "CLOB", "CHAR", 
    	"GRAPHIC", "VARGRAPHIC", "DBCLOB", "NCHAR", "NATIONAL CHAR", "NATIONAL CHARACTER", "NVARCHAR", "NCHAR VARYING", 
    	"CHARACTER", "NCLOB", "BLOB", "DATE", "TIME", "TIMESTAMP", "XML", "DB2SECURITYLABEL" };
  
  	public Db2SqlDialect() {
    	this(null);
  	}
  	
  	/**
  	 * Keeps the result of copy() on the given mapper, or on DEFAULT when none is given.
  	 */
  	public Db2SqlDialect(DatabaseInfo typeMapper) {
    	if (typeMapper == null) {
      		this.typeMapper = DatabaseInfo.DEFAULT.copy();
    	} else {
      		this.typeMapper = typeMapper.copy();
    	} 
  	}
  	
  	@Override
  	public String printColumn(TableSource column) throws Exception {
    	StringBuilder sb = new StringBuilder();
    	// Prints nothing unless the alias differs from the name; the leading space separates the
    	// alias from the text before it.
    	if (column.hasAliasDifferentFromName()) {
      		sb.append(" ");
      		sb.append(this.typeMapper.quote(column.getAlias()));
    	} 
    	return sb.toString();
  	}
  	
  	@Override
  	public String printOrderItem(Token item) throws Exception {
    	// Quoted identifiers keep their case and unquoted ones are upper-cased, so my_col becomes
    	// MY_COL.
    	if (item.quoted) {
      		return item.text;
    	}
    	return StringUtil.toUpperCase(item.text);
  	}

  	@Override
  	public String printLimit(AbstractPayload payload) throws Exception {
    	if (payload instanceof AbstractQueryBlock) {
      		AbstractQueryBlock querySpec = (AbstractQueryBlock) payload;
      		CloneableList tables = querySpec.getItems();
      		CommandType source = querySpec.getSource();

      		// Each column action must hold exactly one definition; any other count throws before
      		// anything is printed.
      		if (source == CommandType.ADD_COLUMN) {
        		if (tables.size() != 1) {
          			throw new CodedException2("DB2Dialect", "Add column action must have one column definition.");
        		}
        		StringBuffer textBuffer = new StringBuffer();
        		textBuffer.append(" ADD");
        		// printTable output starts with a space, giving text such as " ADD <name> <type>
        		// NOT NULL".
        		textBuffer.append(
            		printTable((DdlColumnDefinition) tables.get(0))
            	);
        	return textBuffer.toString();
      		} else if (source == CommandType.ALTER_COLUMN) {
        		if (tables.size() != 1) {
          			throw new CodedException2("DB2Dialect", "Alter column action must have one column definition.");
        		}
        		StringBuffer sb = new StringBuffer();
        		sb.append(" ALTER");
        		DdlColumnDefinition column = (DdlColumnDefinition) tables.get(0);
        		sb.append(" ").append(this.typeMapper.quote(NameResolver.resolve(column.name, this.typeMapper)));
        		// Only the type is printed here, so ALTER text carries no nullability or default.
        		sb.append(" SET DATA TYPE ").append(
            		DdlSupport.formatCall(column.sqlType, column.length, column.scale));
        		
        		return sb.toString();
      		} else if (source == CommandType.DROP_COLUMN) {
        		StringBuffer sb = new StringBuffer();
        		sb.append(" DROP");
        		if (tables.size() != 1) {
          			throw new CodedException2("DB2Dialect", "Drop column action must have one column definition.");
        		}
        		DdlColumnDefinition column = (DdlColumnDefinition) tables.get(0);
        		sb.append(" ").append(this.typeMapper.quote(NameResolver.resolve(column.name, this.typeMapper)));
        		return sb.toString();
      		} else if (source == CommandType.RENAME_COLUMN) {
        		// visitLimit builds a RenameColumnOp for RENAME, which is why the cast is made for
        		// this source.
        		RenameColumnOp op = (RenameColumnOp) querySpec;
        		StringBuffer sb = new StringBuffer();
        		sb.append(" RENAME COLUMN");
        		sb.append(" ").append(this.typeMapper.quote(NameResolver.resolve(op.getFrom().getName(), this.typeMapper)));
        		sb.append(" TO ").append(this.typeMapper.quote(NameResolver.resolve(op.getTo().getName(), this.typeMapper)));
        		return sb.toString();
      		} 
      		// Other command sources, and other payload types below, are printed by the base class.
      		return super.printLimit(payload);
    	} 
    	
    	return super.printLimit(payload);
  	}

  	@Override
  	public AbstractPayload visitLimit(SqlTokenReader tr) throws Exception {
    	Token next = tr.peekToken();
    	// ADD is followed directly by a column definition, and visitTable reads its name, type and
    	// options.
    	if (next.matchesText("ADD")) {
      		CloneableList tables = new CloneableList();
      		tr.nextToken();
      		tables.add(visitTable(tr));
      		return new AddColumnCommand(tables, false, false);
    	} 
    	
    	if (next.matchesText("ALTER")) {
      		CloneableList tables = new CloneableList();
      		// Saved so that an ALTER that is not a column type change can be handed to the base
      		// class from its first token.
      		int start = tr.getPosition();
      		tr.nextToken();
      		if (tr.peekToken().matchesText("COLUMN")) {
        		tr.nextToken();
      		} 
      		Token nameToken = tr.nextToken();
      		DdlColumnDefinition column = new DdlColumnDefinition();
      		column.name = DdlSupport.resolveName(nameToken, this);
      		if (tr.peekToken().matchesText("SET")) {
        		tr.nextToken();
        		if (tr.peekToken().matchesText("DATA")) {
          			tr.nextToken();
          			tr.skipToken("TYPE");
          			NamedStringArray dataTypeDefinition = DdlSupport.parseDataType(tr, dataTypeNames);
          			column.sqlType = dataTypeDefinition.getName();
          			// ALTER keeps the first type argument in length and the second in scale,
          			// as visitTable does.
          			if (dataTypeDefinition.getValues().length >= 1) {
            		column.length = dataTypeDefinition.getValues()[0];
          			}
          			if (dataTypeDefinition.getValues().length >= 2) {
            		column.scale = dataTypeDefinition.getValues()[1];
          			}
          			tables.add(column);
          		return new AlterColumnCommand(tables);
        		} 
      		} 
      		// Reached when SET DATA TYPE does not follow the column name. Rewinding undoes the
      		// consumed tokens, including SET, before the fallback at the end.
      		tr.setPosition(start);
    	} else if (next.matchesText("DROP")) {
      		CloneableList columnList = new CloneableList();
      		tr.nextToken();
      		// The COLUMN keyword is optional for DROP, as it is for ALTER and RENAME.
      		if (tr.peekToken().matchesText("COLUMN")) {
        		tr.nextToken();
      		} 
      		Token nameToken = tr.nextToken();
      		DdlColumnDefinition column = new DdlColumnDefinition();
      		column.name = DdlSupport.resolveName(nameToken, this);
      		columnList.add(column);
      		return new DropColumnAction(columnList, false);
    	} else if (next.matchesText("RENAME")) {
      		tr.nextToken();
      		if (tr.peekToken().matchesText("COLUMN")) {
        		tr.nextToken();
      		} 
      		NamedColumn from_ = RoutineParser.parseNamedColumn(tr, this);
      		tr.skipToken("TO");
      		
      		String name = DdlSupport.resolveName(tr.nextToken(), this);
      		// The new name is a single token, while the old name is parsed through RoutineParser.
      		return new RenameColumnOp(from_, new NamedColumn(name));
    	} 
    	return super.visitLimit(tr);
  	}

  	@Override
  	public String printTable(DdlColumnDefinition table) throws Exception {
    	StringBuilder textBuffer = new StringBuilder();
    	
    	// Output begins with a space so that callers can append it directly after a keyword.
    	textBuffer.append(" ").append(quoteResolved(table.name));
    	textBuffer.append(" ").append(DdlSupport.formatCall(table.sqlType, table.length, table.scale));
    	
    	// NOT NULL is printed for columns parsed with NOT NULL (nullable false) and for PRIMARY
    	// KEY columns (primaryKey true).
    	if (!table.nullable || table.primaryKey) {
      		textBuffer.append(" NOT NULL");
    	}

    	// The DEFAULT value is appended as written after DEFAULT, without quoting.
    	if (!StringUtil.isEmpty(table.defaultValue)) {
      		textBuffer.append(" DEFAULT ").append(table.defaultValue);
    	}
    	return textBuffer.toString();
  	}

  	@Override
  	public String printTables(CloneableList<DdlColumnDefinition> tables) throws Exception {
    	StringBuilder textBuffer = new StringBuilder();
    	for (DdlColumnDefinition column : tables) {
      		// Only primary key columns are listed: keys a and b give PRIMARY KEY(a, b), with each
      		// name quoted. When there are no such columns, the base class prints the list.
      		if (column.primaryKey) {
        		if (textBuffer.length() > 0) {
          			textBuffer.append(", ");
        		}
        		textBuffer.append(quoteResolved(column.name));
      		} 
    	} 
    	
    	if (textBuffer.length() > 0) {
      		textBuffer.insert(0, "PRIMARY KEY(");
      		textBuffer.append(")");
      		return textBuffer.toString();
    	} 
    	return super.printTables(tables);
  	}
  	
  	@Override
  	public DdlColumnDefinition visitTable(SqlTokenReader tr) throws Exception {
    	Token nameToken = tr.nextToken();
    	DdlColumnDefinition table = new DdlColumnDefinition();
    	// The name is normalised by printOrderItem, so unquoted names are upper-cased when parsed.
    	table.name = printOrderItem(nameToken);
    	
    	NamedStringArray definition = DdlSupport.parseDataType(tr, dataTypeNames);
    	table.sqlType = definition.getName();
    	if (definition.getValues().length >= 1) {
    		table.length = definition.getValues()[0];
    	}
    	if (definition.getValues().length >= 2) {
    		table.scale = definition.getValues()[1];
    	}
    	
    	// Options are read in a fixed order, PRIMARY KEY and then NOT NULL, and any other text is
    	// left for the caller.
    	if (tr.peekToken().matchesText("PRIMARY")) {
      		tr.nextToken();
      		tr.skipToken("KEY");
      		table.primaryKey = true;
    	} 
    	
    	if (tr.peekToken().matchesText("NOT")) {
      		tr.nextToken();
      		tr.skipToken("NULL");
      		table.nullable = false;
    	} 
    	return table;
  	}

  	@Override
  	public String printExpression(AbstractNode value) throws Exception {
    	if (value instanceof FunctionCallExpr) {
      		FunctionCallExpr call = (FunctionCallExpr) value;
      		// NEGATE calls are printed through formatDescendingColumns, using a new DatabaseDriver
      		// configured with this mapper.
      		if (StringUtil.equalsIgnoreCase(call.getName(), "NEGATE")) {
        		DatabaseDriver parser = DatabaseDriver.create(this);
        		parser.setOptions(this.typeMapper);
        		return DdlSupport.formatDescendingColumns(call, parser);
      		} 
    	} 
    	// Every expression other than a NEGATE call uses the base printing.
    	return super.printExpression(value);
  	}
  
  	/**
  	 * Resolves the name with the mapper first and then quotes the result.
  	 */
  	private String quoteResolved(String token) {
    	return this.typeMapper.quote(NameResolver.resolve(token, this.typeMapper));
  	}
}
