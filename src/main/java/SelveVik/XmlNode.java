package SelveVik;

import java.util.Vector;

/**
 * XmlNode class: a node of the XML DOM. Subordinate xml elements constitute xml structure.
 */
public class XmlNode
		extends CloneableBase
{
	private XmlNode parent;
	private XmlNode previousSibling;
	private XmlNode nextSibling;
	private XmlNode firstChild;
	private XmlNode lastChild;
	Vector attributes;
	Vector namespaces;
	Vector cachedChildren;
	private StringBuilder textBuffer;
	int level;
	int position = 0;
	int kind;
	int mark;
	private int childCount;
	private boolean ownsProperties;
	/**
	 * Properties may be shared with another element; ownsProperties says whether this element may
	 * change them in place.
	 */
	private ServerAddress properties;

	/**
	 * constructor
	 */
	public XmlNode()
	{
		attributes = new Vector();
		namespaces = new Vector();
		properties = new ServerAddress();
		ownsProperties = true;
	}

	/**
	 * constructor
	 */
	public XmlNode(
			XmlNode parent,
			String name,
			String local,
			String ns,
			String space,
			Vector attributes,
			Vector namespaces,
			int level,
			int kind)
	{
		this.parent = parent;
		this.properties = new ServerAddress(
				ns, space, name, local);
		ownsProperties = true;
		this.attributes = attributes;
		this.namespaces = namespaces;
		this.level = level;
		this.kind = kind;
	}

	/**
	 * constructor
	 */
	XmlNode(
			XmlNode parent,
			ServerAddress props,
			Vector attributes,
			Vector namespaces,
			int level,
			int kind)
	{
		// Takes shared properties, so they are copied before any change.
		this.parent = parent;
		this.properties = props;
		ownsProperties = false;
		this.attributes = attributes;
		this.namespaces = namespaces;
		this.level = level;
		this.kind = kind;
	}

	/**
	 * get element level
	 */
	public int getLevel()
	{
		return level;
	}

	/**
	 * get element position
	 */
	public int getPosition()
	{
		return position;
	}

	/**
	 * get element attribute
	 */
	public String getAttribute(String name)
			throws ProviderException
	{
		for (int i = 0; i < attributes.size(); i++)
		{
			XmlAttribute2 a = (XmlAttribute2) attributes.elementAt(i);
			if (a.getName().equals(name))
				return a.getValue();
		}
		// A missing attribute returns an empty string, not null.
		return "";
	}

	/**
	 * get element local name
	 */
	public String getLocalName()
	{
		// Fields of ServerAddress hold the name parts: address is the local name, prefix the
		// namespace URI, host the prefix and name the qualified name.
		return properties.address;
	}

	/**
	 * get element namespace uri
	 */
	public String getNamespaceUri()
	{
		return properties.prefix;
	}

	/**
	 * get element namespace prefix
	 */
	public String getPrefix()
	{
		return properties.host;
	}

	/**
	 * get element namespace prefix
	 */
	public String getNamespacePrefix()
	{
		return properties.name;
	}

	/**
	 * set element name property
	 */
	public void setProperty(String name)
	{
		// Copies shared properties first, so a renamed element does not rename others.
		this.ensureProperties().setName(name);
	}

	/**
	 * get element path
	 */
	public String getPath()
	{
		String name = "";
		if (parent != null)
		{
			name = parent.getPath();
		}
		// Builds from the root, e.g. "/a/b" for element b under root a.
		return name + "/" + getLocalName();
	}

	/**
	 * get element child count
	 */
	public int getChildCount()
	{
		return childCount;
	}

	/**
	 * get first element child
	 */
	public XmlNode getFirstChild()
	{
		return firstChild;
	}

	/**
	 * get next element sibling
	 */
	public XmlNode getNextSibling()
	{
		return nextSibling;
	}

	/**
	 * get element parent
	 */
	public XmlNode getParent()
	{
		return parent;
	}

	/**
	 * obtain properties owned by this element, copying shared ones
	 */
	ServerAddress ensureProperties()
	{
		if (properties == null || !ownsProperties)
		{
			properties = new ServerAddress(properties);
			ownsProperties = true;
		}
		return properties;
	}

	/**
	 * get element child count
	 */
	public int size()
	{
		return this.childCount;
	}

	/**
	 * get element children list
	 */
	public Vector getChildren()
	{
		return listChildren(true);
	}

	/**
	 * The result is cached on first call regardless of includeElements, so a later call with the
	 * other flag returns the earlier list. Note true keeps only element nodes.
	 */
	public Vector listChildren(boolean includeElements)
	{
		if (cachedChildren == null)
		{
			this.cachedChildren = new Vector(childCount);
			XmlNode c = firstChild;
			while (c != null)
			{
				if (includeElements)
				{
					if (c.isElement())
					{
						cachedChildren.add(c);
					}
				}
				else
				{
					cachedChildren.add(c);
				}
				c = c.nextSibling;
			}
		}
		return this.cachedChildren;
	}

	/**
	 * resolve declared namespace prefix
	 */
	public String resolveNamespace(String n)
	{
		for (int i = 0; i < namespaces.size(); i++)
		{
			NamespaceDeclaration ns = (NamespaceDeclaration) namespaces.get(i);
			// Matches either a prefix or a URI and returns the URI; unresolved names climb to
			// ancestors and end as "".
			if (ns.getPrefix().equals(n) || ns.getUri().equals(n))
				return ns.getUri();
		}
		return (parent != null) ? parent.resolveNamespace(n) : "";
	}

	/**
	 * select an element with expression
	 */
	public XmlNode selectByExpression(String expr)
	{
		DelimitedTokenizer st = new DelimitedTokenizer(expr, "/");
		st.setQuoting(true);
		return select(st);
	}

	/**
	 * select an element by tokenizer
	 */
	public XmlNode select(DelimitedTokenizer st)
	{
		return select(st, false);
	}

	/**
	 * select an element by tokenizer
	 */
	public XmlNode select(DelimitedTokenizer st, boolean lock)
	{
		return selectNode(st, lock, true, false);
	}

	/**
	 * select an element by tokenizer
	 */
	public XmlNode selectNode(
			DelimitedTokenizer st,
			boolean lock,
			boolean expand,
			boolean element)
	{
		XmlNode e = null;
		// Axis keywords move to the parent, siblings or first child; other tokens are names with
		// an optional [predicate].
		String term = st.nextToken();
		if (term.equals("."))
		{
			e = this;
		}
		else if (term.equals("..") ||
				term.equals("Parent::") ||
				term.equals("++"))
		{
			e = parent;
		}
		else if (term.equals("next()") ||
				term.equals("following-sibling::*[1]"))
		{
			e = nextSibling;
		}
		else if (term.equals("prev()") ||
				term.equals("preceding-sibling::*[1]"))
		{
			e = previousSibling;
		}
		else if (term.equals("last()"))
		{
			e = this;
			while (e.nextSibling != null)
				e = e.nextSibling;
		}
		else if (term.equals("child::*[1]") || term.equals("--"))
		{
			e = firstChild;
		}
		else
		{
			int index = 0;
			String pred = "";
			int marker = 0;
			if ((marker = term.indexOf("[")) > -1)
			{
				int end = term.indexOf("]", marker);
				pred = term.substring(marker + 1, end).trim();
				term = term.substring(0, marker).trim();
			}
			// A prefixed name becomes the resolved namespace URI, a "/", then the local name; an
			// unresolvable prefix yields null.
			if (expand && ((index = term.indexOf(":")) != -1))
			{
				String prefix = term.substring(0, index).trim();
				String alias = resolveNamespace(prefix);
				if (alias.length() == 0)
					return null;
				if (!alias.endsWith("/"))
				{
					alias += "/";
				}
				String name = term.substring(index + 1).trim();
				term = alias + name;
			}

			if (lock && term.length() > 0)
			{
				if (!matchesName(term))
					return null;
			}

			if (pred.length() > 0 && (firstChild != null || lock))
			{
				if (isDigits(pred))
				{
					// Positions are 1-based and must lie within childCount; matching by name
					// counts only children with that name.
					int ek = parseInt(pred);
					if (firstChild == null && lock)
					{
						if (ek != 1)
							return null;
					}
					else
					{
						if (ek < 1 || ek > childCount)
							return null;
						if (!lock)
						{
							if (term.length() == 0)
							{
								// Uses childCount for the range check, yet the list may hold fewer
								// entries when element is true.
								e = (XmlNode) listChildren(element).get(ek - 1);
							}
							else
							{
								e = firstChild;
								while (e != null)
								{
									if (!element || e.isElement())
									{
										if (e.matchesName(term))
											--ek;
										if (ek == 0)
											break;
									}
									e = e.nextSibling;
								}
							}
						}
						else if (ek != 1)
						{
							return null;
						}
					}
				}
				else if (pred.startsWith("@"))
				{
					String n = "";
					String v = "";
					// Parses @name=value; surrounding quotes are stripped from both ends, and
					// @name alone compares against an empty value.
					index = pred.indexOf("=", 1);
					if (index > 1)
					{
						n = pred.substring(1, index).trim();
						int s = index + 1;
						int e1 = pred.length() - 1;
						char quo = pred.charAt(e1);
						if (quo == '"' || quo == '\'')
						{
							while (s < e1 && pred.charAt(s) == quo)
								s++;
						}
						char quo1 = pred.charAt(e1);
						if (quo1 == '"' || quo1 == '\'')
						{
							while (e1 >= s && pred.charAt(e1) == quo1)
								e1--;
						}
						v = pred.substring(s, e1 + 1).trim();
					}
					else
					{
						n = pred.substring(1).trim();
					}
					if (!lock)
					{
						e = firstChild;
						while (e != null)
						{
							if (e.matchesName(term) && e.hasAttribute(n, v))
							{
								break;
							}
							e = e.nextSibling;
						}
					}
					else if (!hasAttribute(n, v))
					{
						return null;
					}
				}
				else if (pred.startsWith("last()"))
				{
					// last() chooses the final matching child, last()-N the Nth one before it.
					index = 0;
					int cursor = 0;
					if ((cursor = pred.indexOf("-")) > -1)
					{
						String count = pred.substring(cursor + 1).trim();
						if (!isDigits(count))
							return null;
						index = parseInt(count);
					}
					e = lastChild;
					while (e != null)
					{
						if (e.matchesName(term))
						{
							if (index == 0)
								break;
							index--;
						}
						e = e.previousSibling;
					}
				}
				else
				{
					return null;
				}
			}
			else if (!lock)
			{
				e = firstChild;
				while (e != null)
				{
					if (e.matchesName(term))
						break;
					e = e.nextSibling;
				}
			}
		}
		// With lock the current element is the result of this step, whatever the predicate lookup
		// found.
		if (lock)
			e = this;
		// Later steps are always resolved against children, without lock.
		if (st.hasMoreTokens() && e != null)
		{
			return e.selectNode(st, false, expand, element);
		}
		return e;
	}

	/**
	 * test element name
	 */
	public boolean matchesName(String n)
	{
		// An empty name or "*" matches any element.
		if (n.length() == 0 || n.equals("*"))
			return true;
		return properties.matches(n);
	}

	/**
	 * test whether the string holds only digits
	 */
	private static boolean isDigits(String s)
	{
		for (int i = 0; i < s.length(); i++)
		{
			if (!Character.isDigit(s.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * parse to integer
	 */
	private static int parseInt(String s)
	{
		// Only digit strings are passed in; long strings overflow int without error.
		int v = 0;
		for (int i = 0; i < s.length(); i++)
		{
			v = v * 10 + (s.charAt(i) - '0');
		}
		return v;
	}

	/**
	 * test element attribute
	 */
	public boolean hasAttribute(String n, String v)
	{
		String prefix = "";
		int index = n.indexOf(":");
		if (index >= 0)
		{
			prefix = n.substring(0, index);
			n = n.substring(index + 1);
		}
		for (int i = 0; i < attributes.size(); i++)
		{
			XmlAttribute2 a = (XmlAttribute2) attributes.elementAt(i);
			if (prefix.length() > 0)
			{
				if (!a.getPrefix().equals(prefix))
					continue;
			}
			if (a.getName().equals(n) && a.getValue().equals(v))
				return true;
		}
		return false;
	}

	/**
	 * insert node as next sibling
	 */
	public void appendChild(XmlNode child)
	{
		// Despite its name this inserts the node as the next sibling, under the same parent.
		child.parent = this.parent;
		child.nextSibling = this.nextSibling;
		child.previousSibling = this;
		this.nextSibling = child;
		if (child.nextSibling != null)
			child.nextSibling.previousSibling = child;
		if (this.parent != null)
		{
			this.parent.childCount++;
			if (this.parent.lastChild == this)
				this.parent.lastChild = child;
		}
		// Only this element's cache is cleared, while the parent's child list is what changed.
		this.cachedChildren = null;
	}

	/**
	 * append child node
	 */
	public void addChild(XmlNode child)
	{
		// Adds at the end; when there are no children linkLast makes it the only child.
		child.parent = this;
		insertAfter(lastChild, child);
	}

	/**
	 * insert child node after location
	 */
	private void insertAfter(XmlNode location, XmlNode child)
	{
		++childCount;
		// A null location, including an index past the end from addChildAt, puts the child at the
		// head of the list.
		if (firstChild == null || lastChild == null || location == null)
		{
			linkLast(child);
			return;
		}
		XmlNode next = location.nextSibling;
		location.nextSibling = child;
		child.previousSibling = location;
		child.nextSibling = next;
		if (next == null)
		{
			lastChild = child;
		}
		else
		{
			next.previousSibling = child;
		}
		// Any change of links invalidates the cached child list.
		this.cachedChildren = null;
	}

	/**
	 * link node at the head of the child list
	 */
	private void linkLast(XmlNode node)
	{
		// Despite its name this links the node as the first child.
		if (firstChild == null)
		{
			firstChild = lastChild = node;
			node.previousSibling = node.nextSibling = null;
		}
		else
		{
			node.nextSibling = firstChild;
			firstChild.previousSibling = node;
			firstChild = node;
		}
		this.cachedChildren = null;
	}

	/**
	 * remove child by name
	 */
	public void removeChildByName(String name)
	{
		XmlNode e = selectByExpression(name);
		if (e != null)
		{
			removeChild(e);
		}
	}

	/**
	 * remove child
	 */
	public void removeChild(XmlNode e)
	{
		// Elements that are not children of this one are ignored. The removed element keeps its
		// parent and sibling links.
		if (e.parent == this)
		{
			--childCount;
			XmlNode prev = e.previousSibling;
			XmlNode next = e.nextSibling;
			if (prev == null)
			{
				firstChild = next;
			}
			else
			{
				prev.nextSibling = next;
			}
			if (next == null)
			{
				lastChild = prev;
			}
			else
			{
				next.previousSibling = prev;
			}
			this.cachedChildren = null;
		}
	}

	/**
	 * remove child by position
	 */
	public void removeChildAt(int index)
	{
		XmlNode e = getChildAt(index);
		if (e != null)
		{
			removeChild(e);
		}
		// Cleared even when nothing was removed.
		this.cachedChildren = null;
	}

	/**
	 * find named element
	 */
	public XmlNode findChild(String name)
	{
		XmlNode e = firstChild;
		while (e != null)
		{
			if (e.matchesName(name))
				break;
			e = e.nextSibling;
		}
		return e;
	}

	/**
	 * get child
	 */
	public XmlNode getChildAt(int index)
	{
		// 0-based; returns null for a position past the end.
		XmlNode e = firstChild;
		while (index-- > 0 && e != null)
			e = e.nextSibling;
		return e;
	}

	/**
	 * insert child after the child at the given position
	 */
	public void addChildAt(XmlNode child, int index)
	{
		// Inserts after the child at index, so index 0 places the child second; an index past the
		// end places it first.
		insertAfter(getChildAt(index), child);
	}

	/**
	 * insert child after the child at the given position
	 */
	public void insertChild(XmlNode child, int index)
	{
		addChildAt(child, index);
	}

	/**
	 * clear
	 */
	public void clearChildren()
	{
		XmlNode n = firstChild;
		while (n != null)
		{
			// Children are detached from this parent but keep their sibling links.
			n.parent = null;
			n = n.nextSibling;
		}
		firstChild = lastChild = null;
		this.cachedChildren = null;
		childCount = 0;
	}

	/**
	 * get element text from text buffer
	 */
	public String getText()
	{
		return (textBuffer == null) ? "" : textBuffer.toString();
	}

	/**
	 * set element text to text buffer
	 */
	public void setText(String text)
	{
		// Null or empty text clears the buffer, so getText then returns "".
		if (text == null || text.length() == 0)
		{
			textBuffer = null;
			return;
		}
		if (textBuffer == null)
		{
			textBuffer = new StringBuilder();
		}
		else
		{
			textBuffer.setLength(0);
		}
		textBuffer.append(text);
	}

	/**
	 * append element text to text buffer
	 */
	public void appendText(String s)
	{
		if (textBuffer == null)
			textBuffer = new StringBuilder();
		textBuffer.append(s);
	}

	/**
	 * clone
	 */
	@Override
	public Object clone()
			throws CloneNotSupportedException
	{
		// Shallow copy; the clone shares children, attribute vectors and properties.
		return super.clone();
	}

	/**
	 * test for element node
	 */
	public boolean isElement()
	{
		return true;
	}
}
