package SelveVik;

import java.util.List;

final class UniqueAliasFixer extends ElementProcessor {
	public UniqueAliasFixer(SchemaLookup source, List<Exception> errors) {
		super(OptionKey.FixUniqueAlias, source, errors);
	}

	@Override
	protected boolean supports(ResultNode node) {
		return hasNamedContent(node);
	}
	
	@Override
	public void handle(ResultNode node, StatementScope context) {
		// Errors are collected in the list instead of being thrown, so other elements still get
		// processed.
		try {
			BoundedRowSet rowset = (BoundedRowSet) node;
			
			fixUniqueAlias(rowset);
			
		} catch (Exception err) {
			errors.add(err);
		}
	}
	
	private static BoundedRowSet fixUniqueAlias(BoundedRowSet rowset) throws Exception {
		if (rowset instanceof SelectQuery) {
			SelectQuery query = (SelectQuery) rowset;
			
			// get columns
			CloneableList<NamedTypeBase> columns = query.createEntries();
			
			// query parts, results unused
			query.getStartCondition();
			// These calls are made for their effect on the query; their results are not used.
			query.getFallback();
			query.getRows();
			query.newColumns();
			query.getFromItems();
			query.newParameters();
			query.supportsBatch();
			query.getLimit();
			query.getOffset();
			
			// handle unique alias name
			UniqueAliasFixer.renameDuplicateAliases(columns, query.getRoot());
			
			// reattach columns
			query.attachEntries(columns);
			
			// done query
			return query;
			
		} else {
			// done no query
			return rowset;
		}
	}
	
	private static void renameDuplicateAliases(
		CloneableList<NamedTypeBase> columns, TableSource ref
	) throws Exception {
		// skip empty list
		if (columns == null) return;
		
		// make sure all column has unique name
		for (int i=columns.size()-1; i>=0; ) {
			NamedTypeBase column1 = columns.get(i);
			
			// only non-literal named columns, function calls and case expressions
			if (
				(column1 instanceof NamedColumn && !(column1 instanceof NotNullCriteria))
				|| column1 instanceof FunctionCallExpr
				|| column1 instanceof EqualityCondition
			) {
				// count if there's duplicate alias
				int duplicate = 0;
				

				// get alias name
				String orgLocalName = column1.getNamespace();

				// skip alias which has no name
				if (orgLocalName != null) {
					// scan all column to find out duplicate
					for (int j=0; j<columns.size(); j++) {
						// get secondary column
						NamedTypeBase column2 = columns.get(j);

						// skip itself and alias which has no name
						if (j == i || column2.getNamespace() == null) continue;

						// compare alias name equality
						boolean isDuplicate = false;

						// compare alias name
						if (orgLocalName.equalsIgnoreCase(column2.getNamespace())) {
							// compare table names
							if (
								column2.getSourceNode() != null
								&& column1.getSourceNode() != null
							) {
								// Same alias from the same table counts as a duplicate; table
								// names compare case-insensitively.
								if (
									column2.getSourceNode().getNamespace().equalsIgnoreCase(
										column1.getSourceNode().getNamespace()
									)
								) isDuplicate = true;
							} else if (column2.getSourceNode() != null) {
								// compare with the root alias
								if (
									column2.getSourceNode().getNamespace().equalsIgnoreCase(
										ref.getAlias()
									)
								) isDuplicate = true;
							} else if (column1.getSourceNode() != null) {
								// compare with the root alias
								if (
									column1.getSourceNode().getNamespace().equalsIgnoreCase(
										ref.getAlias()
									)
								) isDuplicate = true;
							} else {
								// neither has a table, same alias is a duplicate
								isDuplicate = true;
							}
						}

						// increment
						if (isDuplicate) duplicate++;
					}
				}

				// check if duplicate found
				if (duplicate > 0) {
					// set unique alias
					String newLocalName = orgLocalName + duplicate;

					// rename column to make unique alias
					if (column1 instanceof NamedColumn) {
						column1 = new NamedColumn(
							column1.getSourceNode(),
							column1.getLocalName(), newLocalName, column1.getParentType()
						);
					} else if (column1 instanceof LabelledSearch) {
						column1 = new LabelledSearch(
							column1.getLocalName(), newLocalName,
							((LabelledSearch) column1).getArguments(), true,
							((LabelledSearch) column1).getExtraOptions(),
							((LabelledSearch) column1).getLabel()
						);
					} else if (column1 instanceof FunctionCallExpr) {
						column1 = new FunctionCallExpr(
							column1.getLocalName(),
							newLocalName,
							((FunctionCallExpr) column1).getArguments(),
							((FunctionCallExpr) column1).getExtraOptions()
						);
					} else if (column1 instanceof EqualityCondition) {
						EqualityCondition caseExpr = (EqualityCondition) column1;
						column1 = new EqualityCondition(
							caseExpr.getLocalName(),
							newLocalName,
							caseExpr.getLeft(), caseExpr.getRight(), caseExpr.isNegated()
						);
					}

					// replace modified column and check the new alias again
					columns.set(i, column1);
					// Rechecks the same index because the new name may clash with another column.
					continue;
				}
			}
			i--;
		}
	}
}
