package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Restructures the join chain of a select's root source, moving join conditions
 * that are nested with a join clause into the select's filter.
 */
public class JoinPushdownTransform extends XPathRewriter
{

	public JoinPushdownTransform(EvaluationContext context)
	{
		super(context);
	}

	@Override
	public boolean isEnabled()
    {
        return true;
    }

	@Override
    protected QueryStatement buildStatement(
        EvaluationContext context,
        NestedQueryContext nestedContext) throws Exception
    {
	    // Only select queries are rewritten; null means the query is left unchanged.
	    BaseCommand query = context.getQuery();
        if( ! (query instanceof SelectSource))
        {
            return null;
        }

        List joins = context.getClause(QueryClauseType.Join);

        DomainName from = query.getRoot();
        if( from == null)
        {
            return null;
        }
        // Stops at once when the root itself matches the key, so nothing is rewritten.
        if(matchesKey( from ))
        {
            return null;
        }
        // Works on a clone so that the original query stays untouched whenever this returns null.
        SelectSource selectClone = (SelectSource)query.clone();

        ColumnList nodes = null;
        List conditions = null;
        Condition pushedTree = null;
        
        DomainName remaining = null;
        Parameters remainingType = null;
        Condition remainingFilter = null;
        // Walks down the join chain one node at a time. Each pushable node gets its filter
        // stripped of the nested join conditions, and those conditions are ANDed into pushedTree.
        while(from != null && from.getFilter() != null)
        {
        	TypeNode node = from.getFilter();
        	DomainName itemRemaining = from.getParent();
        	
        	from = node.getSource();
        	
        	boolean isPushable = true;
        	Condition filter = node.getCondition();
        	if(matchesKey( from ))
        	{
        		isPushable = false;
        	}else if(joins != null)
        	{
        		for( int t = 0; t < joins.size(); t++ )
	            {
	                Object join = joins.get(t);
	                if(join == null)
	                {
	                	continue;
	                }
	                else if (join == node || join == filter)
	                {
	                	isPushable = false;
	                	break;
	                }else if(itemRemaining != null && (join == itemRemaining || join == itemRemaining.getFilter()))
	                {
	                	isPushable = false;
	                	break;
	                }

	                EvaluationContext.NestingKind nesting = EvaluationContext.nestingOf(filter, join);
	                if(nesting != EvaluationContext.NestingKind.Nested)
	                {
	                	continue;
	                }else if(node.getJoinType() != Parameters.INNER)
	                {
	                	isPushable = false;
	                	break;
	                }
	                
	                Condition[] split = splitNested(filter, join);
	                if(split == null)
	                {
	                	isPushable = false;
	                	break;
	                }
	                
	                if(pushedTree == null)
	                {
	                	pushedTree = split[0];
	                }else
	                {
	                	pushedTree = new BinaryCondition(pushedTree, LogicalOp.And, split[0]);
	                }
	                
	                filter = split[1];
	            }
        	}
        	
        	if(! isPushable)
        	{
        		// The first node that cannot be pushed ends the walk. It and everything below it
        		// are kept as one join that is placed after the rebuilt chain.
        		remaining = from;
        		remainingFilter = filter;
        		remainingType = node.getJoinType();
        		break;
        	}

            
            if(nodes == null)
            {
            	nodes = new ColumnList();
            }
            if(conditions == null)
            {
            	conditions = new ArrayList();
            }
            
            nodes.add(node);
            conditions.add(filter);
            
        }
        
        // Returns null when no node could be pushed, so there is no rewrite.
        if(nodes == null)
        {
        	return null;
        }
        
        TypeNode rootItem = null;
        
        // Builds the chain from the innermost node outward, so nodes.get(0) ends up as the
        // outermost join.
        for(int t = nodes.size() - 1; t >= 0; --t)
        {
        	
        	DomainName newInner = withFrom(((TypeNode)nodes.get(t)).getSource(), rootItem);
        	Condition filterClone = (Condition)conditions.get(t);
        	Parameters type = ((TypeNode)nodes.get(t)).getJoinType();
        	
        	rootItem = new TypeNode(type, newInner, filterClone);
        }
        
        DomainName newSource = withFrom(selectClone.getRoot(), rootItem);
        
        TypeNode newRemaining = (remaining == null ? null : new TypeNode(remainingType, remaining, remainingFilter));
        
        // very very ugly hack here!!!
        DomainName mainDN = DomainName.builderOf(null, null, toIdentifier("mj1234567890"))
        	.setFilter(newRemaining)
        	.setParent(newSource)
        	.setNestedQuery((QueryStatement)null)
        	.setValue((Annotation)null)
        	.build();
        
        // The synthetic root holds the rebuilt chain as its parent and the remaining join as its
        // filter.
        selectClone.setRoot(mainDN);

        Condition baseFilter = selectClone.getFallback();
        if (pushedTree != null)
        {
            if (baseFilter != null)
            {
                // Pushed conditions are ANDed after any existing filter, in the form (base AND
                // pushed).
                selectClone.attachFallback(new BinaryCondition(baseFilter, LogicalOp.And, pushedTree));
            }
            else
            {
                selectClone.attachFallback(pushedTree);
            }
        }

        return selectClone;
    }
	
	public static DomainName withFrom(DomainName node, TypeNode root){
    	// Copies every shown field of the node and replaces only its filter with root.
    	return DomainName.builderOf(node.getCatalog(), node.getSchema(), node.getTableName() )
            .setAlias(node.getAlias())
            .setFilter(root)
            .setParent(node.getParent())
            .setNestedQuery(node.getNestedQuery())
            .setValue(node.getValue())
            .setOrder(node.getOrder())
            .setCondition(node.getCondition())
            .build();

	}
	
	/**
     * @return 0: pushdown; 1: condition.
     */
	private Condition[] splitNested(Condition root, Object from)
	{
		// Returns {matched condition, rest}. It recurses only through AND nodes whose operands are
		// both conditions, and returns null otherwise. For example, splitting (A AND B) AND C on B
		// gives {B, A AND C}.
		if( root instanceof BinaryCondition)
        {
			BinaryCondition ct = (BinaryCondition)root;
			if( ct.getOperator() != LogicalOp.And)
	        	return null;
			
	        Operand2 left = ct.getLeft();
	        if( ! (left instanceof Condition))
	        {
	        	return null;
	        }
	        Condition l = (Condition)left;
	        Operand2 right = ct.getRight();
	        if( ! (right instanceof Condition))
	        {
	        	return null;
	        }
	        Condition r = (Condition)right;
	        
	        if (l == from)
	        {
	        	return new Condition[] { l, r };
	        }
	        if (r == from)
	        {
	        	return new Condition[] { r, l };
	        }
			
	        if( EvaluationContext.nestingOf(l, from) == EvaluationContext.NestingKind.Nested )
	        {
	        	Condition[] split = splitNested(l, from);
	        	if(split == null)
	        	{
	        		return null;
	        	}
	        	return new Condition[] {split[0], new BinaryCondition( split[1], LogicalOp.And, r) };
	        }
	        if( EvaluationContext.nestingOf(r, from) == EvaluationContext.NestingKind.Nested )
	        {
	        	Condition[] split = splitNested(r, from);
	        	if(split == null)
	        	{
	        		return null;
	        	}
	        	return new Condition[] {split[0], new BinaryCondition( split[1], LogicalOp.And, l) };
	        }
        }
		return null;
	}
}
