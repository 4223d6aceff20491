/*
 * Checks qualified column references against the tables in scope and throws an error when a
 * qualifier names none of them or misuses an alias. visitRoutine walks a chain of filters and
 * widens the table list at each step. visitExpression recurses through function arguments,
 * arithmetic operands and nested statements, and passes plain columns to checkTableAlias, which
 * uses findTableByName to choose among overlapping names and aliases.
 */
package SelveVik;

/**
 * Checks that column qualifiers refer to a table or alias that is in scope.
 */
final class SqlAliasVisitor implements ExpressionVisitor {

    /**
     * Tables a qualifier may refer to; visitExpression only reads or clones this list and never
     * adds to it.
     */
    private final CloneableList<TableSource> tables;

    public SqlAliasVisitor(CloneableList<TableSource> tables)
    {
        super();
        this.tables = tables;
    }

    @Override
    public void visitRoutine(TableSource routine) throws CodedException2 {

        // Filled by visiting the first source; the loop then appends each filter target's list, so
        // each condition sees every earlier source plus its own target.
        CloneableList routineTables = new CloneableList<>();
        TableRefCollector routineVisitor = new TableRefCollector(routineTables, new TableTypeAdapter());

        TransactionListener.executeTransaction(routine);
        try
        {
            routine.accept(routineVisitor);
        }
        catch (Exception e) {
            throw SqlExceptions.toSqlException(e, new ErrorDetails(ErrorCategory.SQL, StringUtil.getMessage(e)));
        }

        while (routine.hasFilter())
        {
            Argument argument = routine.getFilter();

            CloneableList argTables = new CloneableList<>();
            TableRefCollector argVisitor = new TableRefCollector(argTables, new TableTypeAdapter());
            
            try
            {
            	argument.getTarget().accept(argVisitor);
            }
            catch (Exception e)
            {
            	throw SqlExceptions.toSqlException(e, new ErrorDetails(ErrorCategory.SQL, StringUtil.getMessage(e)));
            }
            
            if (argument.getCondition() != null)
            {
                TransactionListener expressionVisitor = new TransactionListener(routineTables, argTables);
                try
                {
                	argument.getCondition().execute(expressionVisitor);
                }
                catch (Exception e)
                {
                	throw SqlExceptions.toSqlException(e, new ErrorDetails(ErrorCategory.SQL, StringUtil.getMessage(e)));
                }
            }

            routine = argument.getTarget();
            TransactionListener.executeTransaction(routine);
            // Added only after the condition check, so a condition never sees the tables of
            // targets that come later in the chain.
            routineTables.addAll(argTables);
        }
    }

    @Override
    public void visitTable(ResultNode node) throws CodedException2 {
    }

    @Override
    public void visitExpression(NamedTypeBase expression) throws CodedException2 {

		if (expression instanceof NullableCondition)
        {
			// Cloned so the nested statement's tables go into a copy and the list given to the
			// constructor stays as it was. Example: with outer tables [a] and a nested statement
			// over b, the nested visitor checks against [a, b] while tables stays [a].
			CloneableList expressionTables = (CloneableList)tables.clone();
            TableRefCollector collector = new TableRefCollector(expressionTables, new TableTypeAdapter());
            BoundedRowSet stmt = ((SourceWrapper)expression.getOwnerType()).getSource();

            try
            {
                stmt.accept(collector);
                SqlAliasVisitor expressionVisitor = new SqlAliasVisitor(expressionTables);
                stmt.accept(expressionVisitor);
            }
            catch (Exception e) {
            	throw SqlExceptions.toSqlException(e, new ErrorDetails(ErrorCategory.SQL, StringUtil.getMessage(e)));
            }
        }
        else if (expression instanceof FunctionCallExpr)
        {
        	for (AbstractNode operand: ((FunctionCallExpr)expression).getArguments())
        	{
        		visitSource(operand);
        	}
        }
        else if (expression instanceof WrappedColumn)
        {
            // The operand pair is read from the owner type, not from the expression itself; a
            // missing side is skipped.
            ArithmeticExpr binaryExpr = (ArithmeticExpr)expression.getOwnerType();
			if (binaryExpr.getLeft() != null)
            {
                visitSource(binaryExpr.getLeft());
            }
            if (binaryExpr.getRight() != null)
            {
                visitSource(binaryExpr.getRight());
            }
        }
        else
        {
        	// Only the current scope is passed; outer tables reach nested statements through the
        	// cloned list instead.
        	checkTableAlias(expression, tables, null);
        }
    }

