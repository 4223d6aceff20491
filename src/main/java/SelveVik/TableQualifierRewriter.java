/*
 * Rewrites the table references of a parsed statement so that they either gain a default schema or
 * lose their schema prefix, depending on the mode given at construction. Modes 1 and 2 strip
 * through SchemaRule.stripSchema; other modes qualify through SchemaRule.qualify, which changes
 * tables only in modes 3, 4 and 5. visit splits compound selects into their sides, then rewrites
 * column entries, FROM items, join chains and conditions of selects, and the root and FROM tables
 * of other statements. visit and qualifyExpression call each other, so parent queries of tables
 * and joined tables are rewritten recursively.
 */
package SelveVik;

final class TableQualifierRewriter  extends ErrorTrappingHandler
{
	/**
	 * Values 1 and 2 remove schemas; any other value goes to SchemaRule.qualify, which only
	 * changes tables in modes 3, 4 and 5.
	 */
	private int mode;
	private SchemaRule rule;
	/**
	 * Never assigned in this class, so qualification here always passes a null catalog.
	 */
	private String catalog = null;
	/**
	 * Used as the qualifying schema in modes 3 and 4 until setSchema replaces it.
	 */
	private String schema  = "DefaultSchema";

	/**
	 * Construct an error-trapping query-rewriter wrapper
	 * for another query-visitor.
	 *
	 * @param errorHandler the other visitor
	 * @param mode the rewrite mode
	 */
	public TableQualifierRewriter(ErrorTrappingHandler errorHandler, int mode)
	{
		super(errorHandler, null);
		this.mode = mode;
		// Any mode other than 1 gets a rule in mode 6, for which SchemaRule.matches returns false,
		// so column and condition rewriting by the rule only takes effect in mode 1.
		if (mode == 1)
			rule = new SchemaRule(mode);
		else
			rule = new SchemaRule(6);
	}
	/**
	 * Set the default schema.
	 *
	 * @param schema the new default schema
	 *
	 * @return this query visitor
	 */
	public TableQualifierRewriter setSchema( String schema )
	{
		// Both copies are updated because visit and qualifyExpression read this field for tables,
		// while the rule keeps its own schema for columns.
		this.schema = schema;
		rule.setSchema(schema);
		return this;
	}

