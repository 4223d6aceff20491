package SelveVik;

/**
 * The CACHE statement. Its forms:
 * <pre>
 * CACHE BEGIN [TRANSACTION] name | CACHE COMMIT [TRANSACTION] name | CACHE ROLLBACK [TRANSACTION] name
 * CACHE RENAME [TABLE] table TO newtable
 * CACHE [FULL] [KEEPSCHEMA] [DROPEXISTING] [TRUNCATE] [target] [TRANSACTION name] [WITH option = value, ...] source
 * </pre>
 * The source is a query, a GETDELETED statement, or any other text, which goes to the data source
 * as it is (such a source needs a target before it). With no target the rows are cached in a table
 * named like the source table. The words after CACHE add to the WITH options: KEEPSCHEMA leaves the
 * cache table's columns as they are (no AlterSchema), DROPEXISTING drops and recreates it, TRUNCATE
 * empties it first; FULL caches in full mode.
 */
public class CacheQuery extends ResultNode
{
	private static final int NONE = 0, BEGIN = 1, COMMIT = 2, ROLLBACK = 3, RENAME = 4;

	private static final String[] MODIFIERS = { "FULL", "KEEPSCHEMA", "DROPEXISTING", "TRUNCATE" };

	private int action = NONE;
	private ResultNode rootNode;
	private String newTableName;
	private String transactionName;
	private boolean fullMode, keepSchema, dropExisting, truncate;
	private CloneableList<NamedExpression> options = new CloneableList<NamedExpression>();

	public CacheQuery(SqlNodeVisitor owner)
	{
		super(owner);
	}

	/**
	 * Parses the statement; the CACHE keyword is the next token.
	 */
	public CacheQuery(SqlTokenReader reader, SqlNodeVisitor owner) throws Exception
	{
		super(owner);
		reader.skipToken("CACHE");

		Token token = reader.peekToken();
		if (token.isKeyword("BEGIN") || token.isKeyword("COMMIT") || token.isKeyword("ROLLBACK"))
		{
			reader.nextToken();
			action = token.isKeyword("BEGIN") ? BEGIN : token.isKeyword("COMMIT") ? COMMIT : ROLLBACK;
			if (reader.peekToken().isKeyword("TRANSACTION"))
				reader.nextToken();
			transactionName = reader.nextIdentifier().text;
			return;
		}
		if (token.isKeyword("RENAME"))
		{
			reader.nextToken();
			action = RENAME;
			if (reader.peekToken().isKeyword("TABLE"))
				reader.nextToken();
			setTargetTable(RoutineParser.parseTableName(reader, owner));
			reader.skipToken("TO");
			newTableName = reader.nextIdentifier().text;
			return;
		}

		while (parseModifier(reader.peekToken()))
			reader.nextToken();

		if (!isSourceStart(reader.peekToken()) && !reader.peekToken().isKeyword("TRANSACTION")
				&& !reader.peekToken().isKeyword("WITH"))
			setTargetTable(RoutineParser.parseTableName(reader, owner));

		if (reader.peekToken().isKeyword("TRANSACTION"))
		{
			reader.nextToken();
			transactionName = reader.nextIdentifier().text;
		}

		if (reader.peekToken().isKeyword("WITH"))
		{
			reader.nextToken();
			options = RoutineParser.parseOptions(reader, this);
		}

		token = reader.peekToken();
		if (token.isEmptyToken() || token.isDelimiter())
			throw reader.syntaxError(ErrorChainFactory.localize("Expected a query but statement ended prematurely."));
		if (token.type == TokenType.Open || token.isKeyword("SELECT"))
			rootNode = RoutineParser.parseQuery(reader, owner);
		else if (token.isKeyword("GETDELETED"))
			rootNode = new SelectStatement(reader, owner);
		else
			rootNode = new RawTextStatement(reader, owner);

		if (root == null)
			setTargetTable(rootNode.getRoot());
	}

