/*
 * Rewrites column expressions of a statement through a list of rules. rewriteExpression classifies
 * where the expression sits and asks each rule whether it applies to that category, the
 * expression's table and its name. It applies the matching rules' transforms in the order they
 * were added, then hands the result to the base rewriter. Table rules replace a column's name with
 * a fixed alias; column rules act only on category 1 and rebuild the column from its local name.
 */
package SelveVik;

import java.util.ArrayList;

public class CriteriaRewriter extends StatementRewriter {
	/**
	 * Insertion order is application order, and one expression can be transformed by several rules
	 * in turn.
	 */
	private ArrayList<CriteriaRewriteRule> rules = new ArrayList();

	public void addTableRule(String table, String column, String schema, String catalog, String alias) {
		CriteriaRewriter.TableAliasRule rule = new CriteriaRewriter.TableAliasRule(table, column, schema, catalog, alias);
		rules.add(rule);
	}

	public void addColumnRule(String table, String column, String schema, String catalog) {
		CriteriaRewriter.ColumnAliasRule rule = new CriteriaRewriter.ColumnAliasRule(table, column, schema, catalog);
		rules.add(rule);
	}

	@Override
	protected NamedTypeBase rewriteExpression(NamedTypeBase expr) throws Exception {
		int category = classifyClause(expr);
		CriteriaRewriteRule[] matchingRules = this.findMatchingRules(category, expr);
		// Each transform receives the previous rule's output, though matching was decided on the
		// original expression.
		for (CriteriaRewriteRule rule : matchingRules) {
			expr = rule.transform(expr);
		}

		return super.rewriteExpression(expr);
	}

	private CriteriaRewriteRule[] findMatchingRules(int category, NamedTypeBase expr) {
		ArrayList returnedRules = new ArrayList();
		int cnt = this.rules.size();
		// The table is looked up by the name of the expression's source node, or by null when
		// there is none.
		TableSource fqn = this.currentElement.findTable(expr.getSourceNode() == null ? null : expr.getSourceNode().getName());

		for(int i = 0; i < cnt; ++i) {
			CriteriaRewriteRule rule = this.rules.get(i);
			// The found table's schema, table and name plus the expression's local name are
			// passed, in that order, as the four strings handle compares; without a table the
			// first three are null.
			if (fqn == null && rule.handle(category, null, null, null, expr.getLocalName()) || fqn != null && rule.handle(category, fqn.getSchema(), fqn.getTable(), fqn.getName(), expr.getLocalName())) {
				returnedRules.add(rule);
			}
		}

		return (CriteriaRewriteRule[])returnedRules.toArray(new CriteriaRewriteRule[returnedRules.size()]);
	}

	private int classifyClause(NamedTypeBase expr) {
		int category = 0;
		// Membership in the element's entries wins over the clause type; criteria, group by,
		// having and order by map to 3, 4, 5 and 6, anything else to 0.
		if (this.currentElement.createEntries().indexOf(expr) > -1) {
			category = 1;
		} else if (this.clauseType == ClauseType.CRITERIA) {
			category = 3;
		} else if (this.clauseType == ClauseType.ORDERBY) {
			category = 6;
		} else if (this.clauseType == ClauseType.HAVING) {
			category = 5;
		} else if (this.clauseType == ClauseType.GROUPBY) {
			category = 4;
		}

		return category;
	}

	class ColumnAliasRule extends CriteriaRewriteRule {
		private String tableName;
		private String columnName;
		private String schemaName;
		private String catalogName;

		public ColumnAliasRule(String tableName, String columnName, String schemaName, String catalogName) {
			this.tableName = tableName;
			this.columnName = columnName;
			this.schemaName = schemaName;
			this.catalogName = catalogName;
		}

		@Override
		protected NamedTypeBase transform(NamedTypeBase expr) {
			// Only NamedColumn instances that are neither NotNullCriteria nor required are
			// rebuilt, with the local name passed twice.
			if (expr instanceof NamedColumn && !(expr instanceof NotNullCriteria) && !expr.isRequired()) {
				expr = new NamedColumn(expr.getSourceNode(), expr.getLocalName(), expr.getLocalName(), expr.getParentType());
			}

			return expr;
		}

		@Override
		protected boolean handle(int category, String tblName, String colName, String schemaN, String catName) {
			// A null field matches anything; a non-null field must equal its argument ignoring
			// case.
			if (category != 1) {
				return false;
			} else if (this.tableName != null && !StringUtil.equalsIgnoreCase(tblName, this.tableName)) {
				return false;
			} else if (this.columnName == null || StringUtil.equalsIgnoreCase(colName, this.columnName)) {
				if (this.schemaName != null && !StringUtil.equalsIgnoreCase(schemaN, this.schemaName)) {
					return false;
				} else {
					return this.catalogName != null && !StringUtil.equalsIgnoreCase(catName, this.catalogName) ? false : true;
				}
			} else {
				return false;
			}
		}
	}

	class TableAliasRule extends CriteriaRewriteRule {
		private String tableName;
		private String columnName;
		private String schemaName;
		private String catalogName;
		private String aliasName;

		public TableAliasRule(String tableName, String columnName, String schemaName, String catalogName, String aliasName) {
			this.tableName = tableName;
			this.columnName = columnName;
			this.schemaName = schemaName;
			this.catalogName = catalogName;
			this.aliasName = aliasName;
		}

		@Override
		protected boolean handle(int category, String tblName, String colName, String schemaN, String catName) {
			// The first three fields are wildcards when null, but the fourth is always compared,
			// and the category is not checked.
			if (this.tableName != null && !StringUtil.equalsIgnoreCase(tblName, this.tableName)) {
				return false;
			} else if (this.columnName != null && !StringUtil.equalsIgnoreCase(colName, this.columnName)) {
				return false;
			} else if (this.schemaName != null && !StringUtil.equalsIgnoreCase(schemaN, this.schemaName)) {
				return false;
			} else {
				return !StringUtil.equalsIgnoreCase(catName, this.catalogName) ? false : true;
			}
		}

		@Override
		protected NamedTypeBase transform(NamedTypeBase expr) {
			if (expr instanceof NamedColumn && !(expr instanceof NotNullCriteria)) {
				// Required columns keep their namespace; others are rebuilt from source node,
				// alias and parent type alone.
				if (expr.isRequired()) {
					expr = new NamedColumn(expr.getSourceNode(), this.aliasName, expr.getNamespace(), expr.getParentType());
				} else {
					expr = new NamedColumn(expr.getSourceNode(), this.aliasName, expr.getParentType());
				}
			}

			return expr;
		}
	}
}