	/**
	 * Rewrite the schema of the table references in the query currently being walked.
	 *
	 * @param query the query to rewrite
	 * @param metadata the metadata source
	 * @param context the query context
	 */
	@Override
	public void visit(ResultNode query, SchemaLookup metadata, StatementScope context) throws Exception
	{
		// A compound select is handled by rewriting each side as a separate query; nothing else is
		// done at this level.
		if (query instanceof CompositeSelect)
		{
			visit(((CompositeSelect) query).getLeftSource(), metadata, context);
			visit(((CompositeSelect) query).getRightSource(), metadata, context);
			return;
		}
		if ( query instanceof BoundedRowSet || query.getRoot() == null )
		{
			// Column references are walked first, with the inherited errors collector, for every
			// rowset and for any node without a root.
			new ResultNodeWalker( this, errors, metadata, context ).walkColumns( query );
			// Without a root there are no tables to qualify, so only the column walk applies.
			if (query.getRoot() == null)
				return;
			// Here the query is a BoundedRowSet with a root, and the cast requires it to be a
			// SelectQuery.
			SelectQuery select = (SelectQuery) query;
			// Rewrite column entries too!
			CloneableList<NamedTypeBase> entries = select.createEntries();
			CloneableList<NamedTypeBase> symbols = new CloneableList<>();
			// Entries are rebuilt into a new list and reattached only in the stripping modes;
			// other modes leave the select entries untouched.
			if ( mode == 1 || mode == 2)
			{
				for ( NamedTypeBase c : entries )
					symbols.add( (NamedTypeBase) ConditionUtils.rewrite( c, (AbstractNode) null, rule ) );
				select.attachEntries(symbols);
			}
			// Items are replaced by index so their order stays intact, and the first FROM item is
			// also installed as the root so both agree.
			for (int i = 0; i < select.getFromItems().size(); i++) {
				TableSource table = qualifyExpression( select.getFromItems().get(i) );
				select.getFromItems().set(i, table);
				if ( 0 == i )	select.setRoot( table );
			}
			if ( select.getStartCondition() != null )
			{
				// The condition is set back only when the rewrite returns a different object than
				// the one passed in, so an unchanged condition keeps its original instance.
				AbstractNode node = ConditionUtils.rewrite( select.getStartCondition(), (AbstractNode) null, rule );
				if ( node != select.getStartCondition() )
					select.setStartCondition((AbstractUpdateCommand) node);
			}
			if ( select.getFallback() != null )
			{
				// The same identity check is applied to the fallback command.
				AbstractNode node = ConditionUtils.rewrite( select.getFallback(), (AbstractNode) null, rule );
				if ( node != select.getFallback() )
					select.attachFallback( (AbstractUpdateCommand) node );
			}
		}
		else
		{
			// Other statements only have their root table and, for updates, their FROM tables
			// rewritten.
			if ( mode == 1 || mode == 2 )  //  remove schema
				query.setRoot( SchemaRule.stripSchema( mode, query.getRoot() ) );
			else
				query.setRoot( SchemaRule.qualify( mode, query.getRoot(), catalog, schema ) );

			if ( query instanceof UpdateStatement )
			{
				// A null or empty list is left as is; otherwise a new list of rewritten tables
				// replaces the old one.
				CloneableList<TableSource> columns = ((UpdateStatement) query).getFromTables();
				if ( columns != null && columns.size() > 0 )
				{
					CloneableList<TableSource> newColumns = new CloneableList<>();
					for ( TableSource table : columns )
						newColumns.add( qualifyExpression( table ) );
					((UpdateStatement) query).setFromTables( newColumns );
				}
			}

		}

	}

	/**
	 * Qualify or strip the schema of a table reference and of each table joined to it.
	 *
	 * @param table the table reference to rewrite
	 *
	 * @return the rewritten table reference
	 */
	private TableSource qualifyExpression(TableSource table) throws Exception
	{
		// The table itself is rewritten first; stripSchema and qualify return the same instance
		// when no change applies.
		if ( mode == 1 || mode == 2 )  //  remove schema
			table = SchemaRule.stripSchema( mode, table );
		else
			table = SchemaRule.qualify( mode, table, catalog, schema );
		// Rewrite the table's source query as well.
		if (table.getParent() != null)
		{
			// The parent query is wrapped in a temporary select with an empty entry list so visit
			// can rewrite it; the table is rebuilt only if the root comes back as a different
			// object.
			SelectQuery subquery = new SelectQuery( null );
			subquery.setRoot(table.getParent());
			subquery.attachEntries(new CloneableList<NamedTypeBase>());
			visit( subquery, null, StatementScope.create( subquery ) );
			if ( table.getParent() != subquery.getRoot() )
				table = TableSource
					.builderOf(null, (String) null, table.getName())
					.setAlias(table.getAlias())
					.setFilter(table.getFilter())
					.setParent(subquery.getRoot())
					.setNestedQuery((BoundedRowSet) null)
					.setValue((NameSpecPair) null)
					.setAppliedFunction(table.getAppliedFunction())
					.setCondition(table.getCondition())
					.build();
		}
		TableSource joined;
		// The loop follows the join chain through the original joined tables, so replacements made
		// in table do not change which joins are visited.
		for ( Argument join = table.getFilter() ; join != null ; join = joined.getFilter() )
		{
			joined = join.getTarget();  AbstractUpdateCommand condition = join.getCondition();
			condition = (AbstractUpdateCommand) ConditionUtils.rewrite( condition, (AbstractNode) null, rule );
			TableSource rewritten = null;
			if ( mode == 1 || mode == 2 )  //  remove schema
				rewritten = SchemaRule.stripSchema( mode, joined );
			else
				rewritten = SchemaRule.qualify( mode, joined, catalog, schema );
			// The join is replaced only when the target or the condition is a new object, so
			// unchanged joins keep their original Argument.
			if ( rewritten != joined || condition != join.getCondition() )
				table = ConditionUtils.replaceJoin( table, join, new Argument( join.getJoinType(),
					rewritten, condition, join.getUsing(), join.getOptions() ) );
			// A joined table with its own parent query gets the same temporary-select treatment,
			// and the join is replaced again with the rebuilt target.
			if (joined.getParent() != null)
			{
				SelectQuery subquery = new SelectQuery( null );
				subquery.attachEntries( new CloneableList<NamedTypeBase>() );
				subquery.setRoot(joined.getParent());
				visit( subquery, null, StatementScope.create( subquery ) );
				if ( joined.getParent() != subquery.getRoot() )
				{
					rewritten = TableSource
						.builderOf(null, (String) null, joined.getName())
						.setAlias(joined.getAlias())
						.setFilter(joined.getFilter())
						.setParent(subquery.getRoot())
						.setNestedQuery((BoundedRowSet) null)
						.setValue((NameSpecPair) null)
						.setAppliedFunction(joined.getAppliedFunction())
						.setCondition(joined.getCondition())
						.build();
					table = ConditionUtils.replaceJoin( table, join, new Argument( join.getJoinType(),
						rewritten, join.getCondition(), join.getUsing(), join.getOptions() ) );
				}
			}
		}
		return table;
	}

