/*
 * Tree node with a name, a text value and a doubly linked list of children, plus lookups that walk
 * the tree by path. addChild appends through insertAfter, which keeps firstChild, lastChild, the
 * sibling links and childCount in step. select walks XPath-like tokens with one-based indexes, and
 * selectByPath walks a PathIterator with zero-based indexes; both record the index they used on
 * the matched node's ordinal. getRelativePath and getJsonPath climb the parent chain, so a printed
 * path shows the ordinals set by earlier lookups.
 */
package SelveVik;

import java.util.StringTokenizer;
import java.util.Vector;

public class PathNode3 extends CloneableBase {
	private PathNode3 parent;
	private PathNode3 prevSibling;
	private PathNode3 nextSibling;

	private PathNode3 firstChild;
	private PathNode3 lastChild;
	StringBuffer value = new StringBuffer();
	int index;
	int size;
	int initialIndex;
	boolean modified = false;
	private int childCount = 0;
	private String name = "";
	/**
	 * Index recorded by the last select or selectByPath that matched this node; unnamed nodes
	 * print it in their path segments, so it stays 0 until a lookup sets it.
	 */
	private int ordinal = 0;
	/**
	 * Caller-supplied value that lookups ignore; getChildren copies it.
	 */
	private int position = 0;

	public PathNode3() {
	}

	public PathNode3(PathNode3 parent, int index) {
		this(parent, "", index);
	}

	public PathNode3(PathNode3 parent, String name, int index) {
		this.name = name;
		this.parent = parent;
		this.index = index;
		initialIndex = index;
	}