    @Override
    public void visitGrant(AbstractUpdateCommand grant) throws CodedException2
    {
    	// Only comparisons are checked; any other command kind passes without its operands being
    	// looked at.
    	if (grant instanceof ComparisonCondition)
    	{
    		ComparisonCondition comparison = (ComparisonCondition)grant;
    		if (comparison.getLeft() instanceof NamedTypeBase)
    		{
    			visitExpression((NamedTypeBase) comparison.getLeft());
    		}
    		if (comparison.getRight() instanceof NamedTypeBase)
    		{
    			visitExpression((NamedTypeBase) comparison.getRight());
    		}
    	}
    }
    
    @Override
    public void visitCheck(FunctionDescriptor check) throws CodedException2 {
    }

    /**
     * Unqualified references pass. The qualifier is looked up in tables and then in outerTables;
     * if the table found has a distinct alias, the qualifier must spell that alias and carry no
     * schema or table prefix. Example: for orders aliased o, orders.id is found by name in the
     * fallback pass, then fails because o differs from orders.
     */
    public static void checkTableAlias(NamedTypeBase expression, CloneableList<TableSource> tables, CloneableList<TableSource> outerTables)
			throws CodedException2 {
		if (expression.getSourceNode() == null)
		{
			return;
		}

		String expressionTableAlias = expression.getSourceNode().getAlias();
		TableSource tableFound = null;
		if (tables != null)
		{
			tableFound = findTableByName(expressionTableAlias, tables);
		}
		
		if (tableFound == null && outerTables != null)
		{
			tableFound = findTableByName(expressionTableAlias, outerTables);
		}
		
        TableSource tableNode = expression.getSourceNode();
        String expressionPrefix = tableNode.getAlias();
		if (tableFound == null)
		{
			throw ErrorChainFactory.createError("No table found with the alias '{0}'.", expressionPrefix);
		}
        if (tableFound.hasAliasDifferentFromName())
		{
        	if (!StringUtil.equalsIgnoreCase(tableFound.getAlias(), expressionPrefix))
        	{
        		throw ErrorChainFactory.createError("The {0} qualifier is invalid because an alias is specified for the {1} table.", expression.getQualifiedName(), tableFound.toPlainName());
        	}
    		// At this point the qualifier matched the alias, so any schema or table part in front
    		// of it makes it invalid.
    		if (!StringUtil.isEmpty(tableNode.getSchema()) ||
    			!StringUtil.isEmpty(tableNode.getTable()))
    		{
    			throw ErrorChainFactory.createError("The {0} qualifier is invalid because it has extra identifiers before the table alias identifier.", expression.getQualifiedName());
    		}
		}
	}

    /**
     * Three passes. A name match among tables without a distinct alias wins, then an alias match
     * among aliased tables, and each pass keeps its last match. Otherwise the first table matching
     * by name or alias is returned, or null when none matches, including for an empty list.
     */
    private static TableSource findTableByName(String qualiferName, CloneableList<TableSource> tables)
	{
		TableSource nameCompliantTable = null;
		for (TableSource query : tables)
		{
			if (!query.hasAliasDifferentFromName())
			{
				if (StringUtil.equalsIgnoreCaseDefault(qualiferName, query.getName()))
				{
					nameCompliantTable = query;
				}
			}				
		}


		TableSource aliasCompliantTable = null;
		for (TableSource query : tables)
		{
			if (query.hasAliasDifferentFromName())
			{
				if (StringUtil.equalsIgnoreCaseDefault(qualiferName, query.getAlias()))
				{
					aliasCompliantTable = query;
				}
			}				
		}

		if (nameCompliantTable != null)
		{
			return nameCompliantTable;
		}
		
		if (aliasCompliantTable != null)
		{
			return aliasCompliantTable;
		}
		
		// Catches the cross cases the first two passes skip: a name match on an aliased table,
		// which checkTableAlias then rejects, or an alias match on an unaliased one.
		for (TableSource query : tables)
		{				
			if (StringUtil.equalsIgnoreCaseDefault(qualiferName, query.getName()))
			{
				return query;
			}
			if (StringUtil.equalsIgnoreCaseDefault(qualiferName, query.getAlias()))
			{
				return query;
			}
		}

		return null;
	}

	/**
	 * Nodes that are neither expressions nor commands are ignored.
	 */
	private void visitSource(AbstractNode node) throws CodedException2 {
		if (node instanceof NamedTypeBase)
		{
			visitExpression((NamedTypeBase)node);
		}
		else if (node instanceof AbstractUpdateCommand)
		{
			visitGrant((AbstractUpdateCommand)node);
		}
    }

}