	/**
	 * Predicate to handle NamedColumn nodes that do not have fully-qualified references.
	 * The <code>combine</code> method converts <code>matches</code> nodes by qualifying the column reference.
	 *
	 */
	static class SchemaRule implements Comparison
	{
		/**
		 * mode decides which columns matches accepts and whether combine strips or qualifies;
		 * catalog is never assigned and stays null.
		 */
		private int mode;
		private String catalog = null, schema  = null;

		public SchemaRule(int mode)
		{
			this.mode = mode;
		}

		public void setSchema(String schema)
		{
			this.schema = schema;
		}

		/** {@inheritDoc} */
		@Override
		public boolean matches(AbstractNode node, AbstractNode other)
		{
			// Only column references are candidates; any other node is passed over by the rewrite.
			if ( !( node instanceof NamedColumn ) )
				return false;
			TableSource table = ( (NamedColumn) node ).getTable();
			// Mode 4 accepts a column whose table lacks either its schema or its getTable part.
			if (table != null && (table.getSchema() == null || table.getTable() == null)
					 && mode==4)
				return true;

			// Mode 3 accepts a column only when its table has neither part.
			if (table != null && table.getSchema() == null && table.getTable() == null && mode == 3 )
				return true;

			// Stripping modes accept any column that names a table; modes outside 1 to 4 match
			// nothing.
			if (table != null && (mode == 1 || mode == 2))
				return true;

			return false;
		}

		/** {@inheritDoc} */
		@Override
		public AbstractNode combine(AbstractNode node, AbstractNode other)
		{
			// The cast relies on matches having accepted this node as a NamedColumn.
			NamedColumn column = (NamedColumn) node;
			TableSource table = null;

			if ( mode == 1 || mode == 2 )  //  remove schema
				table = stripSchema( mode, column.getTable() );
			else
				table = qualify( mode, column.getTable(), catalog, schema );
			// A new column carrying the rebuilt table is returned only when the table changed;
			// otherwise the original node comes back.
			if (table != column.getTable())
				return new NamedColumn( table, column.getName(),
						column.getNamespace(), column.getParentType(), column.isRequired(), column.getLabel() );
			return column;
		}