	private boolean parseModifier(Token token)
	{
		if (token.isKeyword(MODIFIERS[0]))
			fullMode = true;
		else if (token.isKeyword(MODIFIERS[1]))
			keepSchema = true;
		else if (token.isKeyword(MODIFIERS[2]))
			dropExisting = true;
		else if (token.isKeyword(MODIFIERS[3]))
			truncate = true;
		else
			return false;
		return true;
	}

	private static boolean isSourceStart(Token token)
	{
		return token.type == TokenType.Open || token.isKeyword("SELECT") || token.isKeyword("GETDELETED");
	}

	/**
	 * The cached source: a query, a GETDELETED statement or raw text; null for the transaction
	 * and rename forms.
	 */
	public ResultNode getRootNode()
	{
		return rootNode;
	}

	public void setRootNode(ResultNode rootNode)
	{
		this.rootNode = rootNode;
	}

	/**
	 * The table the rows are cached in (for RENAME, the table renamed).
	 */
	public TableSource getTargetTable()
	{
		return root;
	}

	public void setTargetTable(TableSource table)
	{
		root = table;
		label = table == null ? null : table.getName();
	}

	/**
	 * The new name of the table RENAME renames.
	 */
	public String getNewTableName()
	{
		return newTableName;
	}

	public String getTransactionName()
	{
		return transactionName;
	}

	public void setTransactionName(String transactionName)
	{
		this.transactionName = transactionName;
	}

	public boolean isBeginTransaction()
	{
		return action == BEGIN;
	}

	public boolean isCommitTransaction()
	{
		return action == COMMIT;
	}

	public boolean isRollbackTransaction()
	{
		return action == ROLLBACK;
	}

	public boolean isTransactionStatement()
	{
		return action == BEGIN || action == COMMIT || action == ROLLBACK;
	}

	public boolean isRenameTable()
	{
		return action == RENAME;
	}

	public boolean isFullMode()
	{
		return fullMode;
	}

	// The names CacheStatement reads the words by.

	/** KEEPSCHEMA: the cache table's columns are not altered. */
	public boolean isLocalOnly()
	{
		return keepSchema;
	}

	/** DROPEXISTING: the cache table is dropped and created again. */
	public boolean isCaseInsensitive()
	{
		return dropExisting;
	}

	/** TRUNCATE: the cache table is emptied first. */
	public boolean hasKeyword()
	{
		return truncate;
	}

	/**
	 * The WITH options, name = value.
	 */
	public CloneableList<NamedExpression> getOptions()
	{
		return options;
	}

	public void setOptions(CloneableList<NamedExpression> options)
	{
		this.options = options;
	}

	/**
	 * The words given after CACHE, in the order of MODIFIERS.
	 */
	public String[] getModifiers()
	{
		boolean[] flags = { fullMode, keepSchema, dropExisting, truncate };
		java.util.ArrayList<String> words = new java.util.ArrayList<String>();
		for (int i = 0; i < flags.length; i++)
		{
			if (flags[i])
				words.add(MODIFIERS[i]);
		}
		return words.toArray(new String[0]);
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws Exception
	{
		if (root != null)
			root.accept(visitor);
		if (rootNode != null)
			rootNode.accept(visitor);
	}

	@Override
	public Object clone()
	{
		CacheQuery copy = new CacheQuery((SqlNodeVisitor) null);
		copy.copyFrom(this);
		return copy;
	}

	@Override
	protected void copyFrom(ResultNode src)
	{
		super.copyFrom(src);
		CacheQuery other = (CacheQuery) src;
		action = other.action;
		rootNode = other.rootNode == null ? null : (ResultNode) other.rootNode.clone();
		newTableName = other.newTableName;
		transactionName = other.transactionName;
		fullMode = other.fullMode;
		keepSchema = other.keepSchema;
		dropExisting = other.dropExisting;
		truncate = other.truncate;
		options = other.options == null ? null : (CloneableList<NamedExpression>) other.options.clone();
	}
}
