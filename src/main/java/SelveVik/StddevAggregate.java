package SelveVik;

/**
 * Rewrites STDDEV(...) into STDEV(...) with the same arguments. Name matching ignores case.
 */
final class StddevAggregate implements FunctionRewriter
{

    @Override
    public AbstractNode resolve(NamedTypeBase syntaxTreeNode) throws Exception
    {
        ExpressionFunction4 queryNode = (ExpressionFunction4) syntaxTreeNode;
        // The arguments are copied into a new list, so the rewritten node does not share the
        // original node's list.
        CloneableList listOfArguments = new CloneableList<>();
        for (AbstractNode argument : queryNode.getArguments())
        {
            listOfArguments.add(argument);
        }

        return new ExpressionFunction4("STDEV", queryNode.getName(), listOfArguments);
    }

    @Override
    public boolean accepts(NamedTypeBase syntaxTreeNode)
    {
        return syntaxTreeNode instanceof ExpressionFunction4 && StringUtil.equalsIgnoreCase("STDDEV", syntaxTreeNode.getLocalName());
    }
}
