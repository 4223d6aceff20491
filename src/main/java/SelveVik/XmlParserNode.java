package SelveVik;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A node of a tree with a parent, sibling links and first/last child links.
 * Nodes can be looked up with simple XPath-like expressions.
 */
public class XmlParserNode extends NodeBase
{

 	/**
	 * Parent of the node
	 */
	private XmlParserNode parent;
	
	private XmlParserNode prevSibling;
	private XmlParserNode nextSibling;
	private XmlParserNode firstChild;
	private XmlParserNode lastChild;

	/**
	 * The namespace declarations (prefix and URI) of this node
	 */
	Vector attributes;
	
    Vector nameSet;
	/** temporary cache for children */
	Vector cachedList;
	/** Nodes checked against before inserting a child */
	Vector children = new Vector();

	StringBuffer buffer = new StringBuffer(16);
	int startIndex, matchCount, endIndex;
	/** Where the content ends (the end tag starts) and where the element ends; set by XmlParser. */
	int contentEnd, endPos;

	int level;
	int order;

	private int childCount;
	private boolean root;

	/** Matches names against the name of this node
	 */
	private ResourceRoute matcher;

	Object userData = null;
	XmlParser context = null;
	/**
	 */
	public XmlParserNode()
	{
		attributes = new Vector();//empty list
		nameSet = new Vector();
		matcher = new ResourceRoute();
		root = true;
	}//create (

	XmlParserNode(XmlParserNode ownerNode, ResourceRoute expression,
			Vector nodeList, Vector attrList,
			int line, int column,
			XmlParser ir, int depth)
	{
		
		parent = ownerNode;
		matcher = expression;
		root = false;
		nameSet = nodeList;
		attributes = attrList;
		startIndex = line;
		endIndex = column;
		order = depth;
		context = ir;
	}//create (

	public XmlParserNode getParent()
	{
		return parent;
	}//getParent(

	/**
	 * Return the value for a given prefix or namespace
	 */
	public String getAttributeValue(String name)
	{

		NamespaceDeclaration attr;
		// Looks the name up by prefix or URI, walking up through the parents. The root returns ""
		// when nothing matches.
		if (parent == null)
		{
			for (int pos = 0; pos < attributes.size(); pos++)
			{
				attr = (NamespaceDeclaration) attributes.get(pos);
				if (attr.getPrefix().equals(name) || attr.getUri().equals(name)) return attr.getUri();
			}//for
			return "";
		}
		else
		{
			for (int pos = 0; pos < attributes.size(); pos++)
			{
				attr = (NamespaceDeclaration) attributes.get(pos);
				if (attr.getPrefix().equals(name) || attr.getUri().equals(name)) return attr.getUri();
			}// for
			return parent.getAttributeValue(name);
		}// else
	}// getAttributeValue(

