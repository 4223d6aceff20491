/*
 * Evaluates trees of equality, inequality and LIKE comparisons joined by AND or OR against rows or
 * plain names, adding matches to a caller-supplied Vector. matchLike turns a LIKE pattern into an
 * anchored, case-insensitive regular expression. matchesValue and evaluateRow walk the tree
 * recursively, and any node that is neither kind of condition, null included, counts as a match.
 */
package SelveVik;

import java.util.Vector;
import java.util.regex.Pattern;

class LikeFilter {
	/**
	 * % becomes .*, _ becomes ., and a character after the escape character is taken literally;
	 * for example a%b_ becomes ^a.*b.$, which matches AxyBz.
	 */
	public static boolean matchLike(String exp, String s) {
		StringBuilder sb = new StringBuilder();
		sb.append("^");
		boolean escaped = false;
		int escapeChar = 92;
		String specialCharChart = "-$^[]()?";
		for (int i = 0; i < exp.length(); i++) {
			char c = exp.charAt(i);
			// escaped_ records whether the previous character was the escape, so an escaped % or _
			// reaches the literal branch; the escape character itself is skipped.
			boolean escaped_ = escaped;
			if (!escaped && c == escapeChar)
				escaped = true;
			else {
				escaped = false;
			}
			if (escaped) {
				continue;
			}
			if (!escaped_ && c == '%') {
				sb.append(".*");
			} else if (!escaped_ && c == '_') {
				sb.append(".");
			} else {
				if (specialCharChart.indexOf(c) > -1) {
					sb.append('\\');
				}
				sb.append(c);
			}

		}
		sb.append("$");
		// A pattern that fails to compile gives false instead of an exception.
		try {
			return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE).matcher(s).matches();
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * When the condition's left operand has no string value, each row's alias column goes through
	 * name matching; otherwise the whole row is evaluated. A null condition adds every row.
	 */
	public static void collectMatchingRows(ResultRow[] rows, String alias, AbstractUpdateCommand where, Vector results)
			throws CodedException2 {
		if (rows != null) {
			String comparand = null;
			if (where instanceof ComparisonCondition) {
				ComparisonCondition cond = (ComparisonCondition) where;
				comparand = cond.getLeft().getValue().asString((String) null);
			}
			for (int i = 0; i < rows.length; i++) {
				if (where == null)
					results.add(rows[i]);
				else {
					ResultRow row = rows[i];
					if (where instanceof ComparisonCondition && comparand == null) {
						if (matchesName(where, row.getValue(alias)))
							results.add(row);
					} else if (matchesRow(where, row, alias)) {
						results.add(row);
					}
				}
			}

		}

	}

	/**
	 * With a null condition every alias is added, because matchesValue returns true for null.
	 */
	public static void collectMatchingNames(String aliases[], AbstractUpdateCommand where, Vector results)
			throws CodedException2 {
		if (aliases != null)
			for (int i = 0; i < aliases.length; i++) {
				String alias = aliases[i];
				if (matchesName(where, alias))
					results.add(alias);
			}
	}

	public static boolean matchesValue(AbstractNode where, String value, ResultNode row) {
		if (where instanceof ComparisonCondition) {
			ComparisonCondition cond = (ComparisonCondition) where;
			String comparand = extractOperandValue(cond, row);
			// EQUAL and NOT_EQUAL ignore case, LIKE uses the right operand as the pattern, and any
			// other operator rejects.
			if (cond.getOperator() == CompareOp.EQUAL)
				return value.equalsIgnoreCase(comparand);
			if (cond.getOperator() == CompareOp.NOT_EQUAL)
				return !value.equalsIgnoreCase(comparand);
			if (cond.getOperator() == CompareOp.LIKE)
				return matchLike(comparand, value);
			else
				return false;
		}
		if (where instanceof AndCondition) {
			AndCondition cond = (AndCondition) where;
			if (cond.getOperator() == LogicalOp.And)
				return matchesValue(cond.getLeft(), value, row) && matchesValue(cond.getRight(), value, row);
			if (cond.getOperator() == LogicalOp.Or)
				return matchesValue(cond.getLeft(), value, row) || matchesValue(cond.getRight(), value, row);
			else
				return false;
		} else {
			return true;
		}
	}

	public static boolean matchesName(AbstractUpdateCommand where, String name) {
		return matchesValue(where, name, null);
	}

	public static boolean matchesRow(AbstractUpdateCommand where, ResultRow row, String alias) {
		return evaluateRow(where, row, alias, null);
	}

	public static boolean evaluateRow(AbstractNode where, ResultRow row, String alias, ResultNode resultRow) {
		if (where instanceof ComparisonCondition) {
			ComparisonCondition cond = (ComparisonCondition) where;
			String selfValue = "";
			try {
				// Reads the column named on the left, else on the right, falling back to the alias
				// column when empty; any lookup failure counts as no match.
				if (cond.getLeft() instanceof NamedColumn) {
					selfValue = row.getValue(((NamedColumn) cond.getLeft()).getColumnName());
				} else if (cond.getRight() instanceof NamedColumn) {
					selfValue = row.getValue(((NamedColumn) cond.getRight()).getColumnName());
				}
				if (StringUtil.isEmpty(selfValue))
					selfValue = row.getValue(alias);
			} catch (Exception ex) {
				return false;
			}
			// The comparand is always the right operand's value, whichever side named the column.
			String comparand = extractOperandValue(cond, resultRow);
			if (cond.getOperator() == CompareOp.EQUAL)
				return selfValue.equalsIgnoreCase(comparand);
			if (cond.getOperator() == CompareOp.NOT_EQUAL)
				return !selfValue.equalsIgnoreCase(comparand);
			if (cond.getOperator() == CompareOp.LIKE)
				return matchLike(comparand, selfValue);
			else
				return false;
		}
		if (where instanceof AndCondition) {
			AndCondition cond = (AndCondition) where;
			if (cond.getOperator() == LogicalOp.And)
				return evaluateRow(cond.getLeft(), row, alias, resultRow)
						&& evaluateRow(cond.getRight(), row, alias, resultRow);
			if (cond.getOperator() == LogicalOp.Or)
				return evaluateRow(cond.getLeft(), row, alias, resultRow)
						|| evaluateRow(cond.getRight(), row, alias, resultRow);
			else
				return false;
		} else {
			return true;
		}

	}

	/**
	 * row is not read; a null condition, a missing right operand or a read failure each give an
	 * empty string.
	 */
	public static String extractOperandValue(ComparisonCondition cond, Object row) {
		String opValue = "";
		try {
			if (cond != null && cond.getRight() != null) {
				opValue = cond.getRight().getValue().asString("");
			}
		} catch (Exception ex) {
		}
		return opValue;
	}
}
