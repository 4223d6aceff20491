/*
 * Turns a LIKE whose pattern has no wildcard into an EQUAL comparison. Under a NOT wrapper it
 * becomes NOT_EQUAL instead, and the wrapper is dropped. rewriteCondition dispatches by condition
 * type, and other conditions go to the base rewriter.
 */
package SelveVik;

/**
 * like 조건의 패턴이 와일드카드 없는 상수일 경우 equal (not 안에서는 not equal) 비교로 치환한다.
 */
public class LikeToEqualsRewriter extends StatementRewriter {

    @Override
    protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand condition) throws Exception {
        // NOT wrappers are checked first so that the operator for the inner LIKE can be chosen as
        // NOT_EQUAL.
        if (condition instanceof BooleanExpressionWrapper) {
            return rewriteNotExpression((BooleanExpressionWrapper) condition);
        }
        // CriticalExtensionNode goes to the base rewriter before the ComparisonCondition test can
        // match it.
        if (condition instanceof CriticalExtensionNode) {
            return super.rewriteCondition(condition);
        }
        if (condition instanceof ComparisonCondition) {
            return rewriteLikeNode((ComparisonCondition) condition, CompareOp.EQUAL);
        }

        return super.rewriteCondition(condition);
    }

    private AbstractUpdateCommand rewriteNotExpression(BooleanExpressionWrapper expr) throws Exception {
        AbstractUpdateCommand cond = (AbstractUpdateCommand) expr.getDelegate();
        if (cond instanceof ComparisonCondition) {
            ComparisonCondition node = rewriteLikeNode((ComparisonCondition) cond, CompareOp.NOT_EQUAL);
            // A changed node already carries the negation in its operator, so it replaces the
            // whole wrapper: NOT (name LIKE 'abc') becomes name NOT_EQUAL 'abc'.
            if (node != cond) {
                return node;
            }
            return expr;
        }

        // Other wrapped conditions go through the base rewriter; a new wrapper is built only when
        // the inner node changed, so an unchanged input keeps its identity.
        AbstractUpdateCommand node = super.rewriteCondition(cond);
        if (node == cond) {
            return expr;
        } else {
            return new BooleanExpressionWrapper(node);
        }
    }

    private ComparisonCondition rewriteLikeNode(ComparisonCondition cond, CompareOp op) {
        if (cond.getOperator() != CompareOp.LIKE) {
            return cond;
        }
        char[] escapeChars = extractEscapeChar(cond.getEscape());
        // The right side is read as a string, with "" as the fallback value, and classified using
        // the escape characters.
        String s = cond.getRight().getValue().asString("");
        LikePattern.PatternType p = LikePattern.classify(s, escapeChars);
        if (p != LikePattern.PatternType.Literal) {
            return cond;
        }
        // The pattern is unescaped with the same escape characters, so the equality compares
        // against the text without escapes.
        String ss = LikePattern.unescape(s, escapeChars);
        return new ComparisonCondition(cond.getLeft(), op, replaceLiteral(cond.getRight(), ss));
    }

    /**
     * Only a NamedValueRef is rebuilt, keeping its label, value type and locale. Any other node is
     * returned as is, so the comparison keeps the original pattern node.
     */
    private AbstractNode replaceLiteral(AbstractNode oldNode, String s) {
        if (!(oldNode instanceof NamedValueRef)) {
            return oldNode;
        }
        NamedValueRef nc = (NamedValueRef) oldNode;
        TypedValue tc = nc.getValue();
        return new NamedValueRef(nc.getLabel(), new TypedValue(tc.getValueType(), s, tc.getLocale()));
    }

    /**
     * A null node, a value that is not exactly one character, or any failure gives the default
     * backslash. For example, ESCAPE '!' gives ['!'], and ESCAPE '' gives backslash.
     */
    private char[] extractEscapeChar(AbstractNode node) {
        if (node == null) {
            return new char[]{'\\'};
        }

        try {
            String ns = node.getValue().asString("");
            if (ns.length() != 1) {
                return new char[]{'\\'};
            }
            return new char[]{ns.charAt(0)};
        } catch (Exception e) {
            // fall back to the default escape character
        }
        return new char[]{'\\'};

    }
}
