package SelveVik;

/**
 * Leaf node of an expression tree that holds a parameter set
 * and a critical flag.
 */
public final class CriticalExtensionNode
    extends ComparisonCondition
{
    /**
     * Creates a new CriticalExtensionNode.
     * @param operand
     * @param parameters
     * @param isCritical
     * @param compareOp
     */
    public CriticalExtensionNode(AbstractNode operand,
                                 BoundedRowSet parameters,
                                 boolean isCritical,
                                 CompareOp compareOp)
    {
        // The parameters are wrapped as the comparison source and are also kept for getParameters.
        super(operand, compareOp, new SourceWrapper(parameters));
        this.parameters = parameters;
        this.critical = isCritical;
    }

    /**
     * @return Returns the operand compared with the rows of the parameters.
     */
    public AbstractNode getOperand()
    {
        return getLeft();
    }

    /**
     * @return  Returns the parameters.
     */
    public BoundedRowSet getParameters()
    {
        return parameters;
    }

    /**
     * @return Returns the isCritical.
     */
    public boolean isCritical()
    {
        return critical;
    }

    @Override
    public Object clone()
    {
        // Makes a deep copy of the operand and the parameters. The flag and operator are shared.
        return new CriticalExtensionNode(
            (AbstractNode)getOperand().clone(),
            (BoundedRowSet)getParameters().clone(),
            isCritical(),
            getCompareOp());
    }


    // fields

    /**
     * Critical flag.
     */
    private final boolean critical;

    /**
     * The parameters of this node.
     */
    private final BoundedRowSet parameters;

}
