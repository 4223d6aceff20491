package SelveVik;

import java.math.BigDecimal;

/**
 * ReplaceCaseWithNotIn: a condition that compares a CASE testing one IN list with its ELSE value
 * becomes a NOT IN, for sources that take no CASE in a condition:
 *
 * <pre>
 *  CASE WHEN x IN (1, 2) THEN 0 ELSE 1 END = 1   ->  x NOT IN (1, 2)
 * </pre>
 *
 * Only a searched CASE with one WHEN, constant THEN and ELSE values that differ, is taken.
 */
public class CaseNotInRewriter extends StatementRewriter {

	public boolean rewriteStatement(SqlStatement stm) throws Exception {
		return walkStatement(stm);
	}

	@Override
	protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand node) throws Exception {
		if (node instanceof ComparisonCondition && ((ComparisonCondition) node).getOperator() == CompareOp.EQUAL) {
			ComparisonCondition cmp = (ComparisonCondition) node;
			AbstractUpdateCommand notIn = toNotIn(cmp.getLeft(), cmp.getRight());
			if (notIn == null) {
				notIn = toNotIn(cmp.getRight(), cmp.getLeft());
			}
			if (notIn != null) {
				return super.rewriteCondition(notIn);
			}
		}
		return super.rewriteCondition(node);
	}

	// the NOT IN that "caseNode = value" means, or null when it is not of that form
	private static AbstractUpdateCommand toNotIn(AbstractNode caseNode, AbstractNode value) throws Exception {
		if (!(caseNode instanceof FunctionCallExpr)
				|| !StringUtil.equalsIgnoreCase("CASE", ((FunctionCallExpr) caseNode).getLocalName())) {
			return null;
		}
		// [operand, WHEN, THEN, ELSE]: no operand, one WHEN and an ELSE
		CloneableList<AbstractNode> args = ((FunctionCallExpr) caseNode).getArguments();
		if (args.size() != 4 || args.get(0) != null || !(args.get(1) instanceof ComparisonCondition)) {
			return null;
		}
		ComparisonCondition in = (ComparisonCondition) args.get(1);
		if (in.getOperator() != CompareOp.IN || in.getQuantifier() != null) {
			return null;
		}
		if (!sameConstant(args.get(3), value) || sameConstant(args.get(2), value) || !isConstant(args.get(2))) {
			return null;
		}
		return new ComparisonCondition(in.getLeft(), CompareOp.NOT_IN, in.getRight());
	}

	private static boolean isConstant(AbstractNode node) {
		return node instanceof NamedValueRef && !((NamedValueRef) node).hasLabel() && node.isConstant()
				&& !((NamedValueRef) node).getValue().isNull();
	}

	private static boolean sameConstant(AbstractNode a, AbstractNode b) throws Exception {
		if (!isConstant(a) || !isConstant(b)) {
			return false;
		}
		TypedValue va = ((NamedValueRef) a).getValue();
		TypedValue vb = ((NamedValueRef) b).getValue();
		if (va.getValueType() != vb.getValueType()) {
			return false;
		}
		if (va.getValueType() == ValueType.NUMBER) {
			return va.asBigDecimal(BigDecimal.ZERO).compareTo(vb.asBigDecimal(BigDecimal.ZERO)) == 0;
		}
		return va.asString("").equals(vb.asString(""));
	}
}
