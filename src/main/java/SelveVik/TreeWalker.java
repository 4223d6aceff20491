package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * The column bindings of a correlated sub-select: each column is a statement whose value is read
 * from the outer row bound last.
 */
public class TreeWalker {
	private final List<DelegatingStatement> statements;

	public TreeWalker(List<DelegatingStatement> statements) {
		this.statements = statements == null ? new ArrayList<DelegatingStatement>() : statements;
	}

	public List<DelegatingStatement> getColumns() {
		return statements;
	}

	public List<DelegatingStatement> getStatements() {
		return statements;
	}

	/** The columns as expression nodes. */
	public List<SqlExpression> getCursors() {
		return new ArrayList<SqlExpression>(statements);
	}

	/** Validates every column against the context. */
	public void accept(QueryExecutionContext context) throws Exception {
		for (DelegatingStatement statement : statements) {
			statement.accept(context);
		}
	}

	/** Binds the outer row: each column evaluates over it from now on. */
	public void evaluate(ElementList row) {
		setValues(row);
	}

	/**
	 * Takes in the columns that stand in the given expression trees and are not held yet (copies
	 * made while planning), so that binding an outer row reaches them too.
	 */
	public void walk(List<SqlExpression> nodes) {
		if (nodes == null) {
			return;
		}
		for (SqlExpression node : nodes) {
			if (node instanceof DelegatingStatement && !statements.contains(node)) {
				statements.add((DelegatingStatement) node);
			}
			List<FlagHolder> children = node.getChildren();
			if (children != null) {
				walk(new ArrayList<SqlExpression>(children));
			}
		}
	}

	public void setValues(ElementList row) {
		for (DelegatingStatement statement : statements) {
			statement.setReplacement(row);
		}
	}
}