		public static TableSource stripSchema( int mode, TableSource table )
		{
			// A table with neither schema nor getTable part has nothing to strip.
			if (table.getSchema() == null && table.getTable() == null)

				return table;
			if (table.getSchema() != null)
			{
				// Mode 1 drops the schema, mode 2 keeps it but passes a null first argument; both
				// rebuilds clear the parent, nested query and value.
				if ( mode == 1 )
					return TableSource
						.builderOf(null, (String) null, table.getName())
						.setAlias(table.getAlias())
						.setFilter(table.getFilter())
						.setParent((TableSource) null)
						.setNestedQuery((BoundedRowSet) null)
						.setValue((NameSpecPair) null)
						.setAppliedFunction(table.getAppliedFunction())
						.setCondition(table.getCondition())
						.build();
				else if ( mode == 2 )
					return TableSource
						.builderOf(null, table.getSchema(), table.getName())
						.setAlias(table.getAlias())
						.setFilter(table.getFilter())
						.setParent((TableSource) null)
						.setNestedQuery((BoundedRowSet) null)
						.setValue((NameSpecPair) null)
						.setAppliedFunction(table.getAppliedFunction())
						.setCondition(table.getCondition())
						.build();
			}
			else if (table.getTable() != null)
			{
				// With only the getTable part set, mode 1 drops it and mode 2 leaves the table as
				// it is.
				if ( mode == 1 )
					return TableSource
						.builderOf(null, (String) null, table.getName())
						.setAlias(table.getAlias())
						.setFilter(table.getFilter())
						.setParent((TableSource) null)
						.setNestedQuery((BoundedRowSet) null)
						.setValue((NameSpecPair) null)
						.setAppliedFunction(table.getAppliedFunction())
						.setCondition(table.getCondition())
						.build();
			}
			return table;
		}

		public static TableSource qualify( int mode, TableSource table, String catalog, String schema )
		{
			// A table with getTable set but no schema is rebuilt the same way in modes 4 and 5,
			// with that part passed in the schema position and the catalog before it.
			if (table.getSchema() == null && table.getTable() != null)
			{
				if (mode == 4)
					return TableSource
							.builderOf(catalog, table.getTable(), table.getName())
							.setAlias(table.getAlias())
							.setFilter(table.getFilter())
							.setParent((TableSource) null)
							.setNestedQuery((BoundedRowSet) null)
							.setValue((NameSpecPair) null)
							.setAppliedFunction(table.getAppliedFunction())
							.setCondition(table.getCondition())
							.build();
				else if (mode == 5)
					return TableSource
							.builderOf(catalog, table.getTable(), table.getName())
							.setAlias(table.getAlias())
							.setFilter(table.getFilter())
							.setParent((TableSource) null)
							.setNestedQuery((BoundedRowSet) null)
							.setValue((NameSpecPair) null)
							.setAppliedFunction(table.getAppliedFunction())
							.setCondition(table.getCondition())
							.build();
			}
			// An unqualified table is filled in only when isQualifiable allows it; for example, in
			// mode 3 with the default schema, a table named ORDERS is rebuilt with builderOf(null,
			// "DefaultSchema", "ORDERS"), while mode 4 also passes the catalog.
			if (table.getSchema() == null && table.getTable() == null && table.isQualifiable()) {
				if ( mode == 4 )
					return TableSource
						.builderOf(catalog, schema, table.getName())
						.setAlias(table.getAlias())
						.setFilter(table.getFilter())
						.setParent((TableSource) null)
						.setNestedQuery((BoundedRowSet) null)
						.setValue((NameSpecPair) null)
						.setAppliedFunction(table.getAppliedFunction())
						.setCondition(table.getCondition())
						.build();
				else if ( mode == 3)
					return TableSource
						.builderOf(null, schema, table.getName())
						.setAlias(table.getAlias())
						.setFilter(table.getFilter())
						.setParent((TableSource) null)
						.setNestedQuery((BoundedRowSet) null)
						.setValue((NameSpecPair) null)
						.setAppliedFunction(table.getAppliedFunction())
						.setCondition(table.getCondition())
						.build();
			}
			// Any other mode or table shape comes back as the same instance, which callers treat
			// as no change.
			return table;
		}

	}

}
