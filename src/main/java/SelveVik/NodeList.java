package SelveVik;

/**
 * This holder class is based upon the PathNode for the purpose of managing child nodes.
 */
class NodeList extends PathNode
{
	private PathNode head = null;
	private PathNode tail =null;
	private int size = 0;
	
	
	@Override
	public int childCount() 
	{
		
		return size;
	}

	@Override
	public PathNode firstChild() 
	{
		
		return head;
	}

	@Override
	public PathNode lastChild() 
	{
		
		return tail;
	}

	@Override
	public int getIndex() 
	{
		
		return 0;
	}

	@Override
	public void onChildAdded(PathNode childNode) 
	{
		childNode.setParent(this);
		linkAfter(tail,childNode);
		
	}

	/**
	 * Inserting at position 1 resets the list to this single child; any other position appends.
	 */
	@Override
	public void onChildInserted(PathNode childNode,int i) 
	{
		childNode.setParent(this);
		if(i == 1)
		{
			tail = childNode;
			head = childNode;
            size = 1;
		}
		else
			onChildAdded(childNode);
		
	}
    // links node2 after node1; without an anchor node it is put at the head
	private void linkAfter(PathNode node1, PathNode node2)
	{
		// The size grows before linking, including the branch that goes through appendNode.
		size++;
		if(node1==null||head==null||tail==null)
			appendNode(node2);
		else
		{ 
			PathNode node3 = node1.getNextSibling();
			node1.setNextSibling(node2);
			node2.setNextSibling(node3);
			if(node3==null)
				tail = node2;
		}
		
	}
	
	/**
	 * Puts the node in front of the current head, not after the tail.
	 */
	private void appendNode(PathNode node)
	{
		if(head==null)
		{
			tail=head=node;
			node.setPrevSibling(null);
			node.setNextSibling(null);
		}
		else
		{
			node.setNextSibling(head);
			node.setPrevSibling(null);
			head.setPrevSibling(node);
			head=node;
		}
	}
	
}
