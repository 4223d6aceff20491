/*
 * Rewrites a select whose root heads a chain of joins. It walks the chain and keeps the leading
 * joins that no Join clause blocks. Each Join clause found as an AND-conjunct of a kept join's
 * condition is lifted into the select's fallback filter. The first blocked join is hung off a new
 * synthetic root. buildStatement works on a clone and returns null when nothing is kept;
 * splitNested cuts conditions apart, and withFrom copies a source with a new join.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Restructures the join chain of a select's root source, moving join conditions
 * that are nested with a join clause into the select's filter.
 */
public class JoinPushdownTransform extends XPathRewriter
{

	public JoinPushdownTransform(ClausePlacer context)
	{
		super(context);
	}

	@Override
	public boolean isEnabled()
    {
        return true;
    }

	/**
	 * Returns null when the query is not a select, has no root, has a root that satisfies
	 * matchesKey, or has a first join that is blocked; otherwise returns the rewritten clone.
	 */
	@Override
    protected BoundedRowSet buildStatement(
        ClausePlacer context,
        SchemaSource nestedContext) throws Exception
    {
	    ResultNode query = context.getQuery();
        if( ! (query instanceof SelectQuery))
        {
            return null;
        }

        List joins = context.getClause(QueryClauseType.Join);

        TableSource from = query.getRoot();
        if( from == null)
        {
            return null;
        }
        if(matchesKey( from ))
        {
            return null;
        }
        SelectQuery selectClone = (SelectQuery)query.clone();

        // nodes and conditions stay in step: entry i is the i-th kept join and its condition minus
        // lifted conjuncts, while pushedTree ANDs together all lifted conjuncts.
        CloneableList nodes = null;
        List conditions = null;
        AbstractUpdateCommand pushedTree = null;
        
        TableSource remaining = null;
        JoinType remainingType = null;
        AbstractUpdateCommand remainingFilter = null;
        while(from != null && from.getFilter() != null)
        {
        	Argument node = from.getFilter();
        	TableSource itemRemaining = from.getParent();
        	
        	from = node.getSource();
        	
        	boolean isPushable = true;
        	AbstractUpdateCommand filter = node.getCondition();
        	if(matchesKey( from ))
        	{
        		isPushable = false;
        	}else if(joins != null)
        	{
        		// filter shrinks as clauses are split out of it, so later Join clauses are checked
        		// only against what is left.
        		for( int t = 0; t < joins.size(); t++ )
	            {
	                Object join = joins.get(t);
	                // Null entries are skipped; a clause that is this join, its whole condition,
	                // the parent source or the parent's join blocks the join outright.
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

	                // Clauses not nested in the condition are ignored; a nested one blocks any
	                // join whose type is not INNER.
	                ClausePlacer.NestingKind nesting = ClausePlacer.nestingOf(filter, join);
	                if(nesting != ClausePlacer.NestingKind.Nested)
	                {
	                	continue;
	                }else if(node.getJoinType() != JoinType.INNER)
	                {
	                	isPushable = false;
	                	break;
	                }
	                
	                // null means the clause cannot be reached through AND conjuncts alone, which
	                // also blocks the join.
	                AbstractUpdateCommand[] split = splitNested(filter, join);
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
	                	pushedTree = new AndCondition(pushedTree, LogicalOp.And, split[0]);
	                }
	                
	                filter = split[1];
	            }
        	}
        	
        	// The first blocked join ends the walk; its source, with everything still joined below
        	// it, its shrunk condition and its type are kept for reattaching.
        	if(! isPushable)
        	{
        		remaining = from;
        		remainingFilter = filter;
        		remainingType = node.getJoinType();
        		break;
        	}

            
            if(nodes == null)
            {
            	nodes = new CloneableList();
            }
            if(conditions == null)
            {
            	conditions = new ArrayList();
            }
            
            nodes.add(node);
            conditions.add(filter);
            
        }
        
        if(nodes == null)
        {
        	return null;
        }
        
        Argument rootItem = null;
        