	/**
	 * resolve an Xpath like expression
	 */
	public XmlParserNode resolvePath(StringTokenizer st, boolean canonicalize)
	{
		boolean matchFound = true;
		String predicate = "";
		// Consumes one path step per call. Later steps recurse with canonicalize false.
		String token = st.nextToken();
		XmlParserNode n = null;
		if (token.equals("."))
		{
			n = this;
		}
		else if (token.equals(".."))
		{
			n = parent;
		}
		else
		{
			int pos, pos1;
			if ((pos = token.indexOf('[')) > -1)
			{
				// For example, "item[2]" gives token "item" and predicate "2".
				predicate = token.substring(pos + 1, token.indexOf(']', pos)).trim();
				token = token.substring(0, pos).trim();
			}// if
			if ((pos = token.indexOf(':')) != -1)
			{
				// The prefix is replaced by its URI with a trailing slash. An unknown prefix makes
				// the whole path resolve to null.
				String nsuri = getAttributeValue(token.substring(0, pos).trim());
				if (nsuri.length() == 0) return null;
				if (!nsuri.endsWith("/")) nsuri += "/";
				token = nsuri + token.substring(pos + 1).trim();
			}// if

			if (token.length() > 0)
			{
				if (canonicalize)
				{
					if (!matchesName(token))
					{
						matchFound = false;
					}
				}
			}
			if (matchFound)
			{
				if (predicate.length() > 0 && firstChild != null)
				{
					if (isAllDigits(predicate))
					{
						// The numeric predicate is 1-based and is checked against the count of all
						// children, not only those with matching names.
						pos = parseInt(predicate);
						if (pos < 1 || pos > childCount)
						{
							matchFound = false;
						}
						else if (!canonicalize)
						{
							n = firstChild;
							while (n != null)
							{
								// Counts only children whose names match. If there are too few
								// matches, n ends as null.
								if (n.matchesName(token)) pos--;
								if (pos == 0) break;
								n = n.nextSibling;
							}// while
						}
						else if (pos != 1)
						{
							matchFound = false;
						}
					}// if
					else if (predicate.startsWith("@"))
					{
						String attrName, attrValue = "";
						int cutoff;
						// For example, "@id='x'" gives name "id" and value "x" once the quotes are
						// stripped.
						if ((cutoff = predicate.indexOf('=', 1)) > 1)
						{
							attrName = predicate.substring(1, cutoff).trim();
							cutoff = cutoff + 1;
							int pos2 = predicate.length() - 1;
							char q1 = predicate.charAt(pos2);
							if (q1 == '"' || q1 == '\'')
							{
								while (cutoff < pos2 && predicate.charAt(cutoff) == q1)	cutoff++;
							}// if
							q1 = predicate.charAt(pos2);
							if (q1 == '"' || q1 == '\'')
							{
								while (pos2 >= cutoff && predicate.charAt(pos2) == q1) pos2--;
							}// if
							attrValue = predicate.substring(cutoff, pos2 + 1).trim();
						}// if
						else
						{
							// Without '=', the value stays "", so only an attribute with an empty
							// value matches.
							attrName = predicate.substring(1).trim();
						}// else
						if (!canonicalize)
						{
							n = firstChild;
							while (n != null)
							{
								if (n.matchesName(token) && n.hasAttribute(attrName, attrValue)) break;
								n = n.nextSibling;
							} // while
						}// if
						else if (!hasAttribute(attrName, attrValue))
						{
							matchFound = false;
						}
					}// else
					else if (predicate.startsWith("last()"))
					{
						// "last()" selects the last matching child, and "last()-N" selects the Nth
						// one before it. A non-numeric N makes the result null.
						pos = 0;
						if ((pos1 = predicate.indexOf('-')) > -1)
						{
							predicate = predicate.substring(pos1 + 1).trim();
							if (isAllDigits(predicate))
							{
								pos = parseInt(predicate);
							}// if
							else
							{
								return null;
							}// else
						}// if
						n = lastChild;
						while (n != null)
						{
							if (n.matchesName(token))
							{
								if (pos == 0) break;
								pos--;
							}// if
							n = n.prevSibling;
						}// while
					}// else if
					else
					{
						matchFound = false;
					}// else
				}// if
				else
				{
					if (!canonicalize)
					{
						n = firstChild;
						while (n != null)
						{
							if (n.matchesName(token)) break;
							n = n.nextSibling;
						}// while
					}// if
				}// else
			}// if
		}// else
		// In canonicalize mode the step tests this node itself, giving this node or null.
		if (canonicalize) n = matchFound ? this : null;
		if (st.hasMoreTokens() && n != null)
		{
			return n.resolvePath(st, false);
		}// if
		return n;
	}// resolvePath(

	public boolean matchesName(String name)
	{
		// An empty name or "*" matches any node.
		if (name.length() == 0 || name.equals("*")) return true;
		return matcher.matches(name);
	}// matchesName(

	private static boolean isAllDigits(String name)
	{
		for (int i = 0; i < name.length(); i++)
		{
			if (!Character.isDigit(name.charAt(i)))
			{
				return false;
			}//if
		}//for
		return true;
	}// isAllDigits(

	private static int parseInt(String str)
	{
		int val = 0;
		for (int i = 0; i < str.length(); i++)
		{
			// Only called on strings that passed isAllDigits.
			val = val * 10 + (str.charAt(i) - '0');
		}//for
		return val;
	}// parseInt(


	public boolean hasAttribute(String name, String value)
	{
		String nsuri = "";
		int cutoff = name.indexOf(':');
		if (cutoff >= 0)
		{
			nsuri = name.substring(0, cutoff);
			name = name.substring(cutoff + 1);
		}//if
		XmlNodeAttribute attr;
		for (int pos = 0; pos < nameSet.size(); pos++)
		{
			attr = (XmlNodeAttribute) nameSet.elementAt(pos);
			if (nsuri.length() > 0 && (!attr.getPrefix().equals(nsuri))) continue;
			if (!attr.getName().equals(name)) continue;
			if (attr.getValue().equals(value)) return true;
		}//for
		return false;
	}//hasAttribute(


	public void appendChild(XmlParserNode child)
	{
		child.parent = this;
		insertAfter(lastChild, child);
		return;
	}//appendChild(

	private void insertAfter(XmlParserNode ref, XmlParserNode child)
	{
		if (children.indexOf(child) != -1) return;
		// The count is raised before the child is linked in.
		childCount++;

		// A null reference, or an empty child list, puts the child at the front.
		if (firstChild == null || lastChild == null || ref == null)
		{
			insertFirst(child);
			return;
		}//if there is no usable reference node, insert at the front
		
		XmlParserNode nextOfRef = ref.nextSibling;
		ref.nextSibling = child;
		child.prevSibling = ref;
		child.nextSibling = nextOfRef;//child to refs-old-next
		if (nextOfRef == null) lastChild = child;
		// The child list changed, so the cached list is dropped.
		cachedList = null;
	}//insertAfter(

	private void insertFirst(XmlParserNode child)
	{
		if (firstChild == null)
		{
			lastChild = firstChild = child;

			child.nextSibling = null;
			child.prevSibling = null;
		}//if
		else
		{
			child.nextSibling = firstChild;
			firstChild.prevSibling = child;
			firstChild = child;
		}//else
		cachedList = null;
	}//insertFirst(

		@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}//clone(


	
}//class XmlParserNode
