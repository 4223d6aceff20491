/*
 * Composite filter that records, in insert and replaceChild, whether any child is a ScaledValue
 * and the largest scale among them. withEnabled then works as an iterator: a call with start true
 * restarts, and each call returns the filter for the next scale until the scales run out, after
 * which it returns null. For maxScale 3 and no nullable child, calls with true, false, false give
 * scales 0, 1 and 2, and the next gives null. clearAlias closes store entries whose group holds a
 * nullable ScaledValue.
 */
package SelveVik;

import java.util.Iterator;

class RepeatingNode extends AbstractCompositeFilter implements ElementList2, FluentOptionBuilder {

	private boolean hasScaled;

    private int maxScale = 0;
    private int currentRepeat = 0;

	public RepeatingNode(boolean invert, String op, SqlExpression parent, int[] weights, int[] lengths) {
		super(op, parent, invert, weights, lengths);
	}

	@Override
	public void insert(TreeNode2 predicate) {
		super.insert(predicate);
		if (predicate instanceof ScaledValue) {
			hasScaled = true;
            int scale = ((ScaledValue) predicate).getScale();
            if (maxScale < scale) {
                maxScale = scale;
            }
		}
	}

	@Override
	public void replaceChild(FlagHolder oldNode, FlagHolder newNode) {
		super.replaceChild(oldNode, newNode);
		if (newNode instanceof ScaledValue) {
			hasScaled = true;
            int scale = ((ScaledValue) newNode).getScale();
            if (maxScale < scale) {
                maxScale = scale;
            }
		}
	}

	@Override
	public boolean hasFrame() {
		return hasScaled;
	}

	@Override
	public boolean isInWindowFunction() {
		return false;
	}

	@Override
	public FluentOptionBuilder withEnabled(boolean start) {
        // Without scaled children the node is produced once: this on the starting call, null on
        // any later one.
        if (!hasFrame()) {
            return start ? this : null;
        }
        if (start) {
            currentRepeat = 0;
        }
        if (currentRepeat >= maxScale) {
            return null;
        }
        // With maxScale above 1 a new node is created and refilled each round, each ScaledValue
        // replaced by its withScale(currentRepeat) copy; otherwise this node is returned with its
        // children untouched.
        boolean copy = maxScale > 1;
        RepeatingNode clone = copy ? AbstractCompositeFilter.create(isNegated(), toSql(), getParent(), getWeights(), getPriorities()) : this;
    	for (; ; ) {
			RepeatingNode current = clone;
			if (copy) {
				current.clear();
			}
			for (Iterator iterator = iterator(); iterator.hasNext(); ) {
				TreeNode2 p1 = (TreeNode2) iterator.next();
	            TreeNode2 p2 = p1;
	            if (p1 instanceof ScaledValue) {
	                ScaledValue result = (ScaledValue) p1;
	                p2 = result.withScale(currentRepeat);
	                // A nullable ScaledValue discards this round's node; the loop then advances
	                // currentRepeat until a round yields a node or the scales run out, giving
	                // null.
	                if (result.isNullable()) {
	                	current = null;
	                	break;
	                }
	            }
	            if (copy) {
	                current.insert(p2);
	    		}
			}
			currentRepeat++;
			// retry with the next scale while there is one and this one gave no result
			if (currentRepeat >= maxScale || current != null) {
				return current;
			}
		}
	}

	@Override
	public void clearAlias(ItemStore dstCnn) {
		if (dstCnn != null && hasFrame()) {
            for (FluentOptionBuilder group : dstCnn.keys()) {
            	for (TreeNode2 result : group) {
                	if (result instanceof ScaledValue && ((ScaledValue) result).isNullable()) {
                		dstCnn.get(group).close();
                		break;
                	}
                }
            }
        }
	}

}
