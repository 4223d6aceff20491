/*
 * Rewrites a function call that accepts matches as STDDEV, ignoring case, into a new
 * FunctionCallExpr named STDEV. The new call carries the same argument nodes and takes
 * queryNode.getName() as its second argument. resolve casts without checking, so it expects
 * accepts to have returned true.
 */
package SelveVik;

final class StddevAggregate implements FunctionRewriter
{

    @Override
    public AbstractNode resolve(NamedTypeBase syntaxTreeNode) throws Exception
    {
        FunctionCallExpr queryNode = (FunctionCallExpr) syntaxTreeNode;
        // Only the list is new; the argument nodes themselves are shared with the original call.
        CloneableList listOfArguments = new CloneableList<>();
        for (AbstractNode argument : queryNode.getArguments())
        {
            listOfArguments.add(argument);
        }

        return new FunctionCallExpr("STDEV", queryNode.getName(), listOfArguments);
    }

    @Override
    public boolean accepts(NamedTypeBase syntaxTreeNode)
    {
        return syntaxTreeNode instanceof FunctionCallExpr && StringUtil.equalsIgnoreCase("STDDEV", syntaxTreeNode.getLocalName());
    }
}
