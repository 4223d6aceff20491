/*
 * Replaces a two-argument NULLIF call with an equivalent CASE call; accepts picks out the calls to
 * rewrite and resolve builds the replacement node.
 */
package SelveVik;

// Rewrites NULLIF(a, b) as a CASE expression that yields NULL when a equals b, else a.
final class NullifRewriter implements FunctionRewriter {
    @Override
    public AbstractNode resolve(NamedTypeBase entry) throws Exception {
        FunctionCallExpr function = (FunctionCallExpr) entry;
        AbstractNode left = function.getArguments().get(0);
        AbstractNode right = function.getArguments().get(1);
        // The CASE arguments are laid out as a leading null, then the condition, its NULL result,
        // and finally left as the fallback; left is the same node object in both places.
        CloneableList cases = new CloneableList();
        cases.add(null);
        ComparisonCondition condition = new ComparisonCondition(left, CompareOp.EQUAL, right);
        cases.add(condition);
        cases.add(NamedValueRef.getNullInstance());
        cases.add(left);
        // A required call keeps its namespace on the new CASE call; otherwise the CASE call is
        // built without one.
        FunctionCallExpr caseFunc = function.isRequired()
            ? new FunctionCallExpr("CASE", function.getNamespace(), cases)
            : new FunctionCallExpr("CASE", cases);
        return caseFunc;
    }

    @Override
    public boolean accepts(NamedTypeBase entry) {
        if (!(entry instanceof FunctionCallExpr)) {
            return false;
        }
        FunctionCallExpr function = (FunctionCallExpr) entry;
        // The name match ignores case, so nullif and NullIf both qualify; a call with any other
        // argument count is not rewritten.
        return StringUtil.equalsIgnoreCase("NULLIF", function.getLocalName())
            && 2 == function.getArguments().size();
    }
}