	public int getPositionValue() {
		return getPosition();
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Named nodes use their name, and unnamed ones use the bracketed ordinal, e.g. "[2]".
	 */
	private String segmentLabel() {
		if (name.length() > 0) {
			return name;
		}
		return "[" + ordinal + "]";
	}

	public String getPath(boolean useJsonNotation) {
		return useJsonNotation ? getJsonPath() : getRelativePath();
	}

	/**
	 * Recurses to the root, and each level adds "/" and its label: root "json", child "items" and
	 * an unnamed child with ordinal 2 give "/json/items/[2]".
	 */
	public String getRelativePath() {
		String base = "";
		if (parent != null) {
			base = parent.getRelativePath();
		}
		return base + "/" + segmentLabel();
	}

	/**
	 * Any node named "json" renders as the "$" root marker, and other names are quoted in
	 * brackets, so the same chain gives "$['items'][2]".
	 */
	private String segment() {
		if (name.length() > 0) {
			if (name.equals("json")) {
				return "$";
			}
			return "['" + name + "']";
		}
		return "[" + ordinal + "]";
	}

	public String getJsonPath() {
		String base = "";
		if (parent != null) {
			base = parent.getJsonPath();
		}
		return base + segment();
	}

	public PathNode3 getFirstChild() {
		return firstChild;
	}

	public PathNode3 getNextSibling() {
		return nextSibling;
	}

	public PathNode3 getParent() {
		return parent;
	}

	public int getChildCount() {
		return childCount;
	}

	/**
	 * Returns detached copies holding name, index, value and position; each copy has a null parent
	 * and no siblings or children, and it has its own value buffer, so changes to a copy don't
	 * reach this tree.
	 */
	public Vector getChildren() {
		Vector list = new Vector(childCount);
		for (var child = firstChild; child != null; child = child.nextSibling) {
			var node = new PathNode3(null, child.name, child.index);
			node.setValue(child.getValue());
			node.setPosition(child.getPositionValue());
			list.add(node);
		}
		return list;
	}

	/**
	 * Consumes one token per level. Fixed steps such as ".", "..", "next()", "prev()", "last()"
	 * and "child::*[1]" move directly; any other token is a name with an optional bracketed index.
	 * matchSelf lets the first token match this node itself, and shiftIndex adds one to a digit
	 * index before it is used as a one-based count. Later tokens always search the children.
	 */
	public PathNode3 select(StringTokenizer tokens, boolean matchSelf, boolean shiftIndex) {
		var target = (PathNode3) null;
		var name = tokens.nextToken();
		if (name.equals(".")) {
			target = this;
		} else if (name.equals("..") || name.equals("Parent::") || name.equals("++")) {
			target = parent;
		} else if (name.equals("next()") || name.equals("following-sibling::*[1]")) { // Following Element
			target = nextSibling;
		} else if (name.equals("prev()") || name.equals("preceding-sibling::*[1]")) { // Preceding Element
			target = prevSibling;
		} else if (name.equals("last()")) { // last sibling
			// Walks to the last sibling in this node's own list, starting from itself.
			target = this;
			while (target.nextSibling != null) {
				target = target.nextSibling;
			}
		} else if (name.equals("child::*[1]") || name.equals("--")) {
			target = firstChild;
		} else {
			int ordinal = 0, orgInd = 0;
			String[] indArr = new String[] { "" };
			name = extractIndex(name, indArr);
			String index = indArr[0];
			// An index on a node without children falls through to the plain name search below,
			// which then finds nothing.
			if (index.length() > 0 && firstChild != null) {
				if (isDigits(index)) {
					ordinal = parseIndex(index);
					if (shiftIndex) {
						ordinal++;
					}
					// The bound is the total child count, not the number of matching children; a
					// name with fewer matches walks off the end and yields null.
					if (ordinal < 1 || ordinal > childCount) {
						return null;
					}
					// Counts down once per matching child: for children a, item, item and
					// "item[2]", the first item leaves 1 and the second leaves 0, so the second
					// item is chosen.
					if (!matchSelf) {
						target = firstChild;
						while (target != null) {
							if (target.matches(name)) {
								ordinal--;
							}
							if (ordinal == 0) {
								break;
							}
							target = target.nextSibling;
						}
						if (target != null) {
							// Stores the index as written, before any shift.
							target.ordinal = parseIndex(index);
						}
					} else if ((ordinal != 1)) {
						return null;
					}
				} else if (index.startsWith("last()")) {
					int c = 0;
					int ix;
					// An optional "-n" suffix skips n matching children counting back from the
					// last, so "item[last()-1]" picks the second-to-last item; a bare "-" parses
					// as 0.
					if ((ix = index.indexOf('-')) > -1) {
						String str = index.substring(ix + 1).trim();
						if (!isDigits(str)) {
							return null;
						}
						c = parseIndex(str);
					}
					target = lastChild;
					// The recorded ordinal is the child count minus n, counted over all children
					// rather than matches; for example 5 children and last()-1 give 4.
					var actualIndex = target.parent.childCount - c;
					while (target != null) {
						if (target.matches(name)) {
							if (c == 0) {
								break;
							}
							c--;
						}
						target = target.prevSibling;
					}
					if (target != null) {
						target.ordinal = actualIndex;
					}
				} else {
					return null;
				}
			} else {
				if (!matchSelf) {
					target = firstChild;
					while (target != null) {
						if (target.matches(name)) {
							break;
						}
						target = target.nextSibling;
					}
				}
			}
		}
		// A matching name on this node overrides whatever target the branches chose.
		if (matchSelf && matches(name)) {
			target = this;
		}
		// The remaining tokens continue from the target and always search its children.
		if (tokens.hasMoreTokens() && target != null) {
			return target.select(tokens, false, shiftIndex);
		}
		return target;
	}

	/**
	 * Follows the same walk as select, but "@" and "$" mean this node, ".." returns null, and
	 * digit indexes are zero-based.
	 */
	public PathNode3 selectByPath(PathIterator path) {
		PathNode3 child;
		PathNode3 node = null;
		String name = path.nextToken();
		if (name.equals("@") || name.equals("$")) { // Self
			node = this;
		} else if (name.equals("..")) { // parent navigation is not supported
			return null;
		} else {
			int lastIndex = 0;
			int ordinal = 0;

			String[] indexHolder = new String[] { "" };
			name = extractIndex(name, indexHolder);
			String index = indexHolder[0];
			if (index.length() > 0 && firstChild != null) {
				if (isDigits(index)) {
					ordinal = parseIndex(index);
					// The valid range is 0 to childCount - 1, and the loop stops once the count
					// drops below zero, so "item[1]" over a, item, item counts 1, 0, -1 and
					// returns the second item.
					if (ordinal < 0 || ordinal >= childCount) {
						return null;
					}
					child = firstChild;
					while (child != null) {
						if (child.matches(name)) {
							ordinal--;
						}
						if (ordinal < 0) {
							break;
						}
						child = child.nextSibling;
					}
					if (child != null) {
						child.ordinal = parseIndex(index);
					}
				} else if (index.startsWith("last()")) {
					int indexTo;
					if ((indexTo = index.indexOf("-")) > -1) {
						String str = index.substring(indexTo + 1).trim();
						if (!isDigits(str)) {
							return null;
						}
						lastIndex = parseIndex(str);
					}
					child = lastChild;
					int actualIndex = child.parent.childCount - lastIndex;
					while (child != null) {
						if (child.matches(name)) {
							if (lastIndex == 0) {
								break;
							}
							lastIndex--;
						}
						child = child.prevSibling;
					}
					if (child != null) {
						child.ordinal = actualIndex;
					}
				} else {
					return null;
				}
			} else {
				child = firstChild;
				while (child != null) {
					if (child.matches(name)) {
						break;
					}
					child = child.nextSibling;
				}
			}
			node = child;
		}
		if (path.hasNext() && node != null) {
			return node.selectByPath(path);
		}
		return node;
	}

	/**
	 * An empty tag or "*" matches every node; otherwise the name is compared ignoring case.
	 */
	public boolean matches(String tag) {
		if (tag.length() == 0 || tag.equals("*")) {
			return true;
		}
		return name.equalsIgnoreCase(tag);
	}

	/**
	 * Splits "name[index]" into the name, which is returned, and the bracket text, which is
	 * written to in[0]; in[0] is left unchanged when no bracket is closed. With backslashes, "\[",
	 * "\]" and "\\" stand for literal characters, so "a\[b\][3]" yields "a[b]" and "3". Text after
	 * the closing bracket is dropped.
	 */
	private static String extractIndex(String rawName, String[] in) {
		StringBuffer stringBuffer;
		int indexTo;
		if (rawName.contains("\\")) {
			stringBuffer = new StringBuffer();
			for (int i = 0; i < rawName.length(); i++) {
				char c = rawName.charAt(i);
				if (c == '\\' && (i + 1) < rawName.length()) {
					char next = rawName.charAt(i + 1);
					if (next == '[' || next == ']' || next == '\\') {
						c = rawName.charAt(++i);
						stringBuffer.append(c);
						continue;
					}
				}
				if (c == '[' && (indexTo = rawName.indexOf("]", i)) > i) {
					in[0] = rawName.substring(i + 1, indexTo);
					break;
				}
				stringBuffer.append(c);
			}
			return stringBuffer.toString();
		}
		if (rawName.contains("[")) { // Index
			int indexFrom = rawName.indexOf("[");
			if ((indexTo = rawName.indexOf("]", indexFrom)) > indexFrom) {
				in[0] = rawName.substring(indexFrom + 1, indexTo);
				return rawName.substring(0, indexFrom);
			}
		} 
		return rawName;
	}

	/**
	 * Also returns true for an empty string.
	 */
	private static boolean isDigits(String fn) {
		for (int i = 0; i < fn.length(); i++) {
			if (!Character.isDigit(fn.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Decimal value of the string; callers check it with isDigits first.
	 */
	private static int parseIndex(String str) {
		int number = 0;
		for (int i = 0; i < str.length(); i++) {
			number = number * 10 + str.charAt(i) - '0';
		}
		return number;
	}

	/**
	 * Sets the parent and appends the node after the current last child.
	 */
	public void addChild(PathNode3 childToAdd) {
		childToAdd.parent = this;
		insertAfter(lastChild, childToAdd);
	}

	/**
	 * Counts the child before linking. An empty list or a null anchor sends the node to the front,
	 * which for an empty list makes it both first and last; otherwise it is spliced in after the
	 * anchor and becomes lastChild when the anchor was last.
	 */
	private void insertAfter(PathNode3 child, PathNode3 newChild) {
		childCount++;
		if (firstChild == null || (lastChild == null) || (child == null)) {
			prependChild(newChild);
			return;
		}
		PathNode3 nextTemp = child.nextSibling;
		child.nextSibling = newChild;
		newChild.prevSibling = child;
		newChild.nextSibling = nextTemp;
		if (nextTemp == null)
			lastChild = newChild;
	}

	private void prependChild(PathNode3 newChild) {
		if (firstChild == null) {
			lastChild = newChild;
			firstChild = newChild;
			newChild.nextSibling = null;
			newChild.prevSibling = null;
			return;
		}
		newChild.nextSibling = firstChild;
		firstChild.prevSibling = newChild;
		firstChild = newChild;
	}

	public PathNode3 findChild(String name) {
		PathNode3 child;
		for (child = firstChild; child != null; child = child.nextSibling) {
			if (child.matches(name)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Follows index sibling links from the first child; zero or a negative index gives the first
	 * child, and an index past the end gives null.
	 */
	public PathNode3 childAt(int index) {
		PathNode3 child;
		for (child = firstChild; index-- > 0 && child != null; child = child.nextSibling) {
		}
		return child;
	}

	public String getValue() {
		return value.toString();
	}

	/**
	 * Reuses the same buffer and replaces its contents; a null argument stores the text "null".
	 */
	public void setValue(String value) {
		this.value.setLength(0);
		this.value.append(value);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
