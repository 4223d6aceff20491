package SelveVik;

/**
 * A {@code CALL} command.
 *
 * {@code CALL} statements use the following syntax:
 * <pre>
 * CALL application.procedure (argument1, argument2, ... argumentN)
 * </pre>
 * If there are no arguments, the parentheses can be omitted.
 */
public class CallStatement extends ResultNode {
	/**
	 * Constructs a new {@code CallStatement} for the given driver.
	 * @param owner The owning connection.
	 */
	public CallStatement( SqlNodeVisitor owner) {
		super( owner);
	}

	/**
	 * Constructs a new {@code CallStatement} for the given parser and
	 * driver.
	 *
	 * @param parser The parser positioned at the statement.
	 * @param owner The owning connection.
	 * @throws Exception if the statement is malformed.
	 */
	public CallStatement( SqlTokenReader parser, SqlNodeVisitor owner)
			throws Exception {
		super( owner);
		// The first advance moves past the CALL keyword, so the parser has to be positioned at it.
		parser.nextToken();
		parseName( parser);
		// Arguments are parsed only when an opening parenthesis follows the name, so "CALL proc"
		// needs no empty list.
		if( parser.peekToken().matchesText( Token.OPEN_PAREN.text)) {
			parser.nextToken();
			parseArguments( parser);
		}
	}

	/**
	 * Parses the qualified name for the procedure being called.
	 * @param parser The parser positioned at the name.
	 * @throws Exception if the name is missing.
	 */
	private void parseName( SqlTokenReader parser) throws Exception {
		TableSource name = RoutineParser.parseName( parser, owner);
		if( StringUtil.isEmpty( name.getName())) {
			throw parser.error( ErrorChainFactory.create(
				"Expected stored procedure name but statement ended prematurely."));
		}
		// The root name uses the catalog and schema that were read, with the procedure name as its
		// last part.
		label = name.getName();
		root = TableSource.builderOf( name.getSchema(), name.getTable(),
			label).build();
	}

	/**
	 * Parses the list of arguments for the stored procedure.
	 * @param parser The parser positioned after the opening parenthesis.
	 * @throws Exception if an argument is not a parameter marker.
	 */
	private void parseArguments( SqlTokenReader parser) throws Exception  {
		for(;;) {
			AbstractNode operand = RoutineParser.readOperand( parser, this);
			if( operand == null) {
				break;
			}
			else if( !RoutineParser.isIgnorable( operand)) {
				// Only parameter markers are accepted as arguments; a literal or expression raises
				// a parse error.
				if( !(operand instanceof NamedValueRef)) {
					throw parser.syntaxError( ErrorChainFactory.format(
						"Expected '?' but found: {0}.", new Object[] {
						parser.current().text
					}));
				}
				filters.add( (NamedValueRef) operand);
			}
			// Parsing stops at the first token that is not a comma, so a trailing comma leads to
			// one more read of an operand.
			if( !parser.peekToken().matchesText( ",")) {
				break;
			}
			parser.nextToken();
		}
		// The list must end with a closing parenthesis, or expect throws.
		parser.expect( Token.CLOSE_PAREN.text);
	}


	/** {@inheritDoc} */
	@Override
	public void accept( ExpressionVisitor serializer) throws Exception {
		// Serialization writes only the procedure name; the arguments are not written.
		root.accept( serializer);
	}

	/**
	 * Gets the name of the stored procedure being called.
	 * @return The procedure name.
	 */
	public String getProcedureName() {
		return label;
	}

	@Override
	public Object clone() {
		// The clone is built without an owner and takes its state from copyFrom.
		CallStatement stmt = new CallStatement( null);
		stmt.copyFrom( this);
		return stmt;
	}

	@Override
	protected void copyFrom( ResultNode fromStmt) {
		super.copyFrom( fromStmt);
	}
}
