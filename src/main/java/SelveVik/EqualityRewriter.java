/*
 * Hooks into the StatementRewriter walk through rewriteCondition; each new node keeps the original
 * left operand and parameter list but is built non-critical, and conditions of any other type,
 * operator or critical flag are handed to the base class.
 */
package SelveVik;

/**
 * Rewrites EQUAL comparisons as IN conditions, and flagged NOT_EQUAL comparisons as wrapped IN conditions.
 */
public class EqualityRewriter extends StatementRewriter {
	public EqualityRewriter(){
	}

	@Override
	protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand condition) throws Exception{
		if (condition instanceof CriticalExtensionNode){
			CriticalExtensionNode node=(CriticalExtensionNode)condition;
			if ((node.getOperator() == CompareOp.EQUAL) && (!node.isCritical())){
				return new CriticalExtensionNode(node.getLeftOperand(),node.getParameters(),false,CompareOp.IN);
			}else if ((node.getOperator() == CompareOp.NOT_EQUAL) && (node.isCritical())){
				return new BooleanExpressionWrapper(new CriticalExtensionNode(node.getLeftOperand(),node.getParameters(),false,CompareOp.IN));
			}
		}
		
		return super.rewriteCondition(condition);
	}
}