        // Rebuilds the kept joins innermost first. Example: kept B then C with conditions b and c
        // gives C', a copy of C with no join, and (typeC, C', c); then B', a copy of B joined to
        // that, and (typeB, B', b). The blocked part is not reattached here.
        for(int t = nodes.size() - 1; t >= 0; --t)
        {
        	
        	TableSource newInner = withFrom(((Argument)nodes.get(t)).getSource(), rootItem);
        	AbstractUpdateCommand filterClone = (AbstractUpdateCommand)conditions.get(t);
        	JoinType type = ((Argument)nodes.get(t)).getJoinType();
        	
        	rootItem = new Argument(type, newInner, filterClone);
        }
        
        TableSource newSource = withFrom(selectClone.getRoot(), rootItem);
        
        Argument newRemaining = (remaining == null ? null : new Argument(remainingType, remaining, remainingFilter));
        
        // very very ugly hack here!!!
        TableSource mainDN = TableSource.builderOf(null, null, uniqueAlias("mj1234567890"))
        	.setFilter(newRemaining)
        	.setParent(newSource)
        	.setNestedQuery((BoundedRowSet)null)
        	.setValue((NameSpecPair)null)
        	.build();
        
        // The synthetic source, with null schema and table, becomes the root; its join is the
        // blocked part (null when all joins were kept) and its parent is the rebuilt root.
        selectClone.setRoot(mainDN);

        AbstractUpdateCommand baseFilter = selectClone.getFallback();
        // Lifted clauses are ANDed after an existing fallback: fallback f and lifted p give f AND
        // p.
        if (pushedTree != null)
        {
            if (baseFilter != null)
            {
                selectClone.attachFallback(new AndCondition(baseFilter, LogicalOp.And, pushedTree));
            }
            else
            {
                selectClone.attachFallback(pushedTree);
            }
        }

        return selectClone;
    }
	
	/**
	 * Builds a new source with node's listed properties but with root as its join; a null root
	 * leaves it without one.
	 */
	public static TableSource withFrom(TableSource node, Argument root){
    	return TableSource.builderOf(node.getSchema(), node.getTable(), node.getName() )
            .setAlias(node.getAlias())
            .setFilter(root)
            .setParent(node.getParent())
            .setNestedQuery(node.getNestedQuery())
            .setValue(node.getValue())
            .setAppliedFunction(node.getAppliedFunction())
            .setCondition(node.getCondition())
            .build();

	}
	
	/**
     * @return 0: pushdown; 1: condition.
     */
	private AbstractUpdateCommand[] splitNested(AbstractUpdateCommand root, Object from)
	{
		if( root instanceof AndCondition)
        {
			AndCondition ct = (AndCondition)root;
			if( ct.getOperator() != LogicalOp.And)
	        	return null;
			
	        AbstractNode left = ct.getLeft();
	        if( ! (left instanceof AbstractUpdateCommand))
	        {
	        	return null;
	        }
	        AbstractUpdateCommand l = (AbstractUpdateCommand)left;
	        AbstractNode right = ct.getRight();
	        if( ! (right instanceof AbstractUpdateCommand))
	        {
	        	return null;
	        }
	        AbstractUpdateCommand r = (AbstractUpdateCommand)right;
	        
	        // The target is matched by identity as a direct conjunct, and the other side becomes
	        // the remainder.
	        if (l == from)
	        {
	        	return new AbstractUpdateCommand[] { l, r };
	        }
	        if (r == from)
	        {
	        	return new AbstractUpdateCommand[] { r, l };
	        }
			
	        // Otherwise recurse into the side that nests the target. Example: with target J, (X
	        // AND J) AND Z gives {J, X AND Z}, and X AND (J AND Y) gives {J, Y AND X}.
	        if( ClausePlacer.nestingOf(l, from) == ClausePlacer.NestingKind.Nested )
	        {
	        	AbstractUpdateCommand[] split = splitNested(l, from);
	        	if(split == null)
	        	{
	        		return null;
	        	}
	        	return new AbstractUpdateCommand[] {split[0], new AndCondition( split[1], LogicalOp.And, r) };
	        }
	        if( ClausePlacer.nestingOf(r, from) == ClausePlacer.NestingKind.Nested )
	        {
	        	AbstractUpdateCommand[] split = splitNested(r, from);
	        	if(split == null)
	        	{
	        		return null;
	        	}
	        	return new AbstractUpdateCommand[] {split[0], new AndCondition( split[1], LogicalOp.And, l) };
	        }
        }
		return null;
	}
}
